/*
 * Receives connectivity broadcasts and, once a network is connected, clears the app's
 * offline-error flag and hides the loading view on the UI thread. It acts only when an offline
 * error was flagged and the app page has loaded. A lost connection is only logged.
 */
package rgmt.intrum.intrum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectionReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectionReceiver";

    private IntrumBridge bridge;

    public ConnectionReceiver(IntrumBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                Log.d(TAG, "Internet connection is available");

                // The flag is cleared before posting, so later broadcasts skip this block until
                // another offline error sets it again.
                if (Constants.intrum != null && Constants.intrum.isOfflineError && Constants.intrum.isAppPageLoaded) {
                    Constants.intrum.isOfflineError = false;

                    Constants.intrum.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Constants.intrum.hideLoading();
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            } else {
                Log.d(TAG, "Internet connection is NOT available");
            }
        }
    }
}
