package rgmt.intrum.intrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Opening at an entity, sharing into the app, closing notices. */
public class EntitiesAndSharingTest extends AppTest {

    NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void taskNoticeOpensTheTaskOnceThePageIsLoaded() {
        manager().notify("intrum_new_events", 50012, new Notification());
        Constants.unreadedTasks.put("12", new ArrayList<>());
        Intent intent = new Intent(app, Intrum.class).putExtra("action", "openTask").putExtra("taskId", "12");
        Intrum intrum = Robolectric.buildActivity(Intrum.class, intent).setup().get();
        assertNull(shadowOf(manager()).getNotification("intrum_new_events", 50012));
        assertFalse(Constants.unreadedTasks.containsKey("12"));
        assertFalse(loadedContains(intrum.webView, "gotoEntityPage('task', '12')"));

        web(intrum.webView).getWebViewClient().onPageFinished(intrum.webView, "https://x/m2/");
        assertTrue(loadedContains(intrum.webView, "gotoEntityPage('task', '12')"));
        assertTrue(Constants.commandOnOpen.isEmpty());
    }

    @Test
    public void openingArticleAndExternalNoticesCancelsThem() {
        manager().notify("intrum_new_events", 120042, new Notification());
        manager().notify("intrum_new_events", 160009, new Notification());
        Constants.unreadedIntranetArticles.put("42", 1);
        Constants.unreadedExternalMessages.put("9", new ArrayList<>());
        ActivityController<Intrum> controller = Robolectric.buildActivity(Intrum.class).setup();
        controller.newIntent(new Intent().putExtra("action", "openArticle").putExtra("entityId", "42"));
        controller.newIntent(new Intent().putExtra("action", "openExternal").putExtra("clientId", "3").putExtra("groupId", "6"));
        assertEquals(0, shadowOf(manager()).size());
        assertTrue(Constants.unreadedIntranetArticles.isEmpty());
        assertTrue(Constants.unreadedExternalMessages.isEmpty());
        assertTrue(Constants.commandOnOpen.get(1).contains("gotoEntityPage('external', '3', '6')"));
    }

