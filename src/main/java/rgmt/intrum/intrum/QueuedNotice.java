package rgmt.intrum.intrum;

import android.app.Notification;

/**
 * A notice waiting to be posted: the tag and id it is posted under, and the notification itself.
 */
public class QueuedNotice {

    String tag;
    int noticeId;
    Notification notification;

    QueuedNotice(String tag, int noticeId, Notification notification) {
        this.tag = tag;
        this.noticeId = noticeId;
        this.notification = notification;
    }
}
