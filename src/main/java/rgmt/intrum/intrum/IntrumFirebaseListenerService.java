/*
 * Receives Firebase Cloud Messaging pushes, batches them, and turns them into Android
 * notifications or in-app notices. onMessageReceived adds each push to a per-instance list and
 * restarts a shared 2-second Timer. When the timer fires, extractPacketInfo groups the batch by
 * type and parent and drops pushes no newer than a recorded read time, and
 * onMessageReceivedFromQueue handles the rest, handing JSON packets that carry a version field to
 * onMessageReceivedEx. Both paths route by type to the show methods, which keep unread counts and
 * histories in static maps on Constants and then post directly or through queueNotice's 1100 ms
 * Handler debounce. showGroupedNoticeIfNeeded folds task and conference notices into one summary
 * notice, and notifySignaling plays sound or vibration at a rate limited by
 * Constants.lastNoticeTimestamp.
 */
package rgmt.intrum.intrum;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.caverock.androidsvg.SVG;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class IntrumFirebaseListenerService extends FirebaseMessagingService {

    public static final String TAG = "GCM";

    public static int NOTIFICATION_ID = 1;

    /**
     * Notices waiting for queueNotice's delayed runnable. The list is static, so every instance of
     * the service appends to and drains the same list: callers add to it from the thread that runs
     * the show methods, and the runnable empties it on the Handler's thread.
     */
    private static ArrayList<QueuedNotice> noticesQueue = new ArrayList<>();

    /**
     * Group keys passed to NotificationCompat.Builder.setGroup so that related notifications stack
     * together. Each builder here picks one of them, and the summary notice uses
     * GROUP_KEY_GROUPED_NOTICE.
     */
    private static String GROUP_KEY_MESSAGES = "rgmt.intrum.intrum.key_messages";
    private static String GROUP_KEY_CONFERENCE_MESSAGES = "rgmt.intrum.intrum.key_conference_messages";
    private static String GROUP_KEY_ROBOT_MESSAGES = "rgmt.intrum.intrum.key_robot_messages";
    private static String GROUP_KEY_EXTERNAL_MESSAGES = "rgmt.intrum.intrum.key_external_messages";
    private static String GROUP_KEY_TASKS = "rgmt.intrum.intrum.key_tasks";
    private static String GROUP_KEY_TASK_MESSAGES = "rgmt.intrum.intrum.key_task_messages";
    private static String GROUP_KEY_TASK_NOTICES = "rgmt.intrum.intrum.key_task_notices";
    private static String GROUP_KEY_INTRANET = "rgmt.intrum.intrum.key_intranet";
    private static String GROUP_KEY_REMIND = "rgmt.intrum.intrum.key_remind";
    private static String GROUP_KEY_GROUPED_NOTICE = "rgmt.intrum.intrum.key_grouped";

    /**
     * Folding threshold. showGroupedNoticeIfNeeded posts the summary when the number of entities
     * with unread items reaches this value or when forceShow is set. queueNotice stops posting
     * individual notices once this many are waiting, and lastNotice is trimmed to this size. With
     * the initial 9999999, the count alone crosses it only with that many entries.
     */
    public static int foldMessagesAfterN = 9999999;
    /**
     * True while the summary notice stands in for individual ones. It is static, so all instances
     * share it. While it is true and useQueue is set, the conference, external and task methods
     * only record history, and each processed push re-posts the summary with forceShow.
     */
    public static boolean isFolded = false;


    /**
     * Preferences that hold the per-channel on/off flags. checkChannelSettingPassed loads them on
     * first use, and they are then shared statically.
     */
    public static SharedPreferences sharedPref;
    /**
     * Launcher icon that onMessageReceivedFromQueue decodes once and keeps statically. The show
     * methods decode or fetch their own large icons instead of reading this.
     */
    public static Bitmap appIcon;

    /**
     * Debounce timer for incoming pushes. It is static, so it is shared across instances.
     * Cancelling it drops only the scheduled task: messages already in this instance's queue stay
     * there and are handled when the newer timer fires.
     */
    private static Timer lastMessageDelayTimer = null;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the service. queueNotice's runnable runs on that thread.
     */
    private Handler timeout = new Handler();
    /**
     * The runnable that queueNotice scheduled last. It is kept so that a newer notice can remove
     * it and restart the 1100 ms wait.
     */
    private Runnable pendingRunnable = null;

    /**
     * When true, conference, external, dialog and task notices go through queueNotice instead of
     * being posted at once, and the folded state suppresses them. Intranet, CRM reminder and
     * reminder notices always post directly.
     */
    protected boolean useQueue = true;

    /**
     * Flags for every PendingIntent built here. Each notification ID doubles as the request code,
     * so FLAG_UPDATE_CURRENT makes a repeated ID replace the extras of the existing PendingIntent
     * instead of keeping stale ones.
     */
    protected int intentFlagType = PendingIntent.FLAG_UPDATE_CURRENT;

    //Queue with all come messages
    private final ArrayList<RemoteMessage> remoteMessagesQueue = new ArrayList<>();

    /**
     * Sets intentFlagType once per instance. On older platforms only FLAG_UPDATE_CURRENT is used,
     * and on newer ones the PendingIntents are also immutable.
     */
    public IntrumFirebaseListenerService() {
        super();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //FLAG_IMMUTABLE requires Android 6 or greater
            this.intentFlagType = this.intentFlagType | PendingIntent.FLAG_IMMUTABLE;
        }
    }

    /**
     * Returns the last FCM token that onNewToken stored in the private preferences file "_" under
     * key "firebase", or "" if none has been saved.
     */
    public static String getSavedToken(Context context) {
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("firebase", "");
    }

    /**
     * Downloads an image for a notification's large icon. It blocks the calling thread for up to
     * 2000 ms to connect and 2000 ms to read, and callers run it on the timer thread. A null or
     * empty URL, any exception, or a decode that yields null all lead to the launcher icon instead
     * of null.
     */
    private Bitmap tryGetImageByURL(String url) {
        Bitmap result = null;
        if (url != null && !url.isEmpty()) {
            try {
                URL uri = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Log.d(TAG, "Avatar image file name: " + uri.getFile());
                // getFile() returns the path plus any query, so ".svg" anywhere in either selects
                // the SVG branch. For example, /a/b.svg?x=1 is rendered with AndroidSVG, while
                // /a/b.png is decoded by BitmapFactory.
                if (uri.getFile().contains(".svg")) {
                    SVG svg = SVG.getFromInputStream(input);
                    // The bitmap takes the SVG document's width and height, truncated to ints. For
                    // example, a 40.7 by 40.2 document gives a 40 by 40 ARGB_8888 bitmap, and
                    // renderToCanvas draws the image into it.
                    result = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(result);
                    svg.renderToCanvas(canvas);
                } else {
                    result = BitmapFactory.decodeStream(input);
                }

            } catch (Exception e) {
                Log.e(TAG, "Cant load image by url: " + url);
                e.printStackTrace();
            }
        }
        // Also reached when BitmapFactory.decodeStream returns null for data it cannot decode, so
        // a bad avatar still yields an icon.
        if (result == null) {
            result = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        return result;
    }

    /**
     * Plays the bundled message sound at a volume scaled by the current level of the system
     * stream. For example, volume 3 of max 7 gives 3/7, about 0.43, for both the left and right
     * channels of the MediaPlayer.
     */
    public void notifyPlaySong(AudioManager audioManager) {
        Integer volume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        Integer max = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        Float level = (float) volume / (float) max;

        Log.d("DEBUG", "volume = " + volume.toString());
        Log.d("DEBUG", "max = " + max.toString());
        Log.d("DEBUG", "level = " + level.toString());

        MediaPlayer notificationSound = MediaPlayer.create(this, R.raw.message);
        notificationSound.setVolume(level.floatValue(), level.floatValue());
        notificationSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("DEBUG", "Play complete");
                // The player is referenced nowhere else, so releasing it in the completion
                // callback is what frees it after playback.
                mediaPlayer.release();
            }
        });
        notificationSound.start();
    }

    /**
     * Signals at most once per Constants.INTERVAL_BETWEEN_NOTICES seconds, measured with
     * System.nanoTime so that wall-clock changes have no effect. Normal ringer mode gives sound
     * and vibration, vibrate mode gives only vibration, and silent mode gives nothing.
     */
    public void notifySignaling() {
        long deltaInNanoSecs = System.nanoTime() - Constants.lastNoticeTimestamp;
        // TimeUnit.convert truncates toward zero, so 2,900,000,000 ns counts as 2 seconds. The
        // interval must therefore fully elapse before the next signal.
        long deltaInSeconds = TimeUnit.SECONDS.convert(deltaInNanoSecs, TimeUnit.NANOSECONDS);
        Log.d(TAG, "deltaInSeconds: " + deltaInSeconds);
        if (deltaInSeconds >= Constants.INTERVAL_BETWEEN_NOTICES) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                switch (audio.getRingerMode()) {
                    case AudioManager.RINGER_MODE_NORMAL:
                        notifyPlaySong(audio);
                        notifyVibrate();
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        notifyVibrate();
                        break;
                }
            }
            // The timestamp advances even in silent mode or when no AudioManager is returned, so
            // those calls still start a new quiet interval.
            Constants.lastNoticeTimestamp = System.nanoTime();
        }
    }

    /**
     * Vibrates for 400 ms using the single-duration Vibrator call.
     */
    public void notifyVibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(400);
    }

    /**
     * Reduces a push to the PushPacketInfo key that the batch loop in onMessageReceived uses. Type
     * and parent identify the conversation or entity, timestamp orders it against reads, and
     * isDestroy marks a read event. Returns null when the JSON or legacy packet cannot be parsed
     * or when the JSON lacks a data object. Unrecognised entities or legacy types return the
     * object with type and parent left as they were when it was created.
     */
    public PushPacketInfo extractPacketInfo(RemoteMessage remoteMessage) {

        PushPacketInfo pushPacketInfo = new PushPacketInfo();

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        String entityType;


        // A push without a "message" key is treated as "", which fails the JSON test and goes to
        // the legacy parser.
        String message = data.containsKey("message") ? data.get("message") : "";

        // A quoted "version" substring selects the JSON format, and anything else goes to the
        // legacy parser below. onMessageReceivedFromQueue applies the same test, so grouping and
        // display agree on which format a push uses.
        if (message != null && message.contains("\"version\"")) {
            JSONObject jPacket = null;
            try {
                jPacket = new JSONObject(message);
            } catch (Exception e) {
                Log.e(TAG, "Cant parse JSON: " + message);
                e.printStackTrace();
            }

            if (jPacket == null) {
                Log.w(TAG, "jPacket is null");
                return null;
            }

            Long timestamp = 0L;
            entityType = "unknown";

            JSONObject jData = null;

            try {
                if (jPacket.has("version")) {
                    String version = jPacket.getString("version");
                }

                if (jPacket.has("entity")) {
                    entityType = jPacket.getString("entity");
                }

                // Only a positive timestamp takes part in the read-time checks of the batch loop.
                if (jPacket.has("timestamp")) {
                    timestamp = jPacket.getLong("timestamp");
                    pushPacketInfo.timestamp = timestamp;
                }

                if (jPacket.has("deviceUID")) {
                    String deviceUID = jPacket.getString("deviceUID");
                }

                if (jPacket.has("data")) {
                    jData = jPacket.getJSONObject("data");
                }
            } catch (Exception e) {
                Log.e(TAG, "Packet parse error");
                e.printStackTrace();
            }

            if (jData == null) {
                Log.w(TAG, "jData is null");
                return null;
            }

            // Only reminder, intranet and read entities set a key here. Any other entity still
            // returns the object, and the batch loop groups it under whatever type and parent it
            // holds.
            switch (entityType) {
                case "reminder":
                    pushPacketInfo.type = "reminder";
                    pushPacketInfo.parent = "0";
                    try {
                        // A missing parent_id yields "", which overwrites the "0" set just above.
                        pushPacketInfo.parent = jData.has("parent_id") ? jData.getString("parent_id") : "";
                    } catch (Exception e) {
                        Log.w(TAG, "Cant parse packet info");
                        return null;
                    }
                    break;
                case "intranet":
                    String parent_id;
                    try {
                        parent_id = jData.has("parent_id") ? jData.getString("parent_id") : "";
                    } catch (Exception e) {
                        Log.w(TAG, "Cant parse parent_id for intranet packet");
                        return null;
                    }
                    pushPacketInfo.type = "intranet";
                    pushPacketInfo.parent = parent_id;
                    break;
                // A read packet names the entity it marks as read, and that entity's type and id
                // become this packet's key, so the read lands in the same group as the notices it
                // clears. An empty entityId maps to "0": entityType "conference" with no entityId
                // gives the key conference/0.
                case "read":
                    String entityTypeFrom;
                    String entityIdFrom;
                    try {
                        entityTypeFrom = jData.has("entityType") ? jData.getString("entityType") : "";
                        entityIdFrom = jData.has("entityId") ? jData.getString("entityId") : "";
                    } catch (Exception e) {
                        Log.w(TAG, "Cant parse entityType and entityId");
                        return null;
                    }
                    String parentIdFrom = !entityIdFrom.isEmpty() ? entityIdFrom : "0";

                    pushPacketInfo.type = entityTypeFrom;
                    pushPacketInfo.parent = parentIdFrom;
                    // isDestroy makes the batch loop store this timestamp as the read time and
                    // drop the messages already queued for the same key.
                    pushPacketInfo.isDestroy = true;
                    break;
            }
        }
        else {

            MessagePacket packet = null;
            try {
                // Legacy packets carry their fields as string params, and a parse exception drops
                // the push.
                packet = Messenger.parseRawPacket(message);
            } catch (Exception e) {
                Log.w(TAG, "Cant parse packet: " + message);
                return null;
            }

            String isOffline = packet.params.get("isoffline");
            String date = packet.params.get("date");
            String type = packet.params.get("type");
            String parent = packet.params.get("parent");
            String author = packet.params.containsKey("author") ? packet.params.get("author") : "0";

            // Without receivers, the user's own id is assumed, so the conference keys below fall
            // back to it.
            String receivers = packet.params.containsKey("receivers") ? packet.params.get("receivers") : Constants.user_id;

            // Direct messages are keyed by author, which matches the sender-based IDs in
            // showMessageNotice. Author "0" is grouped as a conference with parent "0" instead.
            if (type.equalsIgnoreCase("messages") && !author.equalsIgnoreCase("0")) {
                pushPacketInfo.type = "message";
                pushPacketInfo.parent = author;
            }
            else if (type.equalsIgnoreCase("conference_messages")) {
                pushPacketInfo.type = "conference";
                pushPacketInfo.parent = parent;
                pushPacketInfo.subparent = receivers;
            }
            else if (type.equalsIgnoreCase("messages") && author.equalsIgnoreCase("0")) {
                pushPacketInfo.type = "conference";
                pushPacketInfo.parent = author; //"0"
            }
            else if (type.equalsIgnoreCase("external_messages_in") || type.equalsIgnoreCase("external_messages_out")) {
                if (type.equalsIgnoreCase("external_messages_in")) {
                    pushPacketInfo.type = "conference"; //external_message strongly converts to "conference" type!. This is notation for push processing system only
                    // For receivers "15" and parent "3", an incoming external message gets parent
                    // "-15" and subparent "3". An outgoing one gets parent "3" and subparent
                    // "-15".
                    pushPacketInfo.parent = "-" + receivers;
                    pushPacketInfo.subparent = parent;
                }
                else {
                    pushPacketInfo.type = "conference";
                    pushPacketInfo.parent = parent;
                    pushPacketInfo.subparent = "-" + receivers;
                }
            }
            else if (type.equalsIgnoreCase("task_messages") || type.equalsIgnoreCase("task_notice")) {
                // Task comments and task notices share a single key per task id.
                pushPacketInfo.type = "task";
                pushPacketInfo.parent = parent;
            }
            else if (type.equalsIgnoreCase("intranet")) {
            }
            else if (type.equalsIgnoreCase("remind")) {
            }
        }

        return pushPacketInfo;
    }


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Returns quickly: the push is only queued and the batch timer rearmed. Parsing, image
        // downloads and posting all happen later on the timer thread.
        Date d = new Date();
        String msgTimestamp = Constants.sqlDateFormat.format(d);

        Map<String, String> data = remoteMessage.getData();
        String message = (data.containsKey("message")) ? data.get("message") : "";

        //Add remoteMessage to queue
        synchronized (this.remoteMessagesQueue) {
            // The list's own lock guards this add and is also held by the timer task for its whole
            // run, so an add waits until a running batch finishes.
            this.remoteMessagesQueue.add(remoteMessage);
            Log.d(TAG, "remoteMessagesQueue count: " + this.remoteMessagesQueue.size());
        }

        // Each push cancels the pending timer and starts a new 2000 ms one, so processing starts
        // only after 2 seconds without new pushes. For example, pushes at 0, 1.5 and 3 s are all
        // handled together at 5 s.
        if (lastMessageDelayTimer != null) {
            lastMessageDelayTimer.cancel();
            lastMessageDelayTimer = null;
        }

        // A Timer runs its tasks on its own thread, so the batch runs off the FCM callback thread.
        lastMessageDelayTimer = new Timer();
        lastMessageDelayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Push messages Timer fired!");

                synchronized (remoteMessagesQueue) {
                    if (remoteMessagesQueue.size() > 0) {

                        int i;

                        // Batch index: type, then parent, then that key's messages in arrival
                        // order. It lives only for this run, while read times persist across
                        // batches in Constants.readedEntitiesTimestamps.
                        HashMap<String, HashMap<String, ArrayList<RemoteMessage>>> lastPacketRemoteMessages = new HashMap<>();

                        for (i = 0; i < remoteMessagesQueue.size(); i++) {
                            Log.d(TAG, "PushProcessing " + i + "'s message");
                            RemoteMessage remoteMessage = remoteMessagesQueue.get(i);
                            PushPacketInfo pPacket = extractPacketInfo(remoteMessage);
                            // A push that extractPacketInfo cannot parse is never shown and is
                            // discarded by the clear at the end of the run.
                            if (pPacket == null) {
                                Log.d(TAG, "Не удалось извлечь PushPacketInfo");
                                continue;
                            }

                            //Initialize last processing of this type
                            if (!lastPacketRemoteMessages.containsKey(pPacket.type)) {
                                lastPacketRemoteMessages.put(pPacket.type, new HashMap<>());
                            }

                            HashMap<String, ArrayList<RemoteMessage>> lastParentMap = lastPacketRemoteMessages.get(pPacket.type);
                            if (!lastParentMap.containsKey(pPacket.parent)) {
                                lastParentMap.put(pPacket.parent, new ArrayList<RemoteMessage>());
                            }

                            //Check for timestamp. Is this packet outdated
                            if (pPacket.timestamp > 0) {
                                if (!Constants.readedEntitiesTimestamps.containsKey(pPacket.type)) {
                                    Constants.readedEntitiesTimestamps.put(pPacket.type, new HashMap<>());
                                }

                                HashMap<String, Long> globalHashMap = Constants.readedEntitiesTimestamps.get(pPacket.type);

                                // A read raises the stored time for its key only when it is newer.
                                // Any other packet whose timestamp is not after the stored time is
                                // dropped: with 105 stored, messages at 103 or 105 are skipped and
                                // one at 106 goes on. The key was added to the index above, so a
                                // skipped key may remain as an empty list.
                                if (pPacket.isDestroy == true) {
                                    if (!globalHashMap.containsKey(pPacket.parent) || globalHashMap.get(pPacket.parent) < pPacket.timestamp) {
                                        globalHashMap.put(pPacket.parent, pPacket.timestamp);
                                    }
                                }
                                else if (globalHashMap.containsKey(pPacket.parent) && globalHashMap.get(pPacket.parent) >= pPacket.timestamp) {
                                    Log.d(TAG, "[" + pPacket.type + "][" + pPacket.parent + "] SKIP due timestamp");
                                    continue;
                                }
                            }


                            // A read empties everything gathered for its key so far in this batch
                            // and keeps only itself, so delivery for that key starts with a close.
                            // Later messages with a newer timestamp are appended behind it.
                            if (pPacket.isDestroy) {
                                Log.d(TAG, "[" + pPacket.type + "][" + pPacket.parent + "] CLEAR");
                                //Clear list
                                ArrayList<RemoteMessage> remoteMessagesByParent = lastParentMap.get(pPacket.parent);
                                remoteMessagesByParent.clear();
                                //Add single message
                                remoteMessagesByParent.add(remoteMessage);
                            }
                            else {
                                //Put message per parent
                                Log.d(TAG, "[" + pPacket.type + "][" + pPacket.parent + "] PUT");

                                ArrayList<RemoteMessage> remoteMessagesByParent = lastParentMap.get(pPacket.parent);
                                remoteMessagesByParent.add(remoteMessage);
                            }
                        }

                        //Now send only last RemoteMessages per parent
                        for (HashMap.Entry<String, HashMap<String, ArrayList<RemoteMessage>>> groupEntry : lastPacketRemoteMessages.entrySet()) {
                            HashMap<String, ArrayList<RemoteMessage>> entryValue = groupEntry.getValue();
                            if (entryValue == null) {
                                continue;
                            }

                            for (HashMap.Entry<String, ArrayList<RemoteMessage>> conventionEntry : entryValue.entrySet()) {
                                ArrayList<RemoteMessage> lastRemoteMessages = conventionEntry.getValue();
                                if (lastRemoteMessages == null) {
                                    continue;
                                }

                                for (RemoteMessage lastRemoteMessage : lastRemoteMessages) {
                                    // Runs while the queue lock is held, so new pushes block in
                                    // onMessageReceived until the whole batch has been shown.
                                    onMessageReceivedFromQueue(lastRemoteMessage);
                                }
                            }
                        }

                        Log.d(TAG, "PushProcessing push queue finished");
                    }

                    // Runs inside the lock for both empty and non-empty runs, and discards every
                    // message of this batch, including the skipped ones.
                    remoteMessagesQueue.clear();
                }
            }
        }, 2000L);

    }

    /**
     * Turns one batched push into notifications. JSON packets go to onMessageReceivedEx. Legacy
     * packets are filtered by device id and receivers, have their text and extra fields decoded,
     * and are routed by type. The closing fold step here applies only to legacy packets, because
     * the JSON branch returns early and runs its own.
     */
    public void onMessageReceivedFromQueue(RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Registers this instance in Constants.pushListener before any filtering, so even pushes
        // that are later dropped update it.
        Constants.pushListener = this;


        // An empty user_id is read from DBCache, and the cache is created if needed, so the
        // receiver check below has an id to compare.
        if (Constants.user_id.isEmpty()) {
            if (Constants.cache == null) {
                Constants.cache = new DBCache(this);
            }
            Constants.user_id = Constants.cache.getUserId();
        }
        if (IntrumFirebaseListenerService.appIcon == null) {
            IntrumFirebaseListenerService.appIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        String message = data.containsKey("message") ? data.get("message") : "";
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);


        if (message != null && message.contains("\"version\"")) {
            Log.d(TAG, "New version of packets. Call onMessageReceivedEx");
            onMessageReceivedEx(from, message);
            return;
        }

        MessagePacket packet = null;
        try {
            packet = Messenger.parseRawPacket(message);
        } catch (Exception e) {
            Log.d(TAG, "Cant parse packet: " + message);
            return;
        }
        // Only packets whose command is "package" or "external", in any letter case, go on to be
        // shown.
        if (packet == null || !packet.command.equalsIgnoreCase("package") && !packet.command.equalsIgnoreCase("external")) {
            Log.d(TAG, "В пакете нет блока package, пропускаем его (" + packet.command + ")");
            return;
        }

        String isOffline = packet.params.get("isoffline");
        String date = packet.params.get("date");
        String type = packet.params.get("type");
        String parent = packet.params.get("parent");
        String author = packet.params.containsKey("author") ? packet.params.get("author") : "0";

        // The push must name this device. A missing deviceUID becomes "" and is compared with
        // IntrumBridge.getUniquePhoneIdentity like any other value.
        String push_deviceUID = packet.params.containsKey("deviceUID") ? packet.params.get("deviceUID") : "";
        if (!push_deviceUID.equalsIgnoreCase(IntrumBridge.getUniquePhoneIdentity(getApplicationContext()))) {
            Log.d(TAG, "deviceID from push notification does not match with ours deviceID. Dropping the message...");
            return;
        }

        // receivers is a list of ids separated by "|"; the value "0" skips the check, and an
        // absent list defaults to the user's own id, which passes. With "12|15|40" and user_id
        // "15", receiverState is set. With user_id "7", a direct message is dropped, but
        // conference_messages and external_messages_in go on regardless.
        String receivers = packet.params.containsKey("receivers") ? packet.params.get("receivers") : Constants.user_id;
        if (!receivers.equalsIgnoreCase("0")) {
            Log.d(TAG, "User id: " + Constants.user_id + "; receivers: " + receivers);
            String[] arrayOfReceivers = receivers.split("\\|");
            boolean receiverState = false;

            for (int i = 0; i < arrayOfReceivers.length; i++) {
                if (arrayOfReceivers[i].equalsIgnoreCase(Constants.user_id)) {
                    receiverState = true;
                    break;
                }
            }

            if (!(type.equalsIgnoreCase("conference_messages") || type.equalsIgnoreCase("external_messages_in"))) {
                Log.d(TAG, "Skipping this message because we are not in receivers list and type (" + type + ") is not conference");
                if (receiverState == false) {
                    return;
                }
            }
        }

        String messageText = (packet.params.containsKey("text")) ? packet.params.get("text") : "";
        try {
            // URL decoding also turns "+" into spaces. If an escape is malformed, the raw text is
            // kept.
            messageText = URLDecoder.decode(messageText, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Log.e(TAG, "Cant decode URL encoded text");
        }

        String additional = "";

        if (packet.params.containsKey("additional")) {
            additional = packet.params.get("additional");
            try {
                // Base64 flag 0 is DEFAULT. If decoding throws, the raw value is kept and is
                // parsed as JSON below as it is.
                byte[] data64 = Base64.decode(additional, 0);
                additional = new String(data64, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(TAG, "base64 parse failed: " + additional);
            }
            Log.d(TAG, "additional field founded: " + additional);
        } else {
            Log.d(TAG, "no additional field founded");
        }

        String conferencename = "";

        if (packet.params.containsKey("conferencename")) {
            conferencename = packet.params.get("conferencename");
            try {
                // Decoded the same way as additional, and a failed decode keeps the raw conference
                // name.
                byte[] data64 = Base64.decode(conferencename, 0);
                conferencename = new String(data64, StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(TAG, "base64 parse failed: " + conferencename);
            }
            Log.d(TAG, "conferencename field founded: " + conferencename);
        }
        else {
            Log.d(TAG, "no conferencename field founded");
        }

        JSONObject jAdditional = null;

        // An empty or unparsable additional leaves jAdditional null, so the author name, avatar,
        // conference name and task info all stay empty.
        if (!additional.isEmpty()) {
           try {
               jAdditional = new JSONObject(additional);
           }
           catch (Exception e) {
              Log.e(TAG, "Cant pasre JSON: "+ additional);
              e.printStackTrace();
           }
        }

        String jConferenceName = "";
        String authorFullName = "";
        String avatarUrl = "";
        try {
            if (jAdditional != null) {

                // A malformed conference object is ignored without logging, which leaves
                // jConferenceName empty for the fallback below.
                if (jAdditional.has("conference")) {
                    try {
                        JSONObject jConference = jAdditional.getJSONObject("conference");
                        jConferenceName = jConference.has("name") ? jConference.getString("name") : "";
                    }
                    catch (Exception e) {}
                }

                JSONObject jAuthor;
                if (jAdditional.has("author")) {
                    jAuthor = jAdditional.optJSONObject("author");
                }
                else {
                    jAuthor = jAdditional; //not standard format. Source is not from conference =)
                }

                // optJSONObject gives null when "author" is not an object: no name or avatar then.
                if (jAuthor != null && jAuthor.has("surname") && jAuthor.has("name")) {
                    // Surname and name are joined with a space and trimmed: surname "S" and an
                    // empty name give "S". get() accepts any JSON value type here.
                    authorFullName = (jAuthor.get("surname") + " " + jAuthor.get("name")).trim();
                }
                if (jAuthor != null && jAuthor.has("avatar_url")) {
                    avatarUrl = jAuthor.getString("avatar_url");
                }
            }
        }
        catch (JSONException e) {
            Log.e(TAG, "Cant parse JSON: "+ additional);
            e.printStackTrace();
        }

        // The name from the JSON conference object takes precedence, and the base64 conferencename
        // param is the fallback.
        if (jConferenceName.isEmpty() && !conferencename.isEmpty()) {
            jConferenceName = conferencename;
        }

        // Routing by legacy type. Of the external types only external_messages_in produces a
        // notice, intranet does nothing, and remind only updates Constants.lastIntrumNotices.
        if (type.equalsIgnoreCase("messages") && !author.equalsIgnoreCase("0")) {
            showMessageNotice(author, authorFullName, messageText, avatarUrl, isOffline);
        } else if (type.equalsIgnoreCase("conference_messages")) {
            showConferenceMessageNotice(parent, receivers, jConferenceName, date, author, authorFullName, messageText, avatarUrl, isOffline);
        } else if (type.equalsIgnoreCase("messages") && author.equalsIgnoreCase("0")) {
            showMessageNotice(author, authorFullName, messageText, avatarUrl, isOffline);
        } else if (type.equalsIgnoreCase("external_messages_in") || type.equalsIgnoreCase("external_messages_out")) {
            if (type.equalsIgnoreCase("external_messages_in")) {
                // The author id with every "-" removed becomes the client id, so author "-5" gives
                // clientId "5".
                showExternalMessageNotice(author.replace("-", ""), receivers, jConferenceName, date, author, authorFullName, messageText, avatarUrl, isOffline);
            }
        }
        else if (type.equalsIgnoreCase("task_messages") || type.equalsIgnoreCase("task_notice")) {

            String notice = "";
            JSONObject jTaskInfo = null;

            if (packet.params.containsKey("notice")) {
                notice = packet.params.get("notice");
            }

            try {
                notice = URLDecoder.decode(notice, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
                Log.e(TAG, "Cant decode URL encoded text: " + notice);
            }

            String taskTitle = "";
            String taskDescription = "";
            String taskStatus = "";

            if (jAdditional != null) {
                try {
                    if (jAdditional.has("task_info")) {
                        jTaskInfo = jAdditional.getJSONObject("task_info");

                        // A task without a description uses its title in its place.
                        taskTitle = jTaskInfo.has("title") ? jTaskInfo.getString("title") : "";
                        taskDescription = jTaskInfo.has("description") ? jTaskInfo.getString("description") : "";

                        if (jTaskInfo.has("status")) {
                            taskStatus = jTaskInfo.getString("status");
                        }
                        if (taskDescription.isEmpty()) {
                            taskDescription = taskTitle;
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Cant pasre JSON (task_info): "+ additional);
                    e.printStackTrace();
                }
            }

            // Once Constants.lastIntrumNotices is non-empty, it gains a newline on every call, but
            // the label is added only the first time. Starting from "", two task comments leave
            // label plus "\n", and a third leaves label plus "\n\n".
            if (type.equalsIgnoreCase("task_messages")) {
                // Uses the generic comment title, or the "wrote" wording when the author's name is
                // known. The text passed on is prefixed with it.
                String postfix = getResources().getString(R.string.title_task_comment);
                if (!authorFullName.isEmpty()) {
                    postfix = getResources().getString(R.string.postfix_wrote_task_comment);
                }
                if (!Constants.lastIntrumNotices.isEmpty()) {
                    Constants.lastIntrumNotices += "\n";
                }
                if (!Constants.lastIntrumNotices.contains(postfix)) {
                    Constants.lastIntrumNotices += postfix;
                }

                showTaskNotice(parent, "Задача " + parent, taskTitle, taskDescription, taskStatus, date, author, authorFullName, postfix + ": " + messageText, avatarUrl, isOffline);
            }
            else if (type.equalsIgnoreCase("task_notice")) {
                if (!Constants.lastIntrumNotices.isEmpty()) {
                    Constants.lastIntrumNotices += "\n";
                }

                // The first task change adds the singular title, and a later one swaps it for the
                // plural. For example, "" becomes the singular title, and on the next call the
                // singular title plus "\n" becomes the plural title plus "\n".
                if (Constants.lastIntrumNotices.contains(getResources().getString(R.string.title_task_change))) {
                    Constants.lastIntrumNotices = Constants.lastIntrumNotices.replace(getResources().getString(R.string.title_task_change), getResources().getString(R.string.title_task_changes));
                }
                else if (!Constants.lastIntrumNotices.contains(getResources().getString(R.string.title_task_changes))) {
                    Constants.lastIntrumNotices += getResources().getString(R.string.title_task_change);
                }

                // When a status change has a known author, the notice text is replaced by the
                // status label and the raw task_status value.
                if ((packet.params.containsKey("notify_type") && packet.params.get("notify_type").equalsIgnoreCase("newstatus"))&& !authorFullName.isEmpty()) {
                    String task_status_id = packet.params.get("task_status");

                    notice = getResources().getString(R.string.title_user_set_task_status_to) + ": " + task_status_id;
                }

                showTaskNotice(parent, "Задача " + parent, taskTitle, taskDescription, taskStatus, date, author, authorFullName, notice, avatarUrl, isOffline);
            }

        } else if (type.equalsIgnoreCase("intranet")) {
        }
        else if (type.equalsIgnoreCase("remind")) {
            if (!Constants.lastIntrumNotices.isEmpty()) {
                Constants.lastIntrumNotices += "\n";
            }
            // Uses the same singular-to-plural bookkeeping as task_notice, but for events. Remind
            // pushes show no notification of their own on this path.
            if (Constants.lastIntrumNotices.contains(getResources().getString(R.string.title_event_notice))) {
                Constants.lastIntrumNotices = Constants.lastIntrumNotices.replace(getResources().getString(R.string.title_event_notice), getResources().getString(R.string.title_events_notice));
            }
            else if (!Constants.lastIntrumNotices.contains(getResources().getString(R.string.title_events_notice))) {
                Constants.lastIntrumNotices += getResources().getString(R.string.title_event_notice);
            }
        }

        // Fold step. Without the queue, the summary appears only once the unread count reaches
        // foldMessagesAfterN. With the queue and an already folded state, it is refreshed
        // unconditionally. With the queue but unfolded, queueNotice's runnable makes the check
        // later.
        if (this.useQueue == false) {
            //Post single notice about unreaded messages here if isNeed
            showGroupedNoticeIfNeeded(false, false);
        }
        else if (this.useQueue && this.isFolded) {
            showGroupedNoticeIfNeeded(true, false);
        }
    }


    /**
     * Handles the JSON packet format. It reads the header, requires a matching deviceUID and a
     * data object, resolves the author's name and avatar, and dispatches on entity to intranet,
     * CRM reminder, reminder or read handling. It ends with the same fold step as the legacy path.
     * An exception in the header block leaves the later fields at their defaults.
     */
    public void onMessageReceivedEx(String fromPhoneNumber, String rawMessageBody) {
        Log.d(TAG, "onMessageReceivedEx. Message before parse: "+rawMessageBody);

        JSONObject jPacket = null;
        if (rawMessageBody != null && !rawMessageBody.isEmpty()) {
            try {
                jPacket = new JSONObject(rawMessageBody);
            } catch (Exception e) {
                Log.e(TAG, "Cant parse JSON: "+ rawMessageBody);
                e.printStackTrace();
            }
        }

        if (jPacket == null) {
            Log.d(TAG, "jPacket is null. Nothing to do");
            return;
        }

        String version;
        String deviceUID = "";

        String entityType = "unknown"; //event_crm_update; reminder;
        Long server_timestamp = 0L;

        JSONObject jData = null;
        JSONObject jAuthorInfo = null;


        try {
             if (jPacket.has("version")) {
                 version = jPacket.getString("version");
             }

             if (jPacket.has("entity")) {
                 entityType = jPacket.getString("entity");
             }

             if (jPacket.has("timestamp")) {
                 server_timestamp = jPacket.getLong("timestamp");
             }

             if (jPacket.has("deviceUID")) {
                 deviceUID = jPacket.getString("deviceUID");
             }
             else {
                deviceUID = "";
             }

             if (jPacket.has("data")) {
                jData = jPacket.getJSONObject("data");
             }

             // author_info may sit at the top level or inside data. When both exist, the top-level
             // one wins.
             if (jPacket.has("author_info")) {
                 jAuthorInfo = jPacket.getJSONObject("author_info");
             }

             //Check if there is possibly duplicated author_info;
             if (jAuthorInfo == null && jData != null && jData.has("author_info")) {
                 jAuthorInfo = jData.getJSONObject("author_info");
             }
        }
        catch (Exception e) {
            Log.e(TAG, "Packet parse error");
            e.printStackTrace();
        }

        // A missing deviceUID stays "" and is compared as it is. A packet for another device ends
        // here, before anything is shown or closed.
        if (!deviceUID.equalsIgnoreCase(IntrumBridge.getUniquePhoneIdentity(getApplicationContext()))) {
            Log.d(TAG, "[new packet type] deviceID from push notification does not match with ours deviceID. Dropping the message...");
            return;
        }

        if (jData == null) {
            return;
        }

        // isOffline stays null when absent. The show methods treat null like "false", so the
        // channel setting then applies.
        String isOffline = null;
        if (jData.has("isoffline")) {
            try {
                isOffline = jData.getString("isoffline");
            }
            catch (Exception e) {
                isOffline = null;
                Log.d(TAG, "Cant get isoffleint field from JSON body:" + e.getLocalizedMessage());
            }
        }

        String jAuthorAvatarUrl = "";
        String jAuthorSimpleName = "";
        if (jAuthorInfo != null) {
            try {
                if (jAuthorInfo.has("surname") && jAuthorInfo.has("name")) {
                    jAuthorSimpleName = (jAuthorInfo.get("surname") + " " + jAuthorInfo.get("name")).trim();
                }

                if (jAuthorInfo.has("avatar_url")) {
                    jAuthorAvatarUrl = jAuthorInfo.getString("avatar_url");
                }

            } catch (JSONException e) {
                Log.e(TAG, "Cant pasre JSON jAuthorInfo: "+ e.getMessage());
                e.printStackTrace();
            }
        }

        Log.d(TAG, "push type: "+ entityType);
        switch (entityType) {
            case "intranet":
                String intranetType = "unknown";
                String intranetEntityType = "unknown";
                String intranetHead = "";
                String intranetBody = "";
                String intranetEntityLocation = "";
                String intranetParentId = "";
                String intranetQueue = "";
                String intranetAuthorId = "0";
                String intranetNoticeUUID = "";

                // Any exception, including a malformed escape during URL decoding, ends this block
                // early. Fields not yet read keep their defaults, and the switch still runs; a
                // type left at "unknown" matches no case.
                try {
                    if (jData.has("type")) {
                        intranetType = jData.getString("type");
                    }
                    else {
                        intranetType = "";
                    }

                    JSONObject jIntranetData;
                    if (jData.has("jsondata")) {
                        jIntranetData = jData.getJSONObject("jsondata"); //additional json-formatted data
                    }
                    else {
                        jIntranetData = null;
                    }

                    if (jData.has("parent")) {
                        intranetEntityType = jData.getString("parent");
                    }


                    intranetHead = (jIntranetData != null && jIntranetData.has("head")) ? jIntranetData.getString("head") : "";
                    intranetHead = URLDecoder.decode(intranetHead, StandardCharsets.UTF_8.name());

                    intranetBody = (jIntranetData != null && jIntranetData.has("body")) ? jIntranetData.getString("body") : "";
                    intranetBody = URLDecoder.decode(intranetBody, StandardCharsets.UTF_8.name());

                    intranetEntityLocation = (jIntranetData != null && jIntranetData.has("location")) ? jIntranetData.getString("location") : "";
                    intranetParentId = jData.has("parent_id") ? jData.getString("parent_id") : "";

                    intranetQueue = jData.has("queue") ? jData.getString("queue") : "";

                    // Author id precedence is jsondata.author_id, then data.author, then
                    // data.author_id, with "0" as the default.
                    if (jData.has("author")) {
                        intranetAuthorId = jData.getString("author");
                    }
                    else if (jData.has("author_id")) {
                        intranetAuthorId = jData.getString("author_id");
                    }
                    else {
                        intranetAuthorId = "0";
                    }

                    if (jIntranetData != null && jIntranetData.has("author_id")) {
                        intranetAuthorId = jIntranetData.getString("author_id");
                    }

                    intranetNoticeUUID =  (jIntranetData != null && jIntranetData.has("notice_uuid")) ? jIntranetData.getString("notice_uuid") : "";

                } catch (Exception e) {
                    Log.e(TAG, "remind pack parse error: "+e.getMessage());
                    e.printStackTrace();
                }

                Log.d(TAG, "push subtype: " + intranetType);
                switch (intranetType) {
                    // A read-edit event only closes the matching notification, using data.parent
                    // and parent_id exactly as they arrived.
                    case "intranet_read_edit_art":
                        //Closers
                        Log.d("TAG", "closeNotificationStatic: entityType = "+intranetEntityType+"; entityId = "+intranetParentId+"; entitySubId = 0");
                        IntrumBridge.closeNotificationStatic(getApplicationContext(), intranetEntityType, intranetParentId, "0");
                        break;
                    case "intranet_publ_idea":
                    case "intranet_unpubl_idea":
                    case "intranet_unpubl_employeewallpost": //wall
                    case "intranet_unpubl_art": //article
                    case "intranet_unpubl_mailing": //mailing
                    case "intranet_newcomment":
                    case "intranet_edit_new":
                    case "intranet_unpubl_new":
                    case "intranet_edit_art":
                    case "intranet_publ_new":
                    case "intranet_publ_article":
                    case "intranet_publ_mailing":
                    case "intranet_publ_employeewallpost":
                    case "intranet_publ_art":

                        //Build entity type
                        //Then: extract parent_id from end
                        if (!intranetEntityLocation.isEmpty()) {
                            // location is split on "-". The last piece fills an empty parent id,
                            // and the first piece, lowercased, picks the entity type.
                            // "#Article-55" gives parent "55" and type "article". Without a "-" or
                            // a known marker, the type keeps the value of data.parent.
                            String[] locationSplit = intranetEntityLocation.split("-");
                            if (locationSplit.length >= 2) {

                                if (intranetParentId.isEmpty()) {
                                    intranetParentId = locationSplit[locationSplit.length - 1]; //last element
                                }
                                String part_zero = locationSplit[0].toLowerCase();

                                Log.d(TAG, "part_zero: "+part_zero);

                                if (part_zero.contains("#feedidea")) {
                                    intranetEntityType = "feed";
                                }
                                else if (part_zero.toLowerCase().contains("#article")) {
                                    intranetEntityType = "article";
                                }
                                else if (part_zero.toLowerCase().contains("#feedmailing")) {
                                    intranetEntityType = "mailing";
                                }
                                else if (part_zero.toLowerCase().contains("#employeewallpost")) {
                                    intranetEntityType = "wall";
                                }
                            }
                        }

                        // The author id and notice uuid travel as extras, which showIntranetNotice
                        // merges into the in-app notice map.
                        ArrayMap<String, Object> intranetAdditionalData = new ArrayMap<>();
                        intranetAdditionalData.put("author", intranetAuthorId);
                        intranetAdditionalData.put("uuid", intranetNoticeUUID);

                        showIntranetNotice(intranetEntityType, intranetParentId, jAuthorSimpleName, intranetHead, intranetBody, jAuthorAvatarUrl, isOffline, intranetAdditionalData);
                        break;
                }
            // Ends the intranet case. Subtypes not listed above do nothing.
            break;

            // CRM reminders pass an empty queue and no extras. The show call sits inside the try,
            // so an exception it throws, such as from a non-numeric parent_id, is logged as a
            // parse error.
            case "crmreminder": //Custom CRM notification
                String crmReminderType = "unknown";
                String crmReminderEntityId = "";
                String crmReminderHead = "";
                String crmReminderBody = "";
                try {
                    if (jData.has("type")) {
                        crmReminderType = jData.getString("type");
                    }
                    else {
                        crmReminderType = "";
                    }
                    if (jData.has("parent_id")) {
                        crmReminderEntityId = jData.getString("parent_id");
                    }

                    if (jData != null && jData.has("head")) {
                        crmReminderHead = jData.getString("head");
                    }
                    crmReminderHead = URLDecoder.decode(crmReminderHead, StandardCharsets.UTF_8.name());


                    if (jData != null && jData.has("body")) {
                        crmReminderBody = jData.getString("body");
                    }
                    crmReminderBody = URLDecoder.decode(crmReminderBody, StandardCharsets.UTF_8.name());

                    showCRMRemindNotice(crmReminderType, crmReminderEntityId, "", jAuthorSimpleName, crmReminderHead, crmReminderBody, jAuthorAvatarUrl, isOffline, null);

                } catch (Exception e) {
                    Log.e(TAG, "remind pack parse error: "+e.getMessage());
                    e.printStackTrace();
                }

                Log.d(TAG, "crmreminder push subtype: " + crmReminderType);
                break;

            case "reminder":
                String remindSubType = "unknown";
                String remindEventId = "";
                String remindEventQueue = "";
                String remindHead = "";
                String remindBody = "";
                String remindAuthorId = "0";
                String remindNoticeUUID = "";

                try {
                    if (jData.has("type")) {
                        remindSubType = jData.getString("type");
                    }
                    else {
                        remindSubType = "";
                    }

                    if (jData.has("head")) {
                        remindHead = jData.getString("head");
                    }
                    remindHead = URLDecoder.decode(remindHead, StandardCharsets.UTF_8.name());


                    if (jData.has("body")) {
                        remindBody = jData.getString("body");
                    }
                    remindBody = URLDecoder.decode(remindBody, StandardCharsets.UTF_8.name());

                    if (jData.has("parent_id")) {
                        remindEventId = jData.getString("parent_id");
                    }

                    if (jData.has("queue")) {
                        remindEventQueue = jData.getString("queue");
                    }

                    if (jData.has("author")) {
                        remindAuthorId = jData.getString("author");
                    }
                    else if (jData.has("author_id")) {
                        remindAuthorId = jData.getString("author_id");
                    }
                    else {
                        remindAuthorId = "0";
                    }

                    remindNoticeUUID = jData.has("notice_uuid") ? jData.getString("notice_uuid") : "";

                } catch (Exception e) {
                    Log.e(TAG, "remind pack parse error: "+e.getMessage());
                    e.printStackTrace();
                }

                Log.d(TAG, "push subtype: " + remindSubType);
                // Only these reminder subtypes are shown. Other subtypes, and a missing type, are
                // ignored.
                switch (remindSubType) {
                    case "run":
                    case "event_removed":
                    case "removefrom_event":
                    case "addto_event":
                    case "change_event":
                    case "create_event":
                    case "changeusers_event":

                        ArrayMap<String, Object> reminderAdditionalData = new ArrayMap<>();
                        reminderAdditionalData.put("author", remindAuthorId);
                        reminderAdditionalData.put("uuid", remindNoticeUUID);

                        showRemindNotice(remindEventId, remindEventQueue, jAuthorSimpleName, remindHead, remindBody, jAuthorAvatarUrl, isOffline, reminderAdditionalData);
                        break;

                }

                break;
            case "read":
                //Closers
                //Закрываем уведомление, если событие пришло с другого устройства.
                String readEntityType = "";
                String entityId = "";
                String entityParentId = "";
                try {
                    readEntityType = jData.has("entityType") ? jData.getString("entityType") : "";
                    entityId = jData.has("entityId") ? jData.getString("entityId") : "";
                    entityParentId = jData.has("entitySubId") ? jData.getString("entitySubId") : "";
                }
                catch (Exception e) {
                    Log.e(TAG, "'read pack' parse error: "+e.getMessage());
                    e.printStackTrace();
                    break;
                }

                // Empty ids become "0" before closing, so entityType "task" with entityId "42" and
                // no entitySubId closes task/42/0.
                IntrumBridge.closeNotificationStatic(getApplicationContext(),
                                                     readEntityType,
                                                     entityId.isEmpty() ? "0" : entityId,
                                                     entityParentId.isEmpty() ? "0" : entityParentId);

                //If groupe notice is present - check it for false alarms
                if (this.useQueue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // getActiveNotifications needs API 23, hence the version check. If the notice
                    // with ID 123378212 is still active, showGroupedNoticeIfNeeded runs with
                    // forceShow and no sound, and it closes the notice if no unread entries
                    // remain.
                    StatusBarNotification[] notices = Constants.notifManager.getActiveNotifications();
                    for (StatusBarNotification item : notices) {
                        if (item.getId() == 123378212) {
                            showGroupedNoticeIfNeeded(true, true); //May be false alarm
                        }
                    }
                }
                break;
        }

        // The second argument is true for read packets, so a summary refresh after a read stays
        // silent.
        if (this.useQueue == false) {
            //Post single notice about unreaded messages here if isNeed
            showGroupedNoticeIfNeeded(false, entityType.equals("read"));
        }
        else if (this.useQueue && this.isFolded) {
            showGroupedNoticeIfNeeded(true, entityType.equals("read"));
        }
    }

    /**
     * Called if the FCM registration token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the FCM registration
     * token is initially generated so this is where you would retrieve the token.
     */

    @Override
    public void onNewToken(String deviceToken) {
        // The old token is read before the new one is saved, so the comparison below sees the
        // previous value, and a first token differs from the stored default.
        Log.d(TAG, "onNewToken()");
        super.onNewToken(deviceToken);

        String oldtoken = getSavedToken(this);
        Log.d(TAG, "Old token loaded");

        Log.d(TAG, "Token refreshed");

        getSharedPreferences("_", MODE_PRIVATE).edit().putString("firebase", deviceToken).apply();

        // The server is told only when the token changed and a network is reported. Otherwise the
        // token is only stored locally, and nothing here schedules a retry.
        if (!oldtoken.equalsIgnoreCase(deviceToken) && IntrumBridge.staticIsNetworkAvailable(this)) {
            IntrumFirebaseListenerService context = this;

            // The POST runs on a new thread because it is network I/O. Its response is only
            // logged, and exceptions are printed and go no further.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        String deviceName = Devices.getDeviceName();

                        // The body is assembled by string concatenation, with the token, old token
                        // and device name inserted as they are.
                        String data = "{token: \""+deviceToken+"\", oldtoken: \""+oldtoken+"\", os: \"android\", device: \""+deviceName+"\"}";

                        RequestOptions rOptions = new RequestOptions();
                        rOptions.use_if_online = false;

                        try {
                            String pushSubscribeResponse = IntrumBridge.staticNativePostRequest(context, "/m/push/refresh/", data, rOptions);
                            Log.d(TAG, "pushSubscribeResponse: "+pushSubscribeResponse);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * A channel counts as enabled unless its preference holds something other than "true", and a
     * missing key reads as "true". For example, "messages-group" stored as "false" suppresses
     * conference and external notices for pushes not marked offline.
     */
    public boolean checkChannelSettingPassed(String channelId) {
        if (sharedPref == null) {
            sharedPref = this.getSharedPreferences(this.getString(R.string.preferences_filename), Context.MODE_PRIVATE);
        }
        if (sharedPref == null) {
            return true;
        }
        String channelNoticeEnabled = sharedPref.getString(channelId, "true");
        return channelNoticeEnabled.equals("true");
    }


    /**
     * Asks Constants.intrum whether the app is visible. A missing instance or an exception counts
     * as not visible, so a system notification is posted.
     */
    public boolean isApplicationVisible() {
        boolean foreground = false;
        if (Constants.intrum != null) {
            try {
                foreground = Constants.intrum.isApplicationVisible();
            } catch (Exception e) {
                Log.d(TAG, "isApplicationVisible(): " + e.getLocalizedMessage());
            }
        }
        Log.d(TAG, "isApplicationVisible(): "+foreground);
        return foreground;
    }

    /**
     * Appends the message to the conference's unread history and, unless folded, builds a
     * MessagingStyle notification from the newest entries. The channel setting is checked only
     * when isOffline is null or "false". A visible app gets neither a notice nor a history entry,
     * because that return comes before the append.
     */
    public void showConferenceMessageNotice(String conferenceId, String receivers, String conferenceName, String timeSent, String authorId, String authorName, String messageText, String avatarURL, String isOffline) {
        Log.d(TAG, "showConferenceMessageNotice");
        if (isOffline == null || isOffline.equals("false")) {
            if (!checkChannelSettingPassed("messages-group")) {
                return;
            }
        }

        if (isApplicationVisible()) {
            return;
        }

        long pushTimestamp = (new Date()).getTime();

        Log.d(TAG, conferenceName);
        Log.d(TAG, messageText);

        // Conference IDs add 60000, so conference "42" gives 60042, and showGroupedNoticeIfNeeded
        // rebuilds the same ID to cancel it. conferenceId must be a decimal int, or parseInt
        // throws.
        int notificationID = Integer.parseInt(conferenceId) + 60000;

        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        intent.putExtra("action", "openConference");
        intent.putExtra("conferenceId", conferenceId);
        intent.putExtra("groupId", receivers);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification ID is also the request code, so each conference gets its own
        // PendingIntent, and its extras are refreshed on each post.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);

        String titleAuthorName = authorName;
        Bitmap largeImage;
        // Author "0" is shown under the robot name with the app icon. Any other author gets the
        // avatar, or the launcher icon when the avatar cannot be loaded.
        if (authorId.equals("0")) {
            titleAuthorName = getResources().getString(R.string.robot_name);
            largeImage = Constants.drawableToBitmap(getPackageManager().getApplicationIcon(getApplicationInfo()));

        } else {
            largeImage = tryGetImageByURL(avatarURL);
        }

        // The collapsed text is the name followed by the "wrote" wording when a name exists,
        // otherwise the generic new-message title.
        String postfix = getResources().getString(R.string.title_new_msg);
        if (!titleAuthorName.isEmpty()) {
            postfix = titleAuthorName + " " + getResources().getString(R.string.postfix_wrote_msg_for_you);
        }

        if (!Constants.unreadedConferenceMessages.containsKey(conferenceId)) {
            Constants.unreadedConferenceMessages.put(conferenceId, new ArrayList<>());
        }

        ArrayList<String[]> conferenceMessages = Constants.unreadedConferenceMessages.get(conferenceId);

        if (messageText != null) {
            // Newlines are flattened so that each history entry stays on one line in the style.
            messageText = messageText.replaceAll("\n", " ");
        }

        // Each entry is {timeSent, author, text}, and timeSent must later parse as a long.
        conferenceMessages.add(new String[]{timeSent, titleAuthorName, messageText});
        Constants.unreadedConferenceMessages.put(conferenceId, conferenceMessages);

        // When folded through the queue, only the history is kept, and the summary notice reports
        // it.
        if (this.useQueue == true && this.isFolded == true) {
            return;
        }

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Вы");

        style.setConversationTitle(conferenceName);
        int i, style_arg_i = 0;
        // The loop shows at most the last 16 stored messages, the newest ones. timeSent must
        // parse as a long, or this throws.
        for (i = Math.max(0, conferenceMessages.size() - 16); i < conferenceMessages.size() && style_arg_i <= 15; i++, style_arg_i++) {
            String[] currentConferenceMessage = conferenceMessages.get(i);
            String txt = currentConferenceMessage[2];
            long ts = Long.parseLong(currentConferenceMessage[0]);
            String autName = currentConferenceMessage[1];
            style.addMessage(txt, ts, autName);
        }

        // This check comes after the history append, so a conference read later than now leaves
        // the entry stored but posts nothing. The stored time is compared with the device's
        // current time in milliseconds.
        if (Constants.readedEntitiesTimestamps.containsKey("conference")) {
            HashMap<String, Long> conferenceTimestamp = Constants.readedEntitiesTimestamps.get("conference");
            if (conferenceTimestamp != null) {
                if (conferenceTimestamp.containsKey(conferenceId) && conferenceTimestamp.get(conferenceId) > pushTimestamp) {
                    //Skip this notification due timestamp
                    Log.w(TAG, "Skip notification due timestamp");
                    return;
                }
            }
        }

        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES_GROUP)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(postfix)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setContentIntent(pIntent)
                .setStyle(style)
                .setGroup(GROUP_KEY_CONFERENCE_MESSAGES)
                .build();

        // FLAG_AUTO_CANCEL dismisses the notice when it is tapped.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        // Without the queue, the notice is posted at once and signalled. With it, queueNotice
        // posts the notice after its 1100 ms debounce.
        if (this.useQueue == false) {
            Constants.notifManager.notify("intrum_new_events", notificationID, notif);
            notifySignaling();
        }
        else {
            //Posting via queue
            this.queueNotice(new QueuedNotice("intrum_new_events", notificationID, notif));
        }
    }

    /**
     * Follows the same flow as the conference notice, but keyed by an external id and stored in
     * Constants.unreadedExternalMessages. The summary counts in showGroupedNoticeIfNeeded and
     * closeGroupedNoticeIfNeeded do not include that map.
     */
    public void showExternalMessageNotice(String clientId, String receivers, String conferenceName, String timeSent, String authorId, String authorName, String messageText, String avatarURL, String isOffline) {
        Log.d(TAG, "showConferenceMessageNotice");
        if (isOffline == null || isOffline.equals("false")) {
            if (!checkChannelSettingPassed("messages-group")) {
                return;
            }
        }
        if (isApplicationVisible()) {
            return;
        }

        long pushTimestamp = (new Date()).getTime();


        Log.d(TAG, conferenceName);
        Log.d(TAG, messageText);

        // The key is the numeric sum of client and receivers: clientId "5" and receivers "20" give
        // 25 and notification ID 160025. receivers must be a single integer here, not a "|" list.
        int externalId = Integer.parseInt(clientId) + Integer.parseInt(receivers);
        int notificationID = 160000 + externalId;

        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        intent.putExtra("action", "openExternal");

        intent.putExtra("clientId", clientId);
        intent.putExtra("groupId", receivers);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);

        String titleAuthorName = authorName;
        Bitmap largeImage;

        if (authorId.equals("0")) {
            titleAuthorName = getResources().getString(R.string.robot_name);
            largeImage = Constants.drawableToBitmap(getPackageManager().getApplicationIcon(getApplicationInfo()));
        } else {
            largeImage = tryGetImageByURL(avatarURL);
        }

        // An empty name falls back to the external-contact label, so the postfix below names a
        // sender.
        if (titleAuthorName.isEmpty()) {
            titleAuthorName = getResources().getString(R.string.external_contact);
        }


        String postfix = getResources().getString(R.string.title_new_msg);
        if (!titleAuthorName.isEmpty()) {
            postfix = titleAuthorName + " " + getResources().getString(R.string.postfix_wrote_msg_for_you);
        }

        if (!Constants.unreadedExternalMessages.containsKey(String.valueOf(externalId))) {
            Constants.unreadedExternalMessages.put(String.valueOf(externalId), new ArrayList<>());
        }

        ArrayList<String[]> externalMessages = Constants.unreadedExternalMessages.get(String.valueOf(externalId));

        if (messageText != null) {
            messageText = messageText.replaceAll("\n", " ");
        }

        externalMessages.add(new String[]{timeSent, titleAuthorName, messageText});
        Constants.unreadedExternalMessages.put(String.valueOf(externalId), externalMessages);

        if (this.useQueue == true && this.isFolded == true) {
            return;
        }

        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle("Вы");

        style.setConversationTitle(conferenceName);
        int i, style_arg_i = 0;
        // Shows the first 16 stored entries, which are the oldest, because the loop starts at
        // index 0.
        for (i = 0; i < externalMessages.size() && style_arg_i <= 15; i++, style_arg_i++) {
            String[] currentConferenceMessage = externalMessages.get(i);
            String txt = currentConferenceMessage[2];
            long ts = Long.parseLong(currentConferenceMessage[0]);
            String autName = currentConferenceMessage[1];
            style.addMessage(txt, ts, autName);
        }

        if (Constants.readedEntitiesTimestamps.containsKey("conference")) {
            HashMap<String, Long> conferenceTimestamp = Constants.readedEntitiesTimestamps.get("conference");
            if (conferenceTimestamp != null) {
                // Read times are looked up under the "conference" type, keyed by clientId.
                if (conferenceTimestamp.containsKey(clientId) && conferenceTimestamp.get(clientId) > pushTimestamp) {
                    //Skip this notification due timestamp
                    Log.w(TAG, "Skip notification due timestamp");
                    return;
                }
            }
        }

        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES_GROUP)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(postfix)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setContentIntent(pIntent)
                .setStyle(style)
                .setGroup(GROUP_KEY_EXTERNAL_MESSAGES)
                .build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        if (this.useQueue) {
            //Posting via queue
            this.queueNotice(new QueuedNotice("intrum_new_events", notificationID, notif));
        }
        else {
            Constants.notifManager.notify("intrum_new_events", notificationID, notif);
            notifySignaling();
        }
    }


    //Method for dialogs
    public void showMessageNotice(String senderId, String authorName, String messageText, String avatarURL, String isOffline) {

        // Direct messages check the "messages-private" channel and robot messages (sender "0")
        // check "messages-robot", both only when the push is not marked offline.
        if (isOffline == null || isOffline.equals("false")) {
            if (!senderId.equals("0")) {
                if (!checkChannelSettingPassed("messages-private")) {
                    return;
                }
            } else {
                if (!checkChannelSettingPassed("messages-robot")) {
                    return;
                }
            }
        }
        if (isApplicationVisible()) {
            return; //Prevent inApp notice
        }

        long pushTimestamp = (new Date()).getTime();

        // Dialog IDs add 10000, so sender "7" gives 10007.
        int notificationID = Integer.parseInt(senderId) + 10000;

        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        intent.putExtra("action", "openDialog");
        intent.putExtra("dialogUserId", senderId);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);

        String titleAuthorName = authorName;
        Bitmap largeImage;

        if (senderId.equals("0")) { //Robot
            titleAuthorName = getResources().getString(R.string.robot_name);
            largeImage = Constants.drawableToBitmap(getPackageManager().getApplicationIcon(getApplicationInfo()));
        } else {
            largeImage = tryGetImageByURL(avatarURL);
        }
        String postfix = getResources().getString(R.string.title_new_msg);
        if (!titleAuthorName.isEmpty()) {
            postfix = titleAuthorName + " " + getResources().getString(R.string.postfix_wrote_msg_for_you);
        }

        if (!Constants.unreadedMessages.containsKey(senderId)) {
            Constants.unreadedMessages.put(senderId, 0);
        }

        if (!Constants.unreadedMessagesContent.containsKey(senderId)) {
            Constants.unreadedMessagesContent.put(senderId, new ArrayList<>());
        }

        // The count and the text list grow together. The count drives setNumber and the summary: a
        // third message gives number 3 and the summary "и ещё 2".
        int newMessagesCount = Constants.unreadedMessages.get(senderId) + 1;
        Constants.unreadedMessages.put(senderId, newMessagesCount);
        Constants.unreadedMessagesContent.get(senderId).add(messageText);

        StringBuilder bigTextString = new StringBuilder();

        ArrayList<String> currentSenderMessages = Constants.unreadedMessagesContent.get(senderId);
        // Lists every stored text for this sender, oldest first, one per line, with the trailing
        // newline trimmed.
        for (String s : currentSenderMessages) {
            bigTextString.append(s);
            bigTextString.append("\n");
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(titleAuthorName).bigText(bigTextString.toString().trim());

        if (newMessagesCount - 1 > 0) { //без учета текущего
            bigTextStyle.setSummaryText("и ещё " + (newMessagesCount - 1));
        }

        // The counters were raised before this check, so a skipped notice still counts as unread.
        if (Constants.readedEntitiesTimestamps.containsKey("message")) {
            HashMap<String, Long> messageTimestamp = Constants.readedEntitiesTimestamps.get("message");
            if (messageTimestamp != null) {
                if (messageTimestamp.containsKey(senderId) && messageTimestamp.get(senderId) > pushTimestamp) {
                    //Skip this notification due timestamp
                    Log.w(TAG, "Skip notification due timestamp");
                    return;
                }
            }
        }

        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(postfix)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setNumber(newMessagesCount)
                .setContentIntent(pIntent)
                .setStyle(bigTextStyle)
                .setGroup(GROUP_KEY_MESSAGES)
                .build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        if (this.useQueue == false) {
            Constants.notifManager.notify("intrum_new_events", notificationID, notif);
            notifySignaling();
        }
        else {
            this.queueNotice(new QueuedNotice("intrum_new_events", notificationID, notif));
        }
    }

    //ArrayMap[author]
    public void showIntranetNotice(String type, String entityId, String authorName, String head, String body, String avatarURL, String isOffline, ArrayMap<String, Object> additionalData) {
        // Builds a notice for a feed, mailing, article or wall entry, and hands it to the in-app
        // bridge when the app is visible. Unread counters rise only while the app is in the
        // background, and before the channel check, so a disabled channel still counts the item.
        Log.d(TAG, String.format("showIntranetNotice(%s, %s, %s, %s, %s, %s, %s);", type, entityId, authorName, head, body, avatarURL, isOffline));
        boolean isInForeground = isApplicationVisible();
        String action = null;
        int newObjectCount = 0;

        String largeIconURL = avatarURL;
        if (avatarURL != null && avatarURL.length() == 0) {
            largeIconURL = null; //empty URL is treated as no URL
        }

        // Intranet IDs add 120000, so entity "9" gives 120009. entityId must be a decimal int.
        int notificationID = Integer.parseInt(entityId) + 120000;

        // Any other type leaves action null and the count at 0, so the intent has no action and no
        // summary line is set.
        switch (type) {
            case "feed":
                if (!isInForeground) {
                    if (!Constants.unreadedIntranetFeeds.containsKey(entityId)) {
                        Constants.unreadedIntranetFeeds.put(entityId, 0);
                    }
                    newObjectCount = Constants.unreadedIntranetFeeds.get(entityId) + 1;
                    Constants.unreadedIntranetFeeds.put(entityId, newObjectCount);
                }
                action = "openFeed";
                break;
            case "mailing":
                if (!isInForeground) {
                    if (!Constants.unreadedIntranetMails.containsKey(entityId)) {
                        Constants.unreadedIntranetMails.put(entityId, 0);
                    }
                    newObjectCount = Constants.unreadedIntranetMails.get(entityId) + 1;
                    Constants.unreadedIntranetMails.put(entityId, newObjectCount);
                }
                action = "openMailing";
                break;
            case "article":
                if (!isInForeground) {
                    if (!Constants.unreadedIntranetArticles.containsKey(entityId)) {
                        Constants.unreadedIntranetArticles.put(entityId, 0);
                    }
                    newObjectCount = Constants.unreadedIntranetArticles.get(entityId) + 1;
                    Constants.unreadedIntranetArticles.put(entityId, newObjectCount);
                }
                action = "openArticle";
                break;
            case "wall":
                if (!isInForeground) {
                    if (!Constants.unreadedIntranetWalls.containsKey(entityId)) {
                        Constants.unreadedIntranetWalls.put(entityId, 0);
                    }
                    newObjectCount = Constants.unreadedIntranetWalls.get(entityId) + 1;
                    Constants.unreadedIntranetWalls.put(entityId, newObjectCount);
                }
                action = "openWall";
                break;
        }

        if (isOffline == null || isOffline.equals("false")) {
            if (!checkChannelSettingPassed("notices-reminder")) {
                return;
            }
        }

        // Visibility is checked again here. In the app, the notice goes to Constants.bridge as a
        // map, and nothing is shown when the bridge is null.
        if (isApplicationVisible()) {
            if (Constants.bridge != null) {
                ArrayMap<String, Object> additionalDataMap = new ArrayMap<>();
                additionalDataMap.put("title", head);
                additionalDataMap.put("content", body);
                additionalDataMap.put("largeIconUrl", largeIconURL);
                additionalDataMap.put("type", "intranet");
                additionalDataMap.put("action", action);
                additionalDataMap.put("groupingTag", type);
                additionalDataMap.put("parentId", entityId);

                // Caller extras are copied last, so they overwrite keys of the same name. From
                // onMessageReceivedEx they add author and uuid.
                if (additionalData != null) {
                    for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
                        additionalDataMap.put(entry.getKey(), entry.getValue());
                    }
                }

                Constants.bridge.injectInappNotice(additionalDataMap);
            }
            return;
        }

        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        intent.putExtra("entityId", entityId);
        if (action != null) {
            intent.putExtra("action", action);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);
        // An empty URL was mapped to null above, so that case falls straight back to the launcher
        // icon.
        Bitmap largeImage = tryGetImageByURL(largeIconURL);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(head).bigText(body);

        if (newObjectCount - 1 > 0) {
            bigTextStyle.setSummaryText("и ещё " + (newObjectCount - 1));
        }

        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES)
                .setContentTitle(head)
                .setContentText(body)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setNumber(newObjectCount)
                .setContentIntent(pIntent)
                .setStyle(bigTextStyle)
                .setGroup(GROUP_KEY_REMIND)
                .build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            catch(Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        Log.d(TAG, "notifManager.notify: intrum_new_events; noticeId = "+notificationID+"; notification = "+notif);
        // Intranet notices bypass the queue and the folded state, and they always call
        // notifySignaling.
        Constants.notifManager.notify("intrum_new_events", notificationID, notif);
        notifySignaling();
    }

    //crmreminder
    public void showCRMRemindNotice(String type, String entityId, String queue, String authorName, String head, String body, String avatarURL, String isOffline, ArrayMap<String, Object> additionalData) {

        // Picks the ID prefix by CRM type: "customer" with entity "8" gives 160008, and unlisted
        // types use 100000. entityId must be a decimal int.
        int prefixNotificationID;
        switch (type) {
            case "deal":
            case "sale":
            case "salecharge":
                prefixNotificationID = 130000;
                break;
            case "customer":
                prefixNotificationID = 160000;
                break;
            case "stock":
                prefixNotificationID = 190000;
                break;
            case "requestcharge":
            case "request":
                prefixNotificationID = 110000;
                break;
            default:
                prefixNotificationID = 100000;
                break;
        }

        int notificationID = prefixNotificationID + Integer.parseInt(entityId);


        if (isOffline == null || isOffline.equals("false")) {
            if (!checkChannelSettingPassed("notices-reminder")) {
                return;
            }
        }

        long pushTimestamp = (new Date()).getTime();

        if (isApplicationVisible()) {
            if (Constants.bridge != null) {
                ArrayMap<String, Object> additionalDataMap = new ArrayMap<>();
                additionalDataMap.put("title", head);
                additionalDataMap.put("content", body);
                additionalDataMap.put("largeIconUrl", avatarURL);
                additionalDataMap.put("type", "intranet");

                boolean isQueue = queue.equalsIgnoreCase("true");
                if (queue.equalsIgnoreCase("false")) {
                    isQueue = false;
                }

                // The in-app action is a router-call string that embeds the entity id. Types
                // without a case get no action key.
                String action = null;
                switch (type) {
                    case "deal":
                    case "sale":
                    case "salecharge":
                        action = "mainView.router.load({url : CRM.Deals.getLink(" + entityId + ")})";
                        break;
                    case "customer":
                        action = "mainView.router.load({url : CRM.Customers.getLink(" + entityId + ")})";
                        break;
                    case "stock":
                        action = "mainView.router.load({url : CRM.stocks.getLink(" + entityId + ")})";
                        break;
                    case "requestcharge":
                    case "request":
                        action = "mainView.router.load({url : CRM.Activities.getLink(" + entityId + ")})";
                        break;
                    default:
                        break;
                }

                if (action != null) {
                    additionalDataMap.put("action", action);
                }
                additionalDataMap.put("groupingTag", "remind");
                additionalDataMap.put("parentId", entityId);

                if (additionalData != null) {
                    for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
                        additionalDataMap.put(entry.getKey(), entry.getValue());
                    }
                }

                Constants.bridge.injectInappNotice(additionalDataMap);
            }
            return;
        }

        // The counter rises only after the visibility check, so in-app notices do not count here.
        if (!Constants.unreadedReminders.containsKey(entityId)) {
            Constants.unreadedReminders.put(entityId, 0);
        }
        int newObjectCount = Constants.unreadedReminders.get(entityId) + 1;
        Constants.unreadedReminders.put(entityId, newObjectCount);

        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        // Types not listed here leave the intent without an action extra. The entity id and queue
        // are attached in every case.
        switch (type) {
            case "sale":
            case "salecharge":
                intent.putExtra("action", "openSaleCRM");
                break;
            case "customer":
                intent.putExtra("action", "openCustomerCRM");
                break;
            case "stock":
                intent.putExtra("action", "openStockCRM");
                break;
            case "requestcharge":
            case "request":
                intent.putExtra("action", "openRequestCRM");
                break;
        }

        intent.putExtra("entityId", entityId);
        intent.putExtra("queue", queue);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);
        Bitmap largeImage = tryGetImageByURL(avatarURL);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(head).bigText(body);

        if (newObjectCount - 1 > 0) {
            bigTextStyle.setSummaryText("и ещё " + (newObjectCount - 1));
        }

        // Shares the "remind" read-time table with showRemindNotice, keyed by entity id.
        if (Constants.readedEntitiesTimestamps.containsKey("remind")) {
            HashMap<String, Long> reminderTimestamp = Constants.readedEntitiesTimestamps.get("remind");
            if (reminderTimestamp != null) {
                if (reminderTimestamp.containsKey(entityId) && reminderTimestamp.get(entityId) > pushTimestamp) {
                    //Skip this notification due timestamp
                    Log.w(TAG, "Skip notification due timestamp");
                    return;
                }
            }
        }

        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES)
                .setContentTitle(head)
                .setContentText(body)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setNumber(newObjectCount)
                .setContentIntent(pIntent)
                .setStyle(bigTextStyle)
                .setGroup(GROUP_KEY_REMIND)
                .build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        Constants.notifManager.notify("intrum_new_events", notificationID, notif);
        notifySignaling();
    }


    /**
     * Handles reminder and event notices. The ID is eventId plus 90000, so "31" gives 90031. In
     * the app this becomes an in-app notice that links to the event card; otherwise it becomes a
     * counted notification.
     */
    public void showRemindNotice(String eventId, String eventQueue, String authorName, String head, String body, String avatarURL, String isOffline, ArrayMap<String, Object> additionalData) {

        int notificationID = Integer.parseInt(eventId) + 90000;

        long pushTimestamp = (new Date()).getTime();


        if (isOffline == null || isOffline.equals("false")) {
            if (!checkChannelSettingPassed("notices-reminder")) {
                return;
            }
        }

        if (isApplicationVisible()) {
            if (Constants.bridge != null) {
                ArrayMap<String, Object> additionalDataMap = new ArrayMap<>();
                additionalDataMap.put("title", head);
                additionalDataMap.put("content", body);
                additionalDataMap.put("largeIconUrl", avatarURL);
                additionalDataMap.put("type", "intranet");

                // The queue parameter is left blank when eventQueue is "true" or "false" and is
                // inserted as it is otherwise. "5" gives "&queue=5", and "true" gives "&queue=".
                String action = "mainView.router.load({url:'organizer/eventCardPage.html?id=" + eventId + "&queue=" + (eventQueue.equalsIgnoreCase("true") || eventQueue.equalsIgnoreCase("false") ? "" : eventQueue) + "'})";
                additionalDataMap.put("action", action);
                additionalDataMap.put("groupingTag", "remind");
                additionalDataMap.put("parentId", eventId);

                if (additionalData != null) {
                    for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
                        additionalDataMap.put(entry.getKey(), entry.getValue());
                    }
                }

                Constants.bridge.injectInappNotice(additionalDataMap);
            }

            return;
        }


        if (!Constants.unreadedReminders.containsKey(eventId)) {
            Constants.unreadedReminders.put(eventId, 0);
        }
        int newObjectCount = Constants.unreadedReminders.get(eventId) + 1;
        Constants.unreadedReminders.put(eventId, newObjectCount);

        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        intent.putExtra("action", "openReminder");
        intent.putExtra("eventId", eventId);
        intent.putExtra("queue", eventQueue);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);
        // Passing null makes tryGetImageByURL return the launcher icon. The avatar is used only
        // for the in-app notice.
        Bitmap largeImage = tryGetImageByURL(null);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(head).bigText(body);

        if (newObjectCount - 1 > 0) {
            bigTextStyle.setSummaryText("и ещё " + (newObjectCount - 1));
        }

        if (Constants.readedEntitiesTimestamps.containsKey("remind")) {
            HashMap<String, Long> reminderTimestamp = Constants.readedEntitiesTimestamps.get("remind");
            if (reminderTimestamp != null) {
                if (reminderTimestamp.containsKey(eventId) && reminderTimestamp.get(eventId) > pushTimestamp) {
                    //Skip this notification due timestamp
                    Log.w(TAG, "Skip notification due timestamp");
                    return;
                }
            }
        }


        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES)
                .setContentTitle(head)
                .setContentText(body)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setNumber(newObjectCount)
                .setContentIntent(pIntent)
                .setStyle(bigTextStyle)
                .setGroup(GROUP_KEY_REMIND)
                .build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        Constants.notifManager.notify("intrum_new_events", notificationID, notif);
        notifySignaling();
    }

    /**
     * Keeps a per-task history in Constants.unreadedTasks and shows up to 26 of the newest entries
     * as HTML-formatted text. It checks the "notices-tasks" channel only for pushes not marked
     * offline.
     */
    public void showTaskNotice(String taskId, String shortTitle, String name, String description, String status, String timeSent, String authorId, String authorName, String messageText, String avatarURL, String isOffline) {

        if (isOffline == null || isOffline.equals("false")) {
            if (!checkChannelSettingPassed("notices-tasks")) {
                return;
            }
        }

        if (isApplicationVisible()) {
            return;
        }

        long pushTimestamp = (new Date()).getTime();

        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        intent.putExtra("action", "openTask");
        intent.putExtra("taskId", taskId);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Task IDs add 50000, so task "12" gives 50012, matching the cancel in
        // showGroupedNoticeIfNeeded.
        int notificationID = Integer.parseInt(taskId) + 50000;

        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);

        Bitmap largeImage = tryGetImageByURL(avatarURL);

        String postfix = getResources().getString(R.string.title_new_msg);
        if (!authorName.isEmpty()) {
            postfix = getResources().getString(R.string.postfix_wrote_msg_for_you);
        }

        if (!Constants.unreadedTasks.containsKey(taskId)) {
            Constants.unreadedTasks.put(taskId, new ArrayList<>());
        }

        ArrayList<String[]> taskMessages = Constants.unreadedTasks.get(taskId);


        taskMessages.add(new String[]{timeSent, authorName, messageText});
        Constants.unreadedTasks.put(taskId, taskMessages);

        if (this.useQueue == true && this.isFolded == true) {
            return;
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();


        // The expanded title comes from formatTaskHeader only when a status is known and is empty
        // otherwise. The collapsed title is formatTaskEditHeader with the task id.
        String title_string = status.isEmpty() ? "" : getString(R.string.formatTaskHeader, shortTitle, status);
        Spanned title = Html.fromHtml(title_string);

        title_string = getString(R.string.formatTaskEditHeader, taskId);
        String shortTitleHTML = title_string;

        style.setBigContentTitle(title);

        String textForStyle = "";
        if (!description.isEmpty()) {
            textForStyle += getString(R.string.formatTaskDescription, description);
        }

        int i;


        int current_message_array_size = 0;

        // Walks from newest to oldest while the counter runs from 0 to 25, so at most 26 entries
        // appear. With 30 stored entries, the loop covers indices 29 down to 4.
        for (i = taskMessages.size() - 1; i >= 0 && current_message_array_size <= 25; i--, current_message_array_size++) {
            String[] currentTaskMessage = taskMessages.get(i);
            textForStyle += getString(R.string.formatTaskComment, currentTaskMessage[1], currentTaskMessage[2]);
        }


        style.bigText(Html.fromHtml(textForStyle));

        // The newest entry. It is only built and never used.
        String[] lastTaskMessage = taskMessages.get(taskMessages.size() - 1);
        String lastMessageFormated = getString(R.string.formatTaskComment, lastTaskMessage[1], lastTaskMessage[2]);


        // The collapsed text is the task name, or the description when the name is empty.
        String notificationText = (!name.isEmpty() ? name : description);

        if (Constants.readedEntitiesTimestamps.containsKey("task")) {
            HashMap<String, Long> taskTimestamp = Constants.readedEntitiesTimestamps.get("task");
            if (taskTimestamp != null) {
                if (taskTimestamp.containsKey(taskId) && taskTimestamp.get(taskId) > pushTimestamp) {
                    //Skip this notification due timestamp
                    Log.w(TAG, "Skip notification due timestamp");
                    return;
                }
            }
        }

        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES_GROUP)
                .setContentTitle(shortTitleHTML)
                .setContentText(notificationText)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setContentIntent(pIntent)
                .setStyle(style)
                .setGroup(GROUP_KEY_TASK_NOTICES)
                .build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        if (this.useQueue == false) {
            Constants.notifManager.notify("intrum_new_events", notificationID, notif);
            notifySignaling();
        }
        else {
            this.queueNotice(new QueuedNotice("intrum_new_events", notificationID, notif));
        }
    }

    /**
     * Closes the summary and clears the folded flag once no task, conference, reminder or dialog
     * entries remain. External and intranet counters are not part of this count.
     */
    public void closeGroupedNoticeIfNeeded() {
        if (Constants.unreadedTasks.size() + Constants.unreadedConferenceMessages.size() + Constants.unreadedReminders.size() + Constants.unreadedMessages.size() == 0) {
            IntrumBridge.closeNotificationStatic(getApplicationContext(), "readGrouped", String.valueOf(123378212), "0");
            this.isFolded = false;
        }
    }

    /**
     * Posts or refreshes the summary notice under ID 123378212. It closes the summary instead when
     * nothing is unread, and does nothing when the count is below foldMessagesAfterN and forceShow
     * is false. Otherwise it sets the folded flag, cancels the individual task and conference
     * notices, and lists the counts. mustCloseIfNoNotifications only silences the signal.
     */
    public void showGroupedNoticeIfNeeded(boolean forceShow, boolean mustCloseIfNoNotifications) {
        Intent intent = new Intent(getApplicationContext(), Intrum.class);
        intent.putExtra("action", "readGrouped");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        int notificationID = 123378212;

        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationID, intent, intentFlagType);

        Bitmap largeImage = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        // Counts entities, not messages: three messages in one conference add 1.
        int eventsToStartCollapsing = Constants.unreadedTasks.size() + Constants.unreadedConferenceMessages.size() + Constants.unreadedReminders.size() + Constants.unreadedMessages.size();

        if (eventsToStartCollapsing == 0) {
            IntrumBridge.closeNotificationStatic(getApplicationContext(), "readGrouped", String.valueOf(123378212), "0");
            this.isFolded = false;
            return;
        }

        if ((eventsToStartCollapsing < this.foldMessagesAfterN) && !forceShow) {
            return; //Nothing to do
        }

        // Folding starts here and stays on until a zero count clears it. While it is on, the
        // queued conference, external and task notices only record history.
        this.isFolded = true;

        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception exp) {
                Log.d("DEBUG", exp.toString());
            }
        }

        int tasks = Constants.unreadedTasks.size();
        int messages = Constants.unreadedConferenceMessages.size();
        int reminders = Constants.unreadedReminders.size();
        int dialogs = Constants.unreadedMessages.size();
        ArrayList<String> counts_string = new ArrayList<>();
        if (tasks > 0) {
            counts_string.add(getResources().getString(R.string.formatTaskEvents, tasks));
            // Each task and conference notice is cancelled by rebuilding its ID with the same
            // offset, so task "12" cancels 50012. Reminder and dialog notices stay visible.
            for (Map.Entry<String, ArrayList<String[]>> task : Constants.unreadedTasks.entrySet()) {

                {
                    int id = Integer.parseInt(task.getKey());
                    id += 50000;
                    Log.d(TAG, "Try to cancel notif msg: task " + String.valueOf(id));
                    Constants.notifManager.cancel("intrum_new_events", id);
                }

            }
        }
        if (messages > 0) {
            counts_string.add(getResources().getString(R.string.formatConfMessagesEvents, messages));
            for (Map.Entry<String, ArrayList<String[]>> conference : Constants.unreadedConferenceMessages.entrySet()) {
                {
                    int id = Integer.parseInt(conference.getKey());
                    id += 60000;
                    Log.d(TAG, "Try to cancel notif msg: conf " + String.valueOf(id));
                    Constants.notifManager.cancel("intrum_new_events", id);
                }
            }
        }
        if (reminders > 0) {
            counts_string.add(getResources().getString(R.string.formatRemindersEvents, reminders));
        }
        if (dialogs > 0) {
            counts_string.add(getResources().getString(R.string.formatDialogsEvents, dialogs));
        }

        StringBuilder shortSummary = new StringBuilder();
        int i, len = counts_string.size();
        // Joins the parts with ", ", so task and dialog counts give "<tasks text>, <dialogs
        // text>".
        for (i = 0; i < len; i++) {
            shortSummary.append(counts_string.get(i));
            if ((i + 1) < len) {
                shortSummary.append(", ");
            }
        }

        String title_string = getResources().getString(R.string.title_grouped_notice, eventsToStartCollapsing);
        Spanned title = Html.fromHtml(title_string);
        String shortTitleHTML = shortSummary.toString();


        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);

        style.bigText(shortSummary.toString());

        Notification notif = new NotificationCompat.Builder(getApplicationContext(), Constants.NOTIFICATION_CHANNEL_MESSAGES_GROUP)
                .setContentTitle(title)
                .setContentText(shortTitleHTML)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(largeImage)
                .setLights(Color.YELLOW, 1000, 1000)
                .setVibrate(new long[]{})
                .setContentIntent(pIntent)
                .setStyle(style)
                .setGroup(GROUP_KEY_GROUPED_NOTICE)
                .build();

        notif.flags |= Notification.FLAG_AUTO_CANCEL;


        // Every notice here uses the tag "intrum_new_events", so within that tag the summary is
        // told apart by its ID alone.
        Constants.notifManager.notify("intrum_new_events", notificationID, notif);

        if (mustCloseIfNoNotifications == false) {
            notifySignaling();
        }

        // lastNotice ends up holding only this summary.
        Constants.lastNotice.clear();
        Constants.lastNotice.add(new QueuedNotice("intrum_new_events", notificationID, notif));
    }

    /**
     * Collects notices and posts them once 1100 ms pass with no newer notice. Each call removes
     * the previous runnable and schedules a fresh one, so a burst is handled in a single pass.
     */
    public void queueNotice(QueuedNotice notice) {

        if (notice == null) {
            return;
        }

        this.noticesQueue.add(notice);

        if (this.pendingRunnable != null) {
            timeout.removeCallbacks(this.pendingRunnable);
        }

        this.pendingRunnable = new Runnable() {
            @Override
            public void run() {

                // Before anything is posted, the summary is closed if all four unread maps are
                // empty.
                IntrumFirebaseListenerService.this.closeGroupedNoticeIfNeeded();

                QueuedNotice pickedNotice = null;

                if (IntrumFirebaseListenerService.this.noticesQueue.size() >= IntrumFirebaseListenerService.this.foldMessagesAfterN) {
                    //Too many notices: they are not posted one by one
                } else {
                    //then post right now

                    while (IntrumFirebaseListenerService.this.noticesQueue.size() > 0) {
                        // When fewer than foldMessagesAfterN are waiting, they are posted first
                        // in, first out. Each one calls notifySignaling, which rate-limits the
                        // actual sound.
                        QueuedNotice currentNotice = IntrumFirebaseListenerService.this.noticesQueue.get(0); //Get first from array

                        pickedNotice = currentNotice;
                        IntrumFirebaseListenerService.this.noticesQueue.remove(0);

                        IntrumFirebaseListenerService.this.processQueuedNotices(currentNotice);
                    }
                }


                Log.d(TAG, "Notice has been added to last notice queue");
                // pickedNotice is the last notice posted, or null when none were.
                Constants.lastNotice.add(pickedNotice);

                // The fold check runs after the individual posts, so on crossing the threshold the
                // task and conference notices just posted are cancelled by the summary.
                IntrumFirebaseListenerService.this.showGroupedNoticeIfNeeded(false, false);

                IntrumFirebaseListenerService.this.noticesQueue.clear();
                //Clear last notice queue and keep available count to folding value

                while (Constants.lastNotice.size() > IntrumFirebaseListenerService.this.foldMessagesAfterN) {
                    // Removes the oldest entries first, keeping at most foldMessagesAfterN.
                    Constants.lastNotice.remove(0);
                }

                // With the device unlocked, lastNotice is emptied entirely, so it keeps entries
                // only while the keyguard is locked.
                KeyguardManager myKM = (KeyguardManager) IntrumFirebaseListenerService.this.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                //If device is not locked
                if (!myKM.isKeyguardLocked()) {
                    Log.d(TAG, "Keyguard is not locked. Clearing last notice queue");
                    Constants.lastNotice.clear();
                }
            }
        };

        this.timeout.postDelayed(this.pendingRunnable, 1100);
    }

    /**
     * Posts one queued notice with its tag and ID and then signals. It relies on
     * Constants.notifManager having been set by the show method that queued the notice.
     */
    public void processQueuedNotices(QueuedNotice notice) {
        Constants.notifManager.notify(notice.tag, notice.noticeId, notice.notification);
        notifySignaling();
    }

}
