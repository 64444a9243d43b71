/*
 * Drives push packets through the listener service in Robolectric and checks which notices end up
 * on the shadow NotificationManager. Packets are wrapped as Firebase RemoteMessage bundles and
 * enter in one of three ways: onMessageReceived holds them in a timed batch,
 * onMessageReceivedFromQueue goes straight to the queue, and onMessageReceivedEx handles them at
 * once. Before each test, user id 7 is stored and the device's unique id is recorded, so that
 * packets built by the helpers are addressed to this user and device. Further tests cover packet
 * parsing, closing notices by id, channel switches, in-app notices, the grouped summary, sound
 * throttling and token refresh.
 */
package rgmt.intrum.intrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push notices, from the packet to the notice posted, and the rules they pass. */
public class PushTest extends AppTest {

    /**
     * The service under test, built anew before each test.
     */
    IntrumFirebaseListenerService service;
    /**
     * size() and getNotification(tag, id) on this shadow show what the service has posted.
     */
    ShadowNotificationManager notices;
    /**
     * The device id as IntrumBridge reports it; packets carry it as deviceUID, and a packet with a
     * different id is dropped.
     */
    String uid;
    /**
     * Counts MediaPlayer instances created; the tests read it as the number of notification sounds
     * played.
     */
    int sounds;

    @Before
    public void createService() {
        // User id 7 is stored first so that receiver lists are matched against it: "3|7" reaches
        // this user, while "3|4" is dropped.
        new DBCache(app).updateUserSettings("{\"id\":\"7\"}");
        // create() runs the service's onCreate, so every test starts from a set-up service.
        service = Robolectric.buildService(IntrumFirebaseListenerService.class).create().get();
        notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        uid = IntrumBridge.getUniquePhoneIdentity(app);
        // Every media source reports a 100 ms duration and no preparation delay, so the shadow
        // player can play without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Each new player adds one to sounds.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds++);
    }

    /**
     * The packet goes under the "message" key, with "crm" as sender.
     */
    static RemoteMessage push(String message) {
        Bundle data = new Bundle();
        data.putString("from", "crm");
        data.putString("message", message);
        return new RemoteMessage(data);
    }

    /**
     * For example, legacy("type:task_notice,parent:12") gives
     * "start#package?type:task_notice,parent:12,deviceUID:<uid>#end".
     */
    String legacy(String params) {
        return "start#package?" + params + ",deviceUID:" + uid + "#end";
    }

    /**
     * data is pasted in raw, so it must already be JSON text such as an object.
     */
    String json(String entity, long timestamp, String data) {
        return "{\"version\":1,\"entity\":\"" + entity + "\",\"timestamp\":" + timestamp + ",\"deviceUID\":\"" + uid + "\",\"data\":" + data + "}";
    }

    /** Waits out the 2 s batch of the service and the 1.1 s of its queue. */
    void afterBatch() throws InterruptedException {
        // The batch delay is waited out with a real sleep and the queue delay by advancing the
        // looper; each leaves a margin of a few hundred ms.
        Thread.sleep(2500);
        idleFor(1200);
    }

    boolean posted(int id) {
        // Every notice checked here uses this one tag, so an id alone names a notice.
        return notices.getNotification("intrum_new_events", id) != null;
    }

    @Test
    public void taskPacketPostsItsNoticeAfterTheBatch() throws Exception {
        // The batch holds this packet, so no notice exists right after the call.
        service.onMessageReceived(push(legacy("type:task_notice,parent:12,author:5,receivers:3|7,notice:Changed")));
        assertFalse(posted(50012));
        afterBatch();
        // waitFor polls until the notice appears, under id 50012 for task parent 12; the stored
        // notice text is then the task-change title, and exactly one sound has played.
        waitFor(() -> posted(50012));
        assertEquals(app.getString(R.string.title_task_change), Constants.lastIntrumNotices);
        assertEquals(1, sounds);
    }

    @Test
    public void packetsForAnotherDeviceOrUserAreDropped() throws Exception {
        // Each packet breaks one rule: a foreign deviceUID, receivers 3|4 without user 7, or the
        // command login instead of package.
        service.onMessageReceivedFromQueue(push("start#package?type:task_notice,parent:13,receivers:7,deviceUID:OTHER#end"));
        service.onMessageReceivedFromQueue(push(legacy("type:task_notice,parent:14,receivers:3|4")));
        service.onMessageReceivedFromQueue(push("start#login?type:task_notice,parent:15,receivers:7,deviceUID:" + uid + "#end"));
        // These packets skip the batch, so only the queue delay is waited out.
        idleFor(1200);
        assertEquals(0, notices.size());
    }

