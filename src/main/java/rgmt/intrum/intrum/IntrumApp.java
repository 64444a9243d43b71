/*
 * Application entry point that sets up crash reporting, Firebase and a screen-unlock receiver once
 * per process, before any activity or service starts.
 */
package rgmt.intrum.intrum;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import org.acra.ACRA;
import org.acra.annotation.AcraCore;
import org.acra.annotation.AcraHttpSender;
import org.acra.sender.HttpSender;

/**
 * ACRA reads the app's build fields from BuildConfig and sends each crash report to the configured
 * URI as an HTTP POST.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
@AcraHttpSender(
        httpMethod = HttpSender.Method.POST,
        uri = "https://crash.example/crash_reports.php")
public class IntrumApp extends Application {

    private static final String TAG = "IntrumApp";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "On Create App");
        super.onCreate();
        // The following line triggers the initialization of ACRA
        Log.d(TAG, "ACRA INIT");
        // ACRA.init comes right after super.onCreate, so crashes in the Firebase and receiver
        // setup below are already reported.
        ACRA.init(this);

        FirebaseApp.initializeApp(getApplicationContext());

        try {
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
        }

        try {
            Log.d(TAG, "Init broadcasr receiver");
            // ACTION_USER_PRESENT fires when the user unlocks the device. The receiver is
            // registered on the application context, so it lives as long as the process. A failure
            // here is only logged and does not stop startup.
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            BroadcastReceiver mReceiver = new UserPresentBroadcastReceiver();
            registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
