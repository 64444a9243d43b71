/*
 * Checks the download listeners of both WebViews, the URL routing in IntrumWebClient and the
 * bridge's link methods, and how Back steps out. Downloads are read from Robolectric's download
 * manager shadow. Links are read from the activities the main screen starts and from the URL last
 * loaded into the external overlay WebView. The download tests call ShadowDownloadManager.reset
 * before each expected request, so that onlyDownload sees exactly that one request.
 */
package rgmt.intrum.intrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/** Downloads from either WebView, links out of the page and Back. */
public class PageLinksTest extends AppTest {

    /**
     * Asserts that exactly one request was queued and returns it by probing ids 0 to 4. It throws
     * if none of those ids holds a request.
     */
    DownloadManager.Request onlyDownload() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        for (long id = 0; id < 5; id++) {
            if (downloads.getRequest(id) != null) {
                return downloads.getRequest(id);
            }
        }
        throw new AssertionError("no request");
    }

    @Test
    public void appServerDownloadCarriesCookiesNameAndNativeFlag() {
        // Clears requests recorded earlier so the count of one in onlyDownload holds.
        ShadowDownloadManager.reset();
        Intrum intrum = startApp(null);
        String url = "https://acme.appserver.example/files/get?id=4";
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc");
        // For the app server host, "&native=1" is added to the query, the file name is taken from
        // the quoted Content-Disposition filename (spaces kept), and the cookie stored for the URL
        // goes in a cookie header.
        web(intrum.webView).downloadListener.onDownloadStart(url, "UA", "attachment; filename=\"act 5.pdf\"", "application/pdf", 10);

        ShadowDownloadManager.ShadowRequest request = Shadow.extract(onlyDownload());
        assertEquals(url + "&native=1", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/act 5.pdf"));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("cookie", "PHPSESSID=abc")));
    }

    @Test
    public void externalDownloadClosesTheOverlay() {
        ShadowDownloadManager.reset();
        Intrum intrum = startApp(null);
        WebView external = intrum.findViewById(R.id.webViewExternal);
        intrum.findViewById(R.id.layoutExternal).setVisibility(View.VISIBLE);
        // A download from the overlay WebView keeps its URL as is, takes its name from the link
        // path, and hides the overlay.
        web(external).downloadListener.onDownloadStart("https://other.example/a.txt", "UA", "", "text/plain", 1);

        ShadowDownloadManager.ShadowRequest request = Shadow.extract(onlyDownload());
        assertEquals("https://other.example/a.txt", request.getUri().toString());
        assertTrue(request.getDestination().toString().endsWith("/a.txt"));
        assertEquals(View.INVISIBLE, intrum.findViewById(R.id.layoutExternal).getVisibility());

        ShadowDownloadManager.reset();
        // For the name "docs/q1.pdf", only the last segment is kept, and the file goes into the
        // Download directory.
        web(external).downloadListener.onDownloadStart("https://other.example/get", "UA", "attachment; filename=\"docs/q1.pdf\"", "application/pdf", 1);
        assertTrue("a path in the name keeps the file in Downloads", Shadow.<ShadowDownloadManager.ShadowRequest>extract(onlyDownload()).getDestination().toString().endsWith("/Download/q1.pdf"));
        ShadowDownloadManager.reset();
        // A header of just "attachment" names no file, so the last path segment of the link,
        // report.pdf, is used.
        web(intrum.webView).downloadListener.onDownloadStart("https://acme.crmhost.example/files/report.pdf", "UA", "attachment", "application/pdf", 1);
        assertTrue("no name in the header: the name comes from the link", Shadow.<ShadowDownloadManager.ShadowRequest>extract(onlyDownload()).getDestination().toString().endsWith("/report.pdf"));
    }

    @Test
    public void schemesGoToTheSystemAndOtherHostsToTheOverlay() {
        Intrum intrum = startApp(null);
        intrum.webView.loadUrl("https://acme.crmhost.example/m2/");
        IntrumWebClient client = (IntrumWebClient) web(intrum.webView).getWebViewClient();

        // tel, mailto and tg links are handed to system activities: VIEW, with SENDTO for mailto.
        // They return true, so the WebView does not load them itself.
        assertTrue(client.shouldOverrideUrlLoading(intrum.webView, "tel:+7900"));
        Intent tel = shadowOf(intrum).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+7900", tel.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(intrum.webView, "mailto:a@b.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(intrum).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(intrum.webView, "tg://resolve?domain=x"));
        assertEquals("tg://resolve?domain=x", shadowOf(intrum).getNextStartedActivity().getDataString());

        // These return false and stay in the page: the same host, another host whose path is /m2/,
        // a fragment with a space, the intrum: scheme, and a WebView that has no current page.
        assertFalse(client.shouldOverrideUrlLoading(intrum.webView, "https://acme.crmhost.example/m2/page2"));
        assertFalse(client.shouldOverrideUrlLoading(intrum.webView, "https://other.example/m2/"));
        assertFalse(client.shouldOverrideUrlLoading(intrum.webView, "https://acme.crmhost.example/m2/#search?q=a b"));
        assertFalse(client.shouldOverrideUrlLoading(intrum.webView, "intrum:reload"));
        assertFalse("no current page", client.shouldOverrideUrlLoading(new WebView(intrum), "https://acme.crmhost.example/m2/"));
        // Another host outside /m2/ returns true and is opened in the overlay. The load is posted,
        // so idleFor(0) runs it before the checks.
        assertTrue(client.shouldOverrideUrlLoading(intrum.webView, "https://other.example/news"));
        idleFor(0);
        WebView external = intrum.findViewById(R.id.webViewExternal);
        assertEquals(View.VISIBLE, intrum.findViewById(R.id.layoutExternal).getVisibility());
        assertEquals("https://other.example/news", lastJs(external));

        // The close control hides the overlay and blanks its WebView with about:blank.
        intrum.findViewById(R.id.layoutCloseExternal).performClick();
        assertEquals(View.INVISIBLE, intrum.findViewById(R.id.layoutExternal).getVisibility());
        assertEquals("about:blank", lastJs(external));
    }

    @Test
    public void relativeLinkGetsThePageHostAndBackClosesTheOverlayThenGoesBackInThePage() {
        Intrum intrum = startApp(null);
        intrum.webView.loadUrl("https://acme.crmhost.example/m2/");
        assertTrue(Constants.bridge.openExternalLink("docs/a.html"));
        idleFor(0);
        WebView external = intrum.findViewById(R.id.webViewExternal);
        assertEquals("https://acme.crmhost.example/docs/a.html", lastJs(external));

        // The first Back only closes the overlay. The second, with no overlay open, is passed to
        // the page as window.goBack().
        intrum.onBackPressed();
        assertEquals(View.INVISIBLE, intrum.findViewById(R.id.layoutExternal).getVisibility());
        intrum.onBackPressed();
        assertTrue(loadedContains(intrum.webView, "window.goBack()"));
    }

    @Test
    public void linkOutsideTheAppOpensTheBrowser() {
        Intrum intrum = startApp(null);
        // Earlier starts are cleared so the next started activity is the browser intent, and the
        // null check after it shows that only one was started.
        shadowOf(intrum).clearNextStartedActivities();
        Constants.bridge.openLinkOutsideApp("https://docs.example/x");
        Intent view = shadowOf(intrum).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/x", view.getDataString());
        assertNull(shadowOf(intrum).getNextStartedActivity());
    }
}
