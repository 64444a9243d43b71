package rgmt.intrum.intrum;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start in Robolectric, its host here (README: "Start the app"); the normal test run
 * leaves it out. It plays the launcher's part: builds StartActivity, follows the Intent it starts
 * into Intrum and prints what the screen shows. With -Dintrum.domain (and intrum.login,
 * intrum.password) the app starts with that saved sign-in data, and the run plays the page's part
 * against the CRM server there: signs in and sends one request through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class RunApp {

    @Test
    public void start() throws Exception {
        String domain = System.getProperty("intrum.domain");
        if (domain != null) {
            String password = System.getProperty("intrum.password", "");
            // The cache keeps the MD5 hash beside the plain password.
            new DBCache(RuntimeEnvironment.getApplication()).updateAuthSettings(domain, System.getProperty("intrum.login", ""), password, IntrumBridge.md5(password));
        }
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric does not start the next activity; it is built from the Intent that
        // StartActivity sent.
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity started: " + next.getComponent().getClassName());

        Intrum intrum = Robolectric.buildActivity(Intrum.class, next).setup().get();
        // This works only because @Config installs RecordingWebView as the WebView shadow.
        RecordingWebView webView = Shadow.extract(intrum.webView);
        TextView loading = intrum.findViewById(R.id.textLoading);
        System.out.println("WebView loads: " + webView.loaded.get(0));
        System.out.println("Loading text: " + loading.getText()
                + (intrum.findViewById(R.id.layoutLoading).getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        System.out.println("JS interface 'bridge': " + webView.getJavascriptInterface("bridge").getClass().getName());

        if (domain != null) {
            // On success, staticTryUpdateSession leaves the new session in Constants.session_id.
            System.out.println("Sign-in: " + (IntrumBridge.staticTryUpdateSession(intrum) ? "session " + Constants.session_id : "refused"));
            Constants.bridge.saveSession(Constants.session_id);
            Constants.bridge.request("run1", "/m/tasks/list/", "window.ok", "{\"page\": 1}", "{}", "window.fail");
            // The request answers on another thread; this polls up to 100 × 100 ms, 10 s in all.
            for (int i = 0; i < 100 && Constants.bridge.getResponseById("run1").isEmpty(); i++) {
                Thread.sleep(100);
            }
            // Runs the callback queued for the main thread so that its script is the last loaded
            // URL.
            ShadowLooper.idleMainLooper();
            System.out.println("Bridge request /m/tasks/list/ answered: " + Constants.bridge.getResponseById("run1"));
            System.out.println("Page is called: " + webView.getLastLoadedUrl());
        }
    }
}
