package rgmt.intrum.intrum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;



import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import crmserver.CrmServer;

/**
 * Shared ground of the tests: the CRM server stand-in on a loopback port (its key pair is made by
 * the build, see build/android-resources.sh), the app's static state reset before each test, and
 * the app started the way the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTest {

    static CrmServer server;
    static String serverDomain;
    static Path uploads;
    static Path staticFiles;

    Application app;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        synchronized (AppTest.class) {
            if (server == null) {
                Path crm = Paths.get("target", "crm");
                uploads = Files.createTempDirectory("uploads");
                staticFiles = Files.createTempDirectory("static");
                server = new CrmServer(Paths.get("stubs", "crm-server"), "2.0.0", true, staticFiles, uploads);
                serverDomain = "127.0.0.1:" + server.start(0, crm.resolve("crm.p12"), "changeit");
            }
        }
        server.sessions.clear();
        synchronized (server.requests) {
            server.requests.clear();
        }
        Constants.intrum = null;
        Constants.bridge = null;
        Constants.cache = null;
        Constants.notifManager = null;
        Constants.startActivity = null;
        Constants.session_id = "";
        Constants.user_id = "";
        Constants.domain = "main.crmhost.example";
        Constants.root_url = "https://" + Constants.domain + "/";
        Constants.useStaticCache = false;
        Constants.lastNoticeTimestamp = 0;
        Constants.lastIntrumNotices = "";
        Constants.commandOnOpen.clear();
        Constants.lastNotice.clear();
        Constants.unreadedMessages.clear();
        Constants.unreadedTasks.clear();
        Constants.unreadedConferenceMessages.clear();
        Constants.unreadedExternalMessages.clear();
        Constants.unreadedReminders.clear();
        Constants.unreadedIntranetArticles.clear();
        Constants.unreadedMessagesContent.clear();
        Constants.inappNoticesBuffer.clear();
        Constants.readedEntitiesTimestamps.clear();
        Constants.shareEntities.clear();
        Constants.sharedFilesBuffer.clear();
        Constants.pendingCacheUrls.clear();
        Intrum.isActivityExist = false;
        IntrumFirebaseListenerService.sharedPref = null;
        IntrumFirebaseListenerService.isFolded = false;
    }

    /** The launcher's part: StartActivity, then the Intrum it starts, with the given extras or link. */
    Intrum startApp(Intent extra) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        if (extra != null) {
            next.setAction(extra.getAction());
            next.setDataAndType(extra.getData(), extra.getType());
            next.putExtras(extra);
        }
        return Robolectric.buildActivity(Intrum.class, next).setup().get();
    }

    /** Saved sign-in data pointing the app at the server stand-in. */
    void signInData(String login, String password) {
        DBCache cache = new DBCache(app);
        cache.updateAuthSettings(serverDomain, login, password, IntrumBridge.md5(password));
    }

    static RecordingWebView web(WebView view) {
        return Shadow.extract(view);
    }

    static String lastJs(WebView view) {
        ShadowLooper.idleMainLooper();
        java.util.List<String> loaded = web(view).loaded;
        return loaded.isEmpty() ? "" : loaded.get(loaded.size() - 1);
    }

    static boolean loadedContains(WebView view, String part) {
        ShadowLooper.idleMainLooper();
        for (String url : web(view).loaded) {
            if (url.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Waits (10 s at most) for work on other threads, running the main looper and its clock meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleFor(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    static boolean serverGot(String request) {
        synchronized (server.requests) {
            return server.requests.contains(request);
        }
    }
}
