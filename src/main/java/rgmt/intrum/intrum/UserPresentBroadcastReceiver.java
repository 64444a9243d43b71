package rgmt.intrum.intrum;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On unlock posts again the notices that came while the screen was locked (Constants.lastNotice)
 * and clears that list.
 */
public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constants.notifManager == null) {
            Constants.notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        for (QueuedNotice notice : Constants.lastNotice) {
            if (notice != null) {
                Constants.notifManager.notify(notice.tag, notice.noticeId, notice.notification);
            }
        }
        Constants.lastNotice.clear();
    }
}
