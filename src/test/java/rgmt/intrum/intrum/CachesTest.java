package rgmt.intrum.intrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** Version check, reset flag, request, file and web caches, the static cache. */
public class CachesTest extends AppTest {

    @Test
    public void newServerVersionClearsCachesAndTheNextStartShowsUpdating() throws Exception {
        signInData("demo", "demo-pass");
        Intrum intrum = startApp(null);
        Constants.cache.updateVersionInfo("1.9.0", "");
        Constants.cache.addRequest("/m/a/", "k1", "answer");
        Constants.cache.setUseStaticCacheFlag(false);
        Constants.useStaticCache = false;

        new CheckNewVersion(Constants.bridge, Constants.cache, intrum.webView).execute();
        waitFor(() -> "1".equals(Constants.cache.getSettings().reset_cache));
        assertFalse(Constants.cache.getResponse("k1").founded);
        assertTrue(intrum.plannedClearWebCache);
        assertTrue(Constants.useStaticCache);
        assertTrue(Constants.cache.isUseStaticCache());

        Intrum next = startApp(null);
        assertEquals(app.getString(R.string.updating_in_progress), ((TextView) next.findViewById(R.id.textLoading)).getText().toString());
        assertEquals("0", Constants.cache.getSettings().reset_cache);
    }

    @Test
    public void sameVersionKeepsCaches() throws Exception {
        signInData("demo", "demo-pass");
        Intrum intrum = startApp(null);
        Constants.cache.updateVersionInfo("2.0.0", "");
        Constants.cache.addRequest("/m/a/", "k1", "answer");
        Constants.useStaticCache = false;
        new CheckNewVersion(Constants.bridge, Constants.cache, intrum.webView).execute();
        waitFor(() -> Constants.useStaticCache);
        assertTrue(Constants.cache.getResponse("k1").founded);
        assertEquals("0", Constants.cache.getSettings().reset_cache);
    }

    @Test
    public void pageVersionInfoClearsOnlyOnChange() {
        Intrum intrum = startApp(null);
        Constants.bridge.serverVersionInfo("5.0", "a");
        Constants.cache.addRequest("/m/a/", "k1", "answer");
        Constants.bridge.serverVersionInfo("5.0", "a");
        assertTrue(Constants.cache.getResponse("k1").founded);
        assertFalse(intrum.plannedClearWebCache);

        Constants.bridge.serverVersionInfo("5.1", "b");
        assertFalse(Constants.cache.getResponse("k1").founded);
        assertTrue(intrum.plannedClearWebCache);
        assertEquals("5.1", Constants.cache.getVersionInfo());
    }

    @Test
    public void staticCacheServesLargeCopiesAndFetchesTheRest() throws Exception {
        signInData("demo", "demo-pass");
        Intrum intrum = startApp(null);
        assertTrue("the cache is on by default", Constants.useStaticCache);
        WebViewClient client = web(intrum.webView).getWebViewClient();
        String base = "https://" + serverDomain;

        File big = webcacheFile(intrum, "/m2/css/all.css");
        big.getParentFile().mkdirs();
        Files.write(big.toPath(), new byte[4000]);
        WebResourceResponse served = client.shouldInterceptRequest(intrum.webView, get(base + "/m2/css/all.css"));
        assertNotNull(served);
        assertEquals(4000, served.getData().readAllBytes().length);

        Files.createDirectories(staticFiles.resolve("m2/js"));
        Files.write(staticFiles.resolve("m2/js/all.js"), "var a = 1;".getBytes());
        assertNull(client.shouldInterceptRequest(intrum.webView, get(base + "/m2/js/all.js")));
        File small = webcacheFile(intrum, "/m2/js/all.js");
        waitFor(small::exists);
        assertNull("a copy under 3800 bytes counts as incomplete", client.shouldInterceptRequest(intrum.webView, get(base + "/m2/js/all.js")));
        assertNull("not a cacheList file", client.shouldInterceptRequest(intrum.webView, get(base + "/m2/other.js")));

        Constants.useStaticCache = false;
        assertNull(client.shouldInterceptRequest(intrum.webView, get(base + "/m2/css/all.css")));
    }

    @Test
    public void forceCacheLoadDownloadsTheQueueAndClearWebCacheEmptiesIt() throws Exception {
        signInData("demo", "demo-pass");
        Intrum intrum = startApp(null);
        Files.createDirectories(staticFiles.resolve("lang"));
        Files.write(staticFiles.resolve("lang/translates.js"), new byte[5000]);
        Constants.pendingCacheUrls.put("/lang/translates.js", "https://" + serverDomain + "/lang/translates.js");

        Constants.bridge.forceCacheLoad();
        File copy = webcacheFile(intrum, "/lang/translates.js");
        waitFor(() -> copy.length() == 5000);
        assertTrue(Constants.pendingCacheUrls.isEmpty());

        Constants.bridge.clearWebCache();
        assertFalse(copy.exists());
    }

    @Test
    public void clearCacheDropsRequestAndFileCaches() {
        Intrum intrum = startApp(null);
        Constants.cache.addRequest("/m/a/", "k1", "answer");
        Constants.bridge.clearCache();
        assertFalse(Constants.cache.getResponse("k1").founded);
        Constants.cache.addRequest("/m/a/", "k1", "answer");
        Constants.bridge.clearFilesCache();
        assertFalse(Constants.cache.getResponse("k1").founded);
        idleFor(0);
        assertTrue(web(intrum.webView).wasClearCacheCalled());
    }

    @Test
    public void pageGetsLocalFilesOfTheSiteCacheOnly() throws Exception {
        Intrum intrum = startApp(null);
        WebViewClient client = web(intrum.webView).getWebViewClient();
        File cached = new File(intrum.cacheDir, "logo.png");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1, 2});
        assertEquals(2, client.shouldInterceptRequest(intrum.webView, "http://self.self" + cached.getPath()).getData().readAllBytes().length);
        File other = new File(intrum.getFilesDir(), "notes.txt");
        Files.write(other.toPath(), new byte[] {1, 2});
        assertNull(client.shouldInterceptRequest(intrum.webView, "http://self.self" + other.getPath()));
    }

    static File webcacheFile(Intrum intrum, String path) {
        return new File(intrum.getFilesDir(), "/webcache/" + Long.toHexString(Constants.hashSdbm(path)));
    }

    static WebResourceRequest get(String url) {
        return request(url, false);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
