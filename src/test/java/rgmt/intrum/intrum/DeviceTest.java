package rgmt.intrum.intrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Caller ID, call history, permissions, device helpers, chat notices, crash reports. */
public class DeviceTest extends AppTest {

    static final String CALLER_ID = "content://rgmt.intrum.intrum.callerid/";
    static final String[] LOOKUP = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.LABEL};

    Cursor lookup(String phone) {
        return app.getContentResolver().query(Uri.parse(CALLER_ID + "phone_lookup/" + phone), LOOKUP, null, null, null);
    }

    @Test
    public void dialerGetsTheClientAndManagerOfAKnownNumber() {
        signInData("demo", "demo-pass");
        Cursor directory = app.getContentResolver().query(Uri.parse(CALLER_ID + "directories"),
                new String[] {Directory.ACCOUNT_NAME, Directory.TYPE_RESOURCE_ID, Directory.EXPORT_SUPPORT, Directory.PHOTO_SUPPORT}, null, null, null);
        assertTrue(directory.moveToFirst());
        assertEquals(app.getString(R.string.app_name), directory.getString(0));
        assertEquals(R.string.app_name, directory.getInt(1));
        assertEquals(1, directory.getInt(2));
        assertTrue(directory.isNull(3));

        Cursor row = lookup("+79161234567");
        assertTrue(row.moveToFirst());
        assertEquals(-1, row.getInt(0));
        assertEquals("Иванов Иван", row.getString(1));
        assertEquals("Петров Пётр", row.getString(2));

        Cursor noManager = lookup("84951112233");
        assertTrue(noManager.moveToFirst());
        assertEquals("ООО Ромашка", noManager.getString(1));
        assertTrue(noManager.isNull(2));
    }

    @Test
    public void unknownNumbersWrongOrMissingLoginGiveNoMatch() {
        signInData("demo", "demo-pass");
        assertNull(lookup("100"));
        signInData("demo", "wrong");
        assertNull(lookup("+79161234567"));
        signInData(" ", "demo-pass");
        synchronized (server.requests) {
            server.requests.clear();
        }
        assertNull(lookup("+79161234567"));
        assertFalse(serverGot("POST /m/api/1/phone2client"));
        new DBCache(app).updateAuthSettings("127.0.0.1:1", "demo", "demo-pass", "");
        assertNull("no server", lookup("+79161234567"));
    }

    @Test
    public void callHistoryIsFilteredAndPaged() throws Exception {
        Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        addCall("+79161234567", format.parse("2024-05-01 10:00:00").getTime(), CallLog.Calls.INCOMING_TYPE, "8970100");
        addCall("+79169990000", format.parse("2024-05-01 12:40:00").getTime(), CallLog.Calls.MISSED_TYPE, "8970100");
        addCall("+74950000000", format.parse("2024-05-01 15:00:00").getTime(), CallLog.Calls.OUTGOING_TYPE, null);
        Intrum intrum = startApp(null);

        JSONObject all = new JSONObject(Constants.bridge.getCallsHistory("{}").query());
        assertFalse(all.getBoolean("isError"));
        assertEquals(3, all.getJSONArray("rows").length());
        assertEquals(3, new JSONObject(Constants.bridge.getCallsHistory("{\"phone\": null}").query()).getJSONArray("rows").length());
        assertEquals("outgoing", all.getJSONArray("rows").getJSONObject(0).getString("typeName"));

        JSONArray since = new JSONObject(Constants.bridge.getCallsHistory("{\"dateFrom\": \"2024-05-01 12:30:00\", \"phone\": \"7916\"}").query()).getJSONArray("rows");
        assertEquals(1, since.length());
        assertEquals("+79169990000", since.getJSONObject(0).getString("number"));
        assertEquals("missed", since.getJSONObject(0).getString("typeName"));

        JSONArray page = new JSONObject(Constants.bridge.getCallsHistory("{\"page\": 2, \"limit\": 1, \"dateTo\": \"2024-05-01 14:00:00\"}").query()).getJSONArray("rows");
        assertEquals(1, page.length());
        assertEquals("+79161234567", page.getJSONObject(0).getString("number"));

        CallsHistory background = Constants.bridge.getCallsHistory("{}");
        assertTrue(background.isReady());
        background.start();
        background.join();
        assertEquals(3, new JSONObject(background.getResponseAsJsonString()).getJSONArray("rows").length());

        CallsHistory withCallback = Constants.bridge.getCallsHistory("{\"onResponse\": \"window.gotCalls\"}");
        withCallback.query();
        assertTrue(withCallback.hasResponse());
        assertTrue(withCallback.isPermissionsGranted());
        assertTrue(loadedContains(intrum.webView, "window.gotCalls();"));
    }

    @Test
    public void callHistoryWithoutPermissionIsAnError() throws Exception {
        Robolectric.setupContentProvider(TestCallLog.class, CallLog.AUTHORITY);
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        startApp(null);
        CallsHistory history = Constants.bridge.getCallsHistory("{}");
        JSONObject answer = new JSONObject(history.query());
        assertTrue(answer.getBoolean("isError"));
        assertEquals(0, answer.getJSONArray("rows").length());
        assertFalse(history.isPermissionsGranted());
    }

    void addCall(String number, long date, int type, String sim) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("type", type);
        values.put("duration", 30);
        values.put("sim_id", sim);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void overlayPermissionAnswerReachesThePage() {
        Intrum intrum = startApp(null);
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(Constants.bridge.checkPermission("OVERLAY", true));
        Intent settings = shadowOf(intrum).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(intrum).receiveResult(settings, 0, null);
        assertEquals("javascript:try{window.permissionEvent('OVERLAY',true)}catch(e){console.error('firePermissionEvent:',e)}", lastJs(intrum.webView));

        Constants.intrum = null;
        ShadowSettings.setCanDrawOverlays(false);
        Constants.bridge.checkPermission("OVERLAY", true);
        Intent activity = shadowOf(intrum).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), activity.getComponent().getClassName());
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, activity).setup().get();
        Intent fromActivity = shadowOf(permissions).getNextStartedActivityForResult().intent;
        shadowOf(permissions).receiveResult(fromActivity, 0, null);
        assertTrue(permissions.isFinishing());
        assertTrue(lastJs(intrum.webView).contains("window.permissionEvent('OVERLAY',false)"));

        Constants.bridge.showPermissionsSettings();
        Intent details = shadowOf(intrum).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:rgmt.intrum.intrum", details.getDataString());
        Constants.bridge.showAppNotificationSettings();
        assertEquals("rgmt.intrum.intrum", shadowOf(intrum).getNextStartedActivity().getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    @Test
    public void deviceHelpersDoWhatThePageAsks() throws Exception {
        Intrum intrum = startApp(null);
        IntrumBridge bridge = Constants.bridge;
        JSONObject info = new JSONObject(bridge.getApplicationInfo());
        assertEquals("3.03", info.getString("version"));
        assertEquals(87, info.getInt("versionCode"));
        assertEquals("rgmt.intrum.intrum", info.getString("packageName"));

        bridge.copyToClipboard("copied");
        assertEquals("copied", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        bridge.vibrate(300);
        assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        bridge.shareText("Share", "Title", "Body");
        Intent shared = shadowOf(intrum).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        assertEquals("Body", ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(bridge.setWebContentsDebuggingEnabled(true));

        bridge.showWaitAuth();
        assertTrue(loadedContains(intrum.webView, "window.showReAuthPopup();"));
        bridge.hideWaitAuth();
        assertTrue(loadedContains(intrum.webView, "window.hideReAuthPopup();"));
        int pages = web(intrum.webView).loaded.size();
        bridge.reloadAppPage();
        idleFor(0);
        assertTrue(lastJs(intrum.webView).endsWith("/m2/"));
        assertTrue(web(intrum.webView).loaded.size() > pages);
        bridge.closeApplication();
        assertTrue(intrum.isFinishing());
    }

    @Test
    public void chatMessageShowsToastNoticeVibrationAndSound() {
        int[] sounds = {0};
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds[0]++);
        Constants.user_id = "7";
        IntrumService service = Robolectric.buildService(IntrumService.class).create().get();
        service.notifyMessage("1", "messages", "5", "7", "Привет", "Я", "chat-7", "9");
        idleFor(0);
        assertEquals("Сообщение от сотрудника: Привет", ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification("chat-7", 5));
        assertEquals(400, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(1, sounds[0]);

        service.notifyMessage("1", "external_messages_out", "7", "3", "Ответ", "Я", "ext", "11");
        assertNull("my own external message", shadowOf(manager).getNotification("ext", 11));
        service.notifyMessage("1", "external_messages_in", "12", "7", "Вопрос", "Я", "ext", "11");
        assertNotNull(shadowOf(manager).getNotification("11", 12));
        assertEquals(3, sounds[0]);
        assertEquals("each notice opens its own chat", "5",
                shadowOf(shadowOf(manager).getNotification("chat-7", 5).contentIntent).getSavedIntent().getStringExtra("chat_with"));
    }

    @Test
    public void crashReporterCollectsJsAndHttpErrors() {
        assertTrue(ACRA.isInitialised());
        Intrum intrum = startApp(null);
        web(intrum.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("boom", "all.js", 3, ConsoleMessage.MessageLevel.ERROR));
        assertEquals("js console error", ACRA.getErrorReporter().getCustomData("type"));
        assertEquals("boom", ACRA.getErrorReporter().getCustomData("message"));
        JobInfo report = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertNotNull(app.getPackageManager().resolveService(new Intent().setComponent(report.getService()), 0));

        intrum.webView.loadUrl("https://acme.crmhost.example/m2/");
        WebResourceResponse failed = new WebResourceResponse("text/html", "utf-8", 500, "Server Error", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        web(intrum.webView).getWebViewClient().onReceivedHttpError(intrum.webView, CachesTest.get("https://acme.crmhost.example/m/x/"), failed);
        assertEquals("requested http error", ACRA.getErrorReporter().getCustomData("type"));
        assertEquals("500", ACRA.getErrorReporter().getCustomData("statusCode"));
    }
}