    @Test
    public void legacyMessagesGetTheirNoticeIds() throws Exception {
        // The author's data travels Base64-encoded in "additional"; NO_WRAP keeps line breaks out
        // of the packet.
        String author = Base64.encodeToString("{\"author\":{\"name\":\"Ann\",\"surname\":\"Lee\"}}".getBytes(), Base64.NO_WRAP);
        // Text arrives URL-encoded, as in "Hi%20there".
        service.onMessageReceivedFromQueue(push(legacy("type:messages,author:5,text:Hi%20there,isoffline:true,additional:" + author)));
        service.onMessageReceivedFromQueue(push(legacy("type:conference_messages,parent:4,author:5,receivers:9,date:1700000000000,text:Hi,isoffline:true")));
        service.onMessageReceivedFromQueue(push(legacy("type:external_messages_in,parent:2,author:-3,receivers:6,date:1700000000000,text:Hi,isoffline:true")));
        String authorId = Base64.encodeToString("{\"author\":\"8\"}".getBytes(), Base64.NO_WRAP);
        // The next two are edge cases: an empty text value, and an "author" field that holds a
        // string rather than an object; both must still post a notice.
        service.onMessageReceivedFromQueue(push(legacy("type:messages,author:6,text:,isoffline:true")));
        service.onMessageReceivedFromQueue(push(legacy("type:messages,author:8,text:Hi,isoffline:true,additional:" + authorId)));
        idleFor(1200);
        // Expected ids: a message from author 5 gives 10005, conference parent 4 gives 60004, and
        // an external incoming message to receivers 9 gives 160009.
        assertTrue(posted(10005));
        assertTrue(posted(60004));
        assertTrue(posted(160009));
        assertTrue("an empty value", posted(10006));
        assertTrue("an author that is no object", posted(10008));
        // The notice text puts the surname before the name ("Lee Ann"), followed by the
        // wrote-for-you postfix.
        assertEquals("Lee Ann " + app.getString(R.string.postfix_wrote_msg_for_you),
                notices.getNotification("intrum_new_events", 10005).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void jsonPacketsGetTheirNoticeIdsAndReadClosesOne() throws Exception {
        // onMessageReceivedEx posts at once, so the assertions need no wait; the URL-encoded body
        // "Client%20X" is shown as "Client X".
        service.onMessageReceivedEx("crm", json("reminder", 1, "{\"type\":\"run\",\"parent_id\":\"33\",\"head\":\"Call\",\"body\":\"Client%20X\",\"isoffline\":\"true\"}"));
        // The article's id comes from the "#article-42" location inside jsondata.
        service.onMessageReceivedEx("crm", json("intranet", 1, "{\"type\":\"intranet_publ_art\",\"jsondata\":{\"head\":\"News\",\"body\":\"B\",\"location\":\"#article-42\"},\"isoffline\":\"true\"}"));
        service.onMessageReceivedEx("crm", json("crmreminder", 1, "{\"type\":\"deal\",\"parent_id\":\"8\",\"head\":\"Deal\",\"body\":\"B\",\"isoffline\":\"true\"}"));
        // Expected ids: reminder 33 gives 90033, article 42 gives 120042, and deal 8 gives 130008.
        assertTrue(posted(90033));
        assertTrue(posted(120042));
        assertTrue(posted(130008));
        assertEquals("Client X", notices.getNotification("intrum_new_events", 90033).extras.getCharSequence("android.text").toString());

        // A read packet for reminder 33 closes only that notice and leaves the article open.
        service.onMessageReceivedEx("crm", json("read", 2, "{\"entityType\":\"reminder\",\"entityId\":\"33\"}"));
        assertFalse(posted(90033));
        assertTrue(posted(120042));
    }

    @Test
    public void readInABatchDropsWhatCameBeforeItAndMarksTheTime() throws Exception {
        // Both packets fall into one batch, so the read at timestamp 200 cancels the reminder at
        // 100 before the reminder is posted.
        service.onMessageReceived(push(json("reminder", 100, "{\"type\":\"run\",\"parent_id\":\"34\",\"isoffline\":\"true\"}")));
        service.onMessageReceived(push(json("read", 200, "{\"entityType\":\"reminder\",\"entityId\":\"34\"}")));
        // Read marks are kept per entity type, then per entity id.
        waitFor(() -> Constants.readedEntitiesTimestamps.containsKey("reminder"));
        afterBatch();
        assertFalse(posted(90034));
        assertEquals(Long.valueOf(200), Constants.readedEntitiesTimestamps.get("reminder").get("34"));

        // Timestamp 150 is below the read mark of 200, so this reminder is dropped.
        service.onMessageReceived(push(json("reminder", 150, "{\"type\":\"run\",\"parent_id\":\"34\",\"isoffline\":\"true\"}")));
        afterBatch();
        assertFalse("older than the read mark", posted(90034));

        // Timestamp 300 is past the mark, so the reminder is posted again under 90034.
        service.onMessageReceived(push(json("reminder", 300, "{\"type\":\"run\",\"parent_id\":\"34\",\"isoffline\":\"true\"}")));
        afterBatch();
        waitFor(() -> posted(90034));
    }

    @Test
    public void extractPacketInfoGroupsByTypeAndParent() {
        // For a JSON reminder, the parent is taken from parent_id and the timestamp from the
        // packet.
        PushPacketInfo reminder = service.extractPacketInfo(push(json("reminder", 5, "{\"parent_id\":\"9\"}")));
        assertEquals("reminder", reminder.type);
        assertEquals("9", reminder.parent);
        assertEquals(5, reminder.timestamp);
        // A missing parent_id gives the empty string, not null.
        assertEquals("", service.extractPacketInfo(push(json("reminder", 5, "{}"))).parent);
        // A read packet takes entityType as its type and parent "0", and is flagged isDestroy.
        PushPacketInfo read = service.extractPacketInfo(push(json("read", 6, "{\"entityType\":\"task\"}")));
        assertEquals("task", read.type);
        assertEquals("0", read.parent);
        assertTrue(read.isDestroy);
        assertEquals("intranet", service.extractPacketInfo(push(json("intranet", 1, "{\"parent_id\":\"3\"}"))).type);
        // An unknown entity gives an empty type; a packet with no data gives null.
        assertEquals("", service.extractPacketInfo(push(json("other", 1, "{}"))).type);
        assertNull(service.extractPacketInfo(push("{\"version\":1,\"entity\":\"reminder\"}")));

        // For legacy packets, type "messages" maps to "message" with the author as parent; author
        // 0 stays "0".
        PushPacketInfo message = service.extractPacketInfo(push(legacy("type:messages,author:5")));
        assertEquals("message", message.type);
        assertEquals("5", message.parent);
        assertEquals("0", service.extractPacketInfo(push(legacy("type:messages,author:0"))).parent);
        // An incoming external message gives the negated receivers (-12) as parent and the
        // packet's parent (5) as subparent; an outgoing one swaps the two.
        PushPacketInfo in = service.extractPacketInfo(push(legacy("type:external_messages_in,parent:5,receivers:12")));
        assertEquals("conference", in.type);
        assertEquals("-12", in.parent);
        assertEquals("5", in.subparent);
        PushPacketInfo out = service.extractPacketInfo(push(legacy("type:external_messages_out,parent:5,receivers:12")));
        assertEquals("5", out.parent);
        assertEquals("-12", out.subparent);
        // task_messages maps to type "task"; text that holds no packet gives null.
        assertEquals("task", service.extractPacketInfo(push(legacy("type:task_messages,parent:3"))).type);
        assertNull(service.extractPacketInfo(push("no packet")));
    }

    @Test
    public void parseRawPacketSplitsCommandAndParams() {
        // Text around the packet is ignored: the command lies between "start#" and "?", and the
        // params between "?" and "#end", split into comma-separated name:value pairs.
        MessagePacket packet = Messenger.parseRawPacket("xx start#package?type:remind,parent:4#end yy");
        assertEquals("package", packet.command);
        assertEquals("type:remind,parent:4", packet.s_params);
        assertEquals("remind", packet.params.get("type"));
        assertEquals("4", packet.params.get("parent"));
        // An empty param string gives an empty map, and null input gives an empty command rather
        // than null.
        assertTrue(Messenger.parseRawPacket("start#ping?#end").params.isEmpty());
        assertEquals("", Messenger.parseRawPacket(null).command);
    }

    @Test
    public void closingNoticesUsesTheSameIds() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One posted notice for each id that the close calls below must remove.
        int[] ids = {50012, 90033, 10005, 60004, 120005, 130008, 190002, 110004, 160009};
        for (int id : ids) {
            manager.notify("intrum_new_events", id, new android.app.Notification());
        }
        // An entry for task 12 that closing the task must also remove.
        Constants.unreadedTasks.put("12", new java.util.ArrayList<>());
        // The type names used here differ from the packet types, and "Reminder" is capitalised;
        // together the nine calls must leave no notice behind.
        IntrumBridge.closeNotificationStatic(app, "task", "12", "0");
        IntrumBridge.closeNotificationStatic(app, "Reminder", "33", "0");
        IntrumBridge.closeNotificationStatic(app, "dialog", "5", "0");
        IntrumBridge.closeNotificationStatic(app, "conferenceMessage", "4", "0");
        IntrumBridge.closeNotificationStatic(app, "article", "5", "0");
        IntrumBridge.closeNotificationStatic(app, "deal", "8", "0");
        IntrumBridge.closeNotificationStatic(app, "stock", "2", "0");
        IntrumBridge.closeNotificationStatic(app, "request", "4", "0");
        IntrumBridge.closeNotificationStatic(app, "extconference", "3", "6");
        assertEquals(0, notices.size());
        assertTrue(Constants.unreadedTasks.isEmpty());
    }

    @Test
    public void channelSwitchOffStopsTheNoticeUnlessTheUserIsOffline() {
        // startApp creates the bridge that stores notice settings.
        startApp(null);
        Constants.bridge.saveNoticeSetting("notices-tasks", "false");
        // A null last argument leaves the switched-off channel in force.
        service.showTaskNotice("20", "T", "", "Do it", "", "0", "5", "Ann", "text", "", null);
        idleFor(1200);
        assertFalse(posted(50020));
        assertEquals("false", Constants.bridge.getNoticeSetting("notices-tasks"));
        // With "true" as the last argument, the notice is posted even though the channel is off.
        service.showTaskNotice("20", "T", "", "Do it", "", "0", "5", "Ann", "text", "", "true");
        idleFor(1200);
        assertTrue(posted(50020));
    }

    @Test
    public void visibleAppGetsAnInAppNoticeInstead() throws Exception {
        Intrum intrum = startApp(null);
        // Once the page has finished loading, a reminder becomes an in-app notice injected by
        // JavaScript instead of a system notice.
        web(intrum.webView).getWebViewClient().onPageFinished(intrum.webView, "https://x/m2/");
        service.showRemindNotice("35", "", "Ann", "Call", "Client", "", "true", null);
        assertFalse(posted(90035));
        String js = lastJs(intrum.webView);
        assertTrue(js, js.contains("window.injectInappNotice(\"appnotice"));
        // Extracts the quoted id from the injected call, for example "appnotice…" from
        // window.injectInappNotice("appnotice…").
        String id = js.replaceFirst("(?s).*window.injectInappNotice\\(\"([^\"]+)\"\\).*", "$1");
        JSONObject args = new JSONObject(Constants.bridge.propagateInappNoticeArgs(id));
        assertTrue(args.getBoolean("isExist"));
        assertEquals("Call", args.getString("title"));
        // A second fetch returns isExist false, so each notice's arguments are handed out once.
        assertEquals("{\"isExist\": false}", Constants.bridge.propagateInappNoticeArgs(id));
    }

    @Test
    public void groupedSummaryReplacesTheNoticesAndClosesWhenAllAreRead() {
        service.showTaskNotice("21", "T", "", "Do it", "", "0", "5", "Ann", "text", "", "true");
        idleFor(1200);
        assertTrue(posted(50021));
        // Folding replaces the task notice with one summary under a fixed id and sets isFolded.
        service.showGroupedNoticeIfNeeded(true, false);
        assertTrue(posted(123378212));
        assertFalse(posted(50021));
        assertTrue(IntrumFirebaseListenerService.isFolded);

        // With no unread tasks left, the call with true as its second argument removes the summary
        // and clears isFolded.
        Constants.unreadedTasks.clear();
        service.showGroupedNoticeIfNeeded(true, true);
        assertFalse(posted(123378212));
        assertFalse(IntrumFirebaseListenerService.isFolded);
    }

    @Test
    public void soundAndVibrationAtMostOnceAMinute() {
        service.notifySignaling();
        // The second call falls within the minute, so it plays no sound.
        service.notifySignaling();
        assertEquals(1, sounds);
        // Moves the stored time of the last notice back far enough that the next call counts as
        // past the minute.
        Constants.lastNoticeTimestamp -= 61_000_000_000L;
        service.notifySignaling();
        assertEquals(2, sounds);
    }

    @Test
    public void newTokenIsSentToTheServerAndSaved() throws Exception {
        signInData("demo", "demo-pass");
        // The token is sent in the background, hence the polling; the server must then have
        // received a POST to /m/push/refresh/.
        service.onNewToken("token-9");
        waitFor(() -> server.pushTokens.contains("token-9"));
        assertTrue(serverGot("POST /m/push/refresh/"));
        startApp(null);
        // Device info for the page carries the token, the device name and uid joined by " - ", and
        // a non-null os; the token is also stored in the cached settings.
        JSONObject info = new JSONObject(Constants.bridge.getDeviceInfo());
        assertEquals("token-9", info.getString("token"));
        assertEquals(Devices.getDeviceName() + " - " + uid, info.getString("device"));
        assertEquals("token-9", Constants.cache.getSettings().push_token);
        assertNotNull(info.getString("os"));
    }
}
