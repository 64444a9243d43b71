/*
 * Runs the app's start and its server traffic against AppTest's test server. StartActivity hands
 * over to the Intrum activity, whose WebView loads the saved domain and whose bridge carries the
 * page's requests. The tests call the WebView client's onPageFinished and onReceivedError
 * directly, then check the loading layout, the offline text and the finishing of the launcher.
 * Other tests cover how sign-in data is stored and cleared, session renewal with a repeated
 * request, POST and GET forms, the request cache with its hit count and offline use, and option
 * parsing.
 */
package rgmt.intrum.intrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebResourceError;
import android.widget.TextView;

import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Start, offline screen, sign-in data, server requests through the bridge. */
public class StartAndRequestsTest extends AppTest {

    @Test
    public void startLoadsTheSavedDomainAndFinishesTheLauncherOncePageIsLoaded() throws Exception {
        // With saved sign-in data, StartActivity goes on to the Intrum activity.
        signInData("demo", "demo-pass");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Intrum.class.getName(), next.getComponent().getClassName());
        Intrum intrum = Robolectric.buildActivity(Intrum.class, next).setup().get();

        // The first URL loaded is the saved domain's /m2/ page over https, with the server's host
        // suffix.
        assertEquals("https://" + serverDomain + ".appserver.example/m2/", web(intrum.webView).loaded.get(0));
        assertEquals(app.getString(R.string.loading_in_progress), ((TextView) intrum.findViewById(R.id.textLoading)).getText().toString());
        assertSame(Constants.bridge, web(intrum.webView).getJavascriptInterface("bridge"));

