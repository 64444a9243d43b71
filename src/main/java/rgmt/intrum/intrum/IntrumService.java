/*
 * Service that tells the user about incoming chat messages with a toast, a status-bar
 * notification, a vibration and a short sound. notifyMessage decides whether to notify from the
 * mute flags, from Constants.isVisible and from whether the message is the user's own outgoing
 * external one. It then builds a chat Intent for the Intrum activity and posts it under a tag and
 * numeric id. The vibration and sound run on every call, whatever that decision was. notifManager
 * is fetched once in onCreate and is reused by each notification.
 */
package rgmt.intrum.intrum;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

public class IntrumService extends Service {

    final String LOG_TAG = "DEBUG_SRV";
    private IntrumBinder binder = new IntrumBinder();
    private NotificationManager notifManager;

    public IntrumService()
    {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");

        try {
            // If this lookup throws, notifManager stays null.
            this.notifManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        } catch (Exception ex) {
            Log.d(this.LOG_TAG, ex.toString());
        }

    }

    //
    // Shows toast
    //
    public void ShowToast(final String txt) {

        // Toasts must be shown on the main thread, so posting to the main looper lets ShowToast be
        // called from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                try {
                    Toast.makeText(IntrumService.this.getApplicationContext(),txt, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Log.d(IntrumService.this.LOG_TAG, ex.toString());
                }
            }
        });
    }

    /**
     * Passes forceNotify=false and isMuted=false, so needNotify starts true and only the
     * own-outgoing-external rule can clear it.
     */
    public void notifyMessage(String new2, String type, String fromId, String toId, String messageText, String myFio, String fio, String id) {
        this.notifyMessage(false, false, new2, type, fromId, toId, messageText, myFio, fio, id);
    }


    public void notifyMessage(boolean forceNotify, boolean isMuted, String new2, String type, String fromId, String toId, String messageText, String myFio, String fio, String id) {

        // A message is "mine" when its sender matches the logged-in user id, ignoring case.
        boolean isMyMsg = fromId.equalsIgnoreCase(Constants.user_id) ? true : false;
        // Both the incoming and the outgoing external types count as external.
        boolean isExternal = type.equalsIgnoreCase("external_messages_in");
        if(type.equalsIgnoreCase("external_messages_out")) {
            isExternal = true;
        }
        String chatWith = isExternal ? "Внешний пользователь" : "Сообщение от сотрудника";
        Boolean needNotify = true;
        if (needNotify) {
            // The result is that muted chats stay silent unless forced. For example, isMuted=true
            // and forceNotify=false give false, but the visibility check below can turn it back to
            // true.
            needNotify = (forceNotify || !isMuted);
        }
        // always notify when the app is not visible
        if (Constants.isVisible == false) {
            needNotify = true;
        }
        // not for my outgoing external message
        if(isExternal && isMyMsg) {
            // This check runs last, so the user's own outgoing external message is never shown,
            // even when the app is hidden.
            needNotify = false;
        }

        if (needNotify) {
            ShowToast(chatWith + ": " + messageText);
        }

        if (needNotify) {
            Intent intent = new Intent(getApplicationContext(), Intrum.class);
            // action <- for open Intrum Activity with MessagesTabs activity
            intent.putExtra("action", "chat");
            // chat_with and parent depend on the type. Internal messages get chat_with=fromId and
            // parent=toId. Outgoing external messages get chat_with=id and parent=fio. Incoming
            // external messages get chat_with=fromId and parent=id.
            intent.putExtra("chat_with", fromId); // intent extra
            if(!isExternal) {
                intent.putExtra("parent", toId);
            } else {
                if(type.equalsIgnoreCase("external_messages_out")) {
                    intent.putExtra("parent", fio);
                    intent.putExtra("chat_with", id);
                } else {
                    intent.putExtra("parent", id);
                }

            } // end if-else
            intent.putExtra("isExternal", isExternal);
            // With SINGLE_TOP, an Intrum activity already on top receives the intent in
            // onNewIntent instead of a second copy being started.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent;

            // Each chat gets its own request code, so FLAG_UPDATE_CURRENT only refreshes the extras
            // of that chat's PendingIntent and a tap opens the chat its notification belongs to.
            int requestCode = (intent.getStringExtra("chat_with") + "/" + intent.getStringExtra("parent")).hashCode();
            // PendingIntent.FLAG_IMMUTABLE exists only from API 23, so older versions pass
            // FLAG_UPDATE_CURRENT alone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }else {
                contentIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Notification notif = new NotificationCompat.Builder(this)
                    .setContentTitle(chatWith)
                    .setContentText(messageText)
                    .setSmallIcon(R.drawable.email)
                    .setNumber(1)
                    .setContentIntent(contentIntent)
                    .build();
            // AUTO_CANCEL removes the notification once the user taps it.
            notif.flags = notif.flags | Notification.FLAG_AUTO_CANCEL;
            if(isExternal) {
                if(type.equalsIgnoreCase("external_messages_out")) {
                    // m1 -> id из соответствующей ветки, m2 -> tag_uid (моя ветка)
                    Log.d("DEBUG", "NOTIFY MESSAGE WITH ID: " + id + " AND TAG: " + fio);
                    // The tag and id pair identifies the notification, so a later message with the
                    // same pair replaces the earlier one instead of stacking. Integer.valueOf
                    // throws NumberFormatException when id is not numeric.
                    notifManager.notify(fio, Integer.valueOf(id), notif);
                } else {
                    // m1 -> uid отправителя (chat_with_uid), m2 -> tag_uid (моя ветка)
                    Log.d("DEBUG", "NOTIFY MESSAGE WITH ID: " + fromId + " AND TAG: " + id);
                    notifManager.notify(id, Integer.valueOf(fromId), notif);
                }

            } else {
                // m1 -> uid отправителя (chat_with_uid), m2 -> tag_uid (соответствующая ветка)
                Log.d("DEBUG", "NOTIFY MESSAGE WITH ID: " + fromId + " AND TAG: " + fio);
                notifManager.notify(fio, Integer.valueOf(fromId), notif);
            }
        }

        // These run outside the needNotify check, so even suppressed messages vibrate and play the
        // sound.
        notifyVibrate();
        notifyPlaySong();
    }

    public void notifyVibrate() {
        // vibrate takes a duration in milliseconds.
        Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        // Vibrate for 400 milliseconds
        v.vibrate(400);
    }

    public void notifyPlaySong() {
        // Popup Sound
        AudioManager audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
        Integer streamType = AudioManager.STREAM_SYSTEM;
        Integer volume = audioManager.getStreamVolume(streamType);
        Integer max = audioManager.getStreamMaxVolume(streamType);
        // The cast to float avoids integer division, which would give 0 for any volume below the
        // maximum. For example, volume 5 of max 7 gives about 0.714, and that is used as the
        // player's left and right volume.
        Float volumeFromMaxLevel = (float) volume / max;
        Log.d("DEBUG", "volume = " + volume.toString());
        Log.d("DEBUG", "max = " + max.toString());
        Log.d("DEBUG", "level = " + volumeFromMaxLevel.toString());
        // POP - time
        MediaPlayer mp;
        // Each call creates a new player, and the completion listener releases it after it plays
        // once.
        mp = MediaPlayer.create(this, R.raw.message);
        mp.setVolume(volumeFromMaxLevel, volumeFromMaxLevel);
        mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding clients receive no IBinder, so IntrumBinder is never handed out by this method.
        return null;
    }

    class IntrumBinder extends Binder {

        IntrumService getService() {
            return IntrumService.this;
        }

    }
}