    @Test
    public void linksAndExtrasBecomePageCommands() {
        ActivityController<Intrum> controller = Robolectric.buildActivity(Intrum.class).setup();
        String shared = Base64.encodeToString("type=conference&id=4&parent_id=2".getBytes(), Base64.NO_WRAP);
        String[][] cases = {
                {"https://acme.crmhost.example/m2/#task_12", "gotoEntityPage('task', '12')"},
                {"https://acme.crmhost.example/m2/#letter_5", "gotoEntityPage('email', '5')"},
                {"https://acme.crmhost.example/m2/#call_7", "gotoEntityPage('call', '7')"},
                {"https://acme.crmhost.example/m2/#Article-3", "gotoEntityPage('article', '3')"},
                {"https://acme.crmhost.example/m2/#SharedDialog:" + shared, "gotoEntityPage('conference', '4', '2')"},
                {"https://acme.crmhost.example/customer/9#main", "gotoEntityPage('customer', '9')"},
                {"https://acme.crmhost.example/sale/6#main", "gotoEntityPage('sale', '6')"},
        };
        for (String[] c : cases) {
            Constants.commandOnOpen.clear();
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])));
            assertEquals(c[0], 1, Constants.commandOnOpen.size());
            assertTrue(Constants.commandOnOpen.get(0), Constants.commandOnOpen.get(0).contains(c[1]));
        }

        Constants.commandOnOpen.clear();
        controller.newIntent(new Intent().putExtra("action", "openStockCRM").putExtra("entityId", "1');alert('x"));
        assertTrue(Constants.commandOnOpen.get(0).contains("gotoEntityPage('stock', '1\\u0027\\u0029\\u003balert\\u0028\\u0027x')"));

        Constants.commandOnOpen.clear();
        controller.newIntent(new Intent().putExtra("action", "openReminder").putExtra("eventId", "33").putExtra("queue", "true"));
        assertTrue(Constants.commandOnOpen.get(0).contains("gotoEntityPage('reminder', '33', '')"));

        Constants.commandOnOpen.clear();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.crmhost.example/m2/")));
        assertTrue(Constants.commandOnOpen.isEmpty());
        String untyped = Base64.encodeToString("id=4&parent_id=2".getBytes(), Base64.NO_WRAP);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.crmhost.example/m2/#SharedDialog:" + untyped)));
        assertTrue(Constants.commandOnOpen.isEmpty());
    }

    @Test
    public void readGroupedCancelsAllUnreadAndTellsThePage() {
        Constants.unreadedTasks.put("12", new ArrayList<>());
        Constants.unreadedReminders.put("33", 1);
        Robolectric.buildActivity(Intrum.class, new Intent().putExtra("action", "readGrouped")).setup();
        assertEquals("try{ notifications.canceled('\\u0027tasks\\u0027\\u003a\\u005b12\\u005d\\u002c\\u0027reminders\\u0027\\u003a\\u005b33\\u005d'); }catch(e){}",
                Constants.commandOnOpen.get(0));
        assertTrue(Constants.unreadedTasks.isEmpty());
        assertTrue(Constants.unreadedReminders.isEmpty());
    }

    @Test
    public void sharedTextReachesThePage() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        Intrum intrum = Robolectric.buildActivity(Intrum.class, send).setup().get();
        String command = Constants.commandOnOpen.get(0);
        assertTrue(command, command.startsWith("window.onShareEvent('"));
        String handle = command.substring("window.onShareEvent('".length(), command.length() - 2);
        JSONObject entity = new JSONArray(Constants.bridge.getShareEntity(handle)).getJSONObject(0);
        assertEquals("text/plain", entity.getString("type"));
        assertEquals("hello", entity.getString("data"));
        assertEquals("[]", Constants.bridge.getShareEntity(handle));
        assertNotNull(intrum);
    }

    @Test
    public void sharedFilesAreHandedToThePageFileChooser() throws Exception {
        Uri a = TestFiles.register("a.png");
        Uri b = Uri.parse("content://rgmt.test.files/b.png");
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, b)));
        Intrum intrum = Robolectric.buildActivity(Intrum.class, send).setup().get();
        String command = Constants.commandOnOpen.get(0);
        String handle = command.substring("window.onShareEvent('".length(), command.length() - 2);
        JSONArray entities = new JSONArray(Constants.bridge.getShareEntity(handle));
        assertEquals(2, entities.length());
        String index = entities.getJSONObject(0).getString("index");
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            assertEquals("image/*", entities.getJSONObject(i).getString("type"));
            names.add(entities.getJSONObject(i).getString("data"));
        }
        assertTrue(names.containsAll(Arrays.asList("a.png", "b.png")));

        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        web(intrum.webView).getWebChromeClient().onShowFileChooser(intrum.webView, callback, chooserParams("attachment/" + index));
        assertEquals(2, picked[0].length);
        assertTrue(Arrays.asList(picked[0]).containsAll(Arrays.asList(a, b)));
        assertTrue(Constants.sharedFilesBuffer.isEmpty());
    }

    @Test
    public void pageClosesNoticesAndUnlockPostsTheKeptOnes() {
        Robolectric.buildActivity(Intrum.class).setup();
        ShadowNotificationManager notices = shadowOf(manager());
        manager().notify("intrum_new_events", 50012, new Notification());
        manager().notify("intrum_new_events", 60004, new Notification());
        Constants.bridge.closeNotification("task", "12");
        assertNull(notices.getNotification("intrum_new_events", 50012));
        assertNotNull(notices.getNotification("intrum_new_events", 60004));
        Constants.bridge.closeAllNotifications();
        assertEquals(0, notices.size());

        Notification kept = new Notification();
        Constants.lastNotice.add(new QueuedNotice("intrum_new_events", 90033, kept));
        Constants.lastNotice.add(null);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(0);
        assertEquals(kept, notices.getNotification("intrum_new_events", 90033));
        assertTrue(Constants.lastNotice.isEmpty());
    }

    static WebChromeClient.FileChooserParams chooserParams(String... acceptTypes) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            public String[] getAcceptTypes() {
                return acceptTypes;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        };
    }
}
