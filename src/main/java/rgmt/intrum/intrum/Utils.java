/*
 * Throttles toasts app-wide: each call shows a long toast only if 30 seconds have passed since the
 * last one was shown, replacing any earlier toast, with the shared static state guarded by
 * synchronization.
 */
package rgmt.intrum.intrum;

import android.app.Activity;
import android.widget.Toast;

public class Utils {

    private static Toast sPendingToast = null;
    private static long sLastToastShow = 0;

    private static final long TOAST_MIN_INTERVAL = 30000;

    private Utils() {
    }

    public static synchronized void showToastOnceInInterval(final Activity activity, final String text) {
        long currentTimeMillis = System.currentTimeMillis();
        // Calls inside the interval are dropped, not queued; for example, a call 10000 ms after a
        // show just returns.
        if ((currentTimeMillis - sLastToastShow) < TOAST_MIN_INTERVAL) {
            return;
        }
        sLastToastShow = currentTimeMillis;
        if (null != sPendingToast) {
            sPendingToast.cancel();
        }
        sPendingToast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_LONG);
        sPendingToast.show();
    }
}