        // Commands queued in commandOnOpen run on the page only once it has finished loading.
        Constants.commandOnOpen.add("window.queued()");
        // Finishing the page hides the loading layout, finishes the launcher, runs the queued
        // command and asks the server for the current version.
        web(intrum.webView).getWebViewClient().onPageFinished(intrum.webView, "https://x/m2/");
        assertEquals(View.INVISIBLE, intrum.findViewById(R.id.layoutLoading).getVisibility());
        assertTrue(start.isFinishing());
        assertTrue(loadedContains(intrum.webView, "window.queued()"));
        waitFor(() -> serverGot("GET /m/settings/currentver/"));
    }

    @Test
    public void refusedConnectionShowsOfflineTextUntilTapOrNetwork() {
        Intrum intrum = startApp(null);
        TextView text = intrum.findViewById(R.id.textLoading);
        View loading = intrum.findViewById(R.id.layoutLoading);
        // A refused connection for a request built with true switches to the offline text, stops
        // loading and hides the WebView.
        web(intrum.webView).getWebViewClient().onReceivedError(intrum.webView, CachesTest.request("https://acme.crmhost.example/m2/", true), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(app.getString(R.string.connection_not_available), text.getText().toString());
        assertTrue(web(intrum.webView).stopped);
        assertEquals(View.INVISIBLE, intrum.webView.getVisibility());

        // Tapping the loading layout retries and brings back the loading text.
        loading.performClick();
        assertEquals(app.getString(R.string.loading_in_progress), text.getText().toString());

        // In an offline state with an already loaded page, a connectivity broadcast hides the
        // loading layout and shows the WebView again.
        intrum.setOfflineError(true);
        intrum.isAppPageLoaded = true;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the broadcast's pending work on the main looper.
        idleFor(0);
        assertEquals(View.INVISIBLE, loading.getVisibility());
        assertEquals(View.VISIBLE, intrum.webView.getVisibility());
    }

    @Test
    public void otherPageErrorsKeepThePage() {
        Intrum intrum = startApp(null);
        // A failed image on another host (request built with false) neither sets the offline state
        // nor stops loading.
        web(intrum.webView).getWebViewClient().onReceivedError(intrum.webView, CachesTest.request("https://img.example/a.png", false), error("net::ERR_NAME_NOT_RESOLVED"));
        assertFalse(intrum.isOfflineError);
        assertFalse("a failed image leaves the page loading", web(intrum.webView).stopped);
    }

    @Test
    public void signInDataIsTrimmedCompletedAndClearedWithThePushToken() throws Exception {
        Intrum intrum = startApp(null);
        IntrumBridge bridge = Constants.bridge;
        // Each value is trimmed, and a bare name such as "acme" is completed to a full domain;
        // root_url follows as https with a trailing slash.
        bridge.saveAuthData(" acme ", " demo ", " demo-pass ");
        assertEquals("acme.portal.example", bridge.getAuthDomain());
        assertEquals("demo", bridge.getAuthLogin());
        assertEquals("demo-pass", bridge.getAuthPassword());
        // getAuthData joins the domain, login and password with two spaces.
        assertEquals("acme.portal.example  demo  demo-pass", bridge.getAuthData());
        assertEquals(IntrumBridge.md5("demo-pass"), Constants.cache.getSettings().pass_hash);
        assertEquals("https://acme.portal.example/", Constants.root_url);

        bridge.saveSession("s1");
        bridge.saveUserData("{\"id\":\"7\"}");
        assertEquals("s1", Constants.cache.getSettings().session_id);
        assertEquals("{\"id\":\"7\"}", bridge.loadUserData());

        // Clearing withdraws the push token from the server, so the domain must point to the test
        // server; afterwards the domain stays while login and password become empty.
        bridge.saveAuthData(serverDomain, "demo", "demo-pass");
        Constants.cache.updatePushToken("token-1");
        server.pushTokens.add("token-1");
        bridge.clearAuthData();
        assertFalse(server.pushTokens.contains("token-1"));
        IntrumSettings settings = Constants.cache.getSettings();
        assertEquals(serverDomain, settings.domain);
        assertEquals("", settings.login);
        assertEquals("", settings.password);
        assertTrue(intrum != null);
    }

    @Test
    public void expiredSessionIsRenewedAndTheRequestRepeated() throws Exception {
        signInData("demo", "demo-pass");
        Intrum intrum = startApp(null);
        // With no session saved yet, the bridge signs in once (one session on the server), keeps
        // that session and repeats the request, whose answer echoes the JSON sent.
        Constants.bridge.request("r1", "/m/tasks/", "window.ok", "{\"page\": 2}", "{}", "window.fail");
        waitFor(() -> !Constants.bridge.getResponseById("r1").isEmpty());
        assertEquals("{\"success\":true,\"data\":{\"page\":2}}", Constants.bridge.getResponseById("r1"));
        // The page hears of the answer through its ok function, called with the request id, and
        // fetches the body with getResponseById.
        assertTrue(loadedContains(intrum.webView, "window.ok(\"r1\")"));
        assertEquals(1, server.sessions.size());
        assertEquals(server.sessions.iterator().next(), Constants.cache.getSettings().session_id);
        // No log line may contain the password.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("demo-pass"));
        }
    }

    @Test
    public void failedRequestCallsFailFunc() throws Exception {
        Intrum intrum = startApp(null);
        // Port 1 on localhost refuses connections, so the fail function is called with the request
        // id.
        Constants.bridge.saveHostname("127.0.0.1:1");
        Constants.bridge.request("r2", "/m/tasks/", "window.ok", "{}", "{}", "window.fail");
        waitFor(() -> loadedContains(intrum.webView, "window.fail(\"r2\")"));
    }

    @Test
    public void postAndGetFormsCarryTheJsonAndSession() throws Exception {
        signInData("demo", "demo-pass");
        startApp(null);
        // Signs in directly to get a session, then saves it for the bridge.
        IntrumBridge.staticTryUpdateSession(app);
        Constants.bridge.saveSession(Constants.session_id);
        // Default options send a POST; the unquoted key in "{a: 1}" is accepted and comes back as
        // {"a":1}. request_type "get" sends a GET instead.
        assertEquals("{\"success\":true,\"data\":{\"a\":1}}", Constants.bridge.nativePostRequest("/m/x/", "{a: 1}", IntrumBridge.staticParseOptions("{}")));
        assertEquals("{\"success\":true,\"data\":{\"b\":\"c\"}}", Constants.bridge.nativePostRequest("/m/y/", "{\"b\": \"c\"}", IntrumBridge.staticParseOptions("{\"request_type\": \"get\"}")));
        assertTrue(serverGot("POST /m/x/"));
        assertTrue(serverGot("GET /m/y/"));
    }

    @Test
    public void requestCacheServesRepeatsCountsHitsAndNeverKeepsTheLoginPage() throws Exception {
        signInData("demo", "demo-pass");
        startApp(null);
        RequestOptions cached = IntrumBridge.staticParseOptions("{}");
        // Without a session the server answers with its login page, and the cache must not store
        // that page.
        String login = Constants.bridge.nativePostRequest("/m/z/", "{}", cached);
        assertTrue(login.contains("<title>Вход</title>"));
        String key = IntrumBridge.md5("https://" + serverDomain + "/m/z/:{}");
        assertFalse(Constants.cache.getResponse(key).founded);

        IntrumBridge.staticTryUpdateSession(app);
        Constants.bridge.saveSession(Constants.session_id);
        // Once signed in, the answer is cached; after the server's sessions are cleared, an equal
        // answer can only come from the cache.
        String first = Constants.bridge.nativePostRequest("/m/z/", "{}", cached);
        server.sessions.clear();
        assertEquals(first, Constants.bridge.nativePostRequest("/m/z/", "{}", cached));
        assertEquals(3, Constants.cache.getResponse(key).hits);
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at GMT+03:00, a cache time read as local time would be three hours
        // off; the check allows 60 s.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            assertTrue("the cache time is read as UTC", Math.abs(Constants.cache.getResponse(key).date_time.getTime() - System.currentTimeMillis()) < 60000);
        } finally {
            // Restores the zone even if the check fails, so later tests do not run in GMT+3.
            TimeZone.setDefault(zone);
        }

        RequestOptions offline = IntrumBridge.staticParseOptions("{\"use_cache\": \"offline\"}");
        // While a network is up, offline mode still asks the server, so the answer differs from
        // the cached one.
        String fresh = Constants.bridge.nativePostRequest("/m/z/", "{}", offline);
        assertNotEquals(first, fresh);

        // Removing the active network makes isOffline true, and offline mode then answers from the
        // cache.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(Constants.bridge.isOffline());
        assertEquals("without a network the cache answers", first, Constants.bridge.nativePostRequest("/m/z/", "{}", offline));
    }

    @Test
    public void parseOptionsReadsTypeCacheAndDelay() {
        // Text that is not JSON gives the defaults: use the cache when online, POST, no delay.
        RequestOptions defaults = IntrumBridge.staticParseOptions("not json");
        assertTrue(defaults.use_if_online);
        assertEquals("post", defaults.request_type);
        assertFalse(defaults.delay_able);
        // use_cache is compared without regard to case: "OFFLINE" turns use_if_online off, while
        // "true" keeps it on.
        RequestOptions set = IntrumBridge.staticParseOptions("{\"use_cache\": \"OFFLINE\", \"request_type\": \"get\", \"delay_able\": true}");
        assertFalse(set.use_if_online);
        assertEquals("get", set.request_type);
        assertTrue(set.delay_able);
        assertTrue(IntrumBridge.staticParseOptions("{\"use_cache\": \"true\"}").use_if_online);
    }

    /**
     * The error reports a connect error code along with the given description.
     */
    static WebResourceError error(String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
