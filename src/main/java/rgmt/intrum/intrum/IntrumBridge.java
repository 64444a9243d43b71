/*
 * Exposes native Android services to a page running in a WebView and carries results back into
 * that page. The page calls the @JavascriptInterface methods directly. Native code answers either
 * with a return value or, when the work is asynchronous, by posting a script through injectJs; the
 * page then collects the payload with a getter such as getResponseById, propagateInappNoticeArgs
 * or getShareEntity. Network calls build an https URL from the current host and send the JSON
 * params as a single form or query field with a PHPSESSID cookie. Responses are kept in DBCache
 * under an MD5 of URL and params. State is shared with the rest of the app through Constants (root
 * URL, session id, domain, notification bookkeeping), so the static entry points work without an
 * instance.
 */
package rgmt.intrum.intrum;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.zip.CRC32;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to the main WebView. Methods that cast context expect it to be the Intrum
 * activity, and methods that start activities for results expect an Activity.
 */
public class IntrumBridge
{

    /**
     * Host context. Several methods cast it to Intrum or Activity, so any other kind of Context
     * makes those methods throw ClassCastException.
     */
    Context context = null;
    /**
     * Main WebView. injectJs and the cache-clearing methods do nothing while it is null, and
     * openExternalLink reads its current URL to resolve relative links.
     */
    private WebView webView = null;
    private static final String TAG = "IntrumBridge";
    /**
     * Directory that the clear-cache methods remove recursively through deleteFiles.
     */
    private String cacheDir = "";
    private DBCache cache = null;
    /**
     * Host that nativePostRequest uses to build URLs. It starts as Constants.domain, is replaced
     * by the stored domain in the constructor, and is replaced again by saveHostname.
     */
    private String hostname = null;
    /**
     * Static so that staticNativePostRequest can read it too. It stays empty until a constructor
     * runs with stored settings present; until then the cookie carries an empty timezone value.
     */
    private static String timezone = "";

    /**
     * Holds the names of the page's callback functions, as set by setMessengerListeners.
     */
    private MessengerListeners listeners = new MessengerListeners();
    /**
     * These three are looked up from the Intrum activity on first use and then reused.
     */
    private RelativeLayout layoutExternal = null;
    private WebView webViewExternal = null;
    private CookieManager cookieManager = null;
    /**
     * Sent as PHPSESSID by nativePostRequest. It is filled from the database at start and replaced
     * by saveSession.
     */
    private String session_id = "";

    HashMap<String, String> responses = new HashMap<String, String>(); // file upload responses, keyed by generated uid
    /**
     * Backing store for getNoticeSetting and saveNoticeSetting. The file name comes from a string
     * resource.
     */
    private SharedPreferences sharedPref = null;

    public IntrumBridge(final Context context, WebView webView, final DBCache cache, String cacheDir)
    {
        this.context = context;
        this.webView = webView;
        this.cache = cache;
        this.cacheDir = cacheDir;

        // Fallback host, kept when no domain has been stored.
        hostname = Constants.domain;

        Log.d(TAG, "Restore settings from DB...");
        // When settings.present is false, hostname, session_id and the static timezone all keep
        // their defaults.
        IntrumSettings settings = cache.getSettings();
        if (settings.present)
        {
            Log.d(TAG, "Settings preset = true");
            if (!settings.domain.isEmpty()) {
                this.hostname = settings.domain;
                // saveHostname updates this same pair later, so the field and the root URL stay in
                // step.
                Constants.root_url = "https://" + this.hostname + "/";
                Log.d(TAG, "Restored hostname from db => " + this.hostname);
            }

            if (!settings.session_id.isEmpty()) {
                session_id = settings.session_id;
                // Mirrored into Constants so that the static request path starts with the same
                // session.
                Constants.session_id = settings.session_id;
                Log.d(TAG, "Restored session_id from db => " + this.session_id);
            }

            // The calendar is set to GMT, but SimpleDateFormat formats with its own default zone.
            // The text is therefore the device's local UTC offset, in the form the ZZZZZ pattern
            // gives.
            Date curDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault()).getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ZZZZZ", Locale.getDefault());
            String tztimezone = simpleDateFormat.format(curDate);
            Log.d(TAG, "TimeZone: " + tztimezone);
            try {
                // URL-encoding turns characters such as '+' and ':' into percent escapes before
                // the value is placed in a Cookie header. If the charset name were rejected, the
                // raw offset is kept instead.
                timezone = URLEncoder.encode(tztimezone, "utf-8");
            } catch (UnsupportedEncodingException e) {
                timezone = tztimezone;
            }

        }

        sharedPref = context.getSharedPreferences(context.getString(R.string.preferences_filename), Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public boolean isOffline()
    {
        // Offline means that staticIsNetworkAvailable finds no connected active network.
        return !isNetworkAvailable();
    }

    @JavascriptInterface
    public void copyToClipboard(String string) {
        // The clip label is the app name, and only plain text is placed on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getResources().getText(R.string.app_name), string);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void serverVersionInfo(String version, String suffix) {

        String curversion = cache.getVersionInfo();
        Log.d(TAG, "Version info: " + version + " [" + suffix + "], old: " + curversion);
        // Caches are dropped only when the reported version differs from the stored one (case
        // ignored) and the stored one is not the literal 1.0.000000. For example, stored 2.1 with
        // reported 2.2 clears everything; stored 1.0.000000 only records the new value.
        if (!curversion.equalsIgnoreCase(version) && !curversion.equalsIgnoreCase("1.0.000000")) {
            Log.d(TAG, "Clear cached filers");
            clearFilesCache();
            // The web cache is cleared at once if the app page has loaded. Otherwise a flag is
            // left on the main activity for a later clear.
            if (Constants.intrum != null) {
                if (Constants.intrum.isAppPageLoaded)Constants.clearWebCache();
                else {
                    Log.d(TAG, "Clear web cache planned");
                    Constants.intrum.plannedClearWebCache = true;
                }
            }
        }

        // Recorded in every case, so the next call compares against this version.
        cache.updateVersionInfo(version, suffix);

    }

    @JavascriptInterface
    public void clearFilesCache() {
        // Order: request rows and file rows in the database, then files on disk, then the WebView
        // cache. Failures in the database or disk steps propagate to the caller here.
        cache.clearRequestsCache();
        cache.clearFilesCache();
        deleteFiles(cacheDir);
        if (webView != null) {
            try {
                // WebView methods must run on its UI thread, while bridge calls arrive on another
                // thread, so the clear is posted.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearCache(true);
                    }
                });
            }catch (Exception e) {
                Log.e(TAG, "webView.clearCache error: " + e.getMessage());
            }
        }
    }

    @JavascriptInterface
    public void clearCache() {

        if (webView != null) {
            try {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.clearCache(true);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "webView.clearCache error: " + e.getMessage());
            }
        }

        // Unlike clearFilesCache, database and disk failures here are caught and logged rather
        // than thrown back to the page.
        try
        {
            cache.clearRequestsCache();
            cache.clearFilesCache();
            deleteFiles(cacheDir);
        }catch (Exception e) {
            Log.e(TAG, "clearCache error: " + e.getMessage());
        }

    }

    @JavascriptInterface
    public void clearWebCache() {
        Constants.clearWebCache();
    }

    @JavascriptInterface
    public void forceCacheLoad() {
        Constants.forceCacheLoad();
    }

    @JavascriptInterface
    public void clearAuthData() {
        IntrumSettings settings = cache.getSettings();
        // The unsubscribe body is assembled from the stored push token and the device name, with
        // the values inserted as raw text into JSON.
        String js = "{token: \"" + settings.push_token + "\", os: \"android\", device: \"" + Devices.getDeviceName() + "\"}";

        RequestOptions opts = new RequestOptions();
        // With use_if_online false, nativePostRequest does not answer from its cache while online,
        // so an online logout reaches the server. When offline the cache is still consulted.
        opts.use_if_online = false;
        String responseBody = "";
        try {
            responseBody = nativePostRequest("/m/push/del/", js, opts);
            JSONObject rjson = new JSONObject(responseBody);
            // org.json's getString turns a boolean true into "true", so both a boolean and a
            // string success value match here.
            if (rjson.getString("success").equalsIgnoreCase("true")) {
                Log.d(TAG, "Push unsubscribe complete");
            }else{
                Log.d(TAG, "Error occured while unsubscribing. See some data: params = "+js+"; resp = "+responseBody);
            }
        } catch (Exception e) {
            Log.d(TAG, "Error occured while unsubscribing. See some data: params = "+js+"; resp = "+responseBody);
            Log.d(TAG, "Push subscribe ERROR: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Local cleanup runs whether or not the server call worked. The domain is kept, and login,
        // password and password hash are blanked.
        cache.clearRequestsCache();
        cache.clearFilesCache();
        cache.updateAuthSettings(settings.domain, "", "", "");
        Constants.clearWebCache();
    }

    @JavascriptInterface
    public void closeApplication() {
        try {
            ((Intrum)context).finish();
        }catch (Exception e) {
            Log.d(TAG, "Close app error:" + e.getMessage());
        }
    }

    @JavascriptInterface
    public void saveAuthData(String domain, String login, String password) {
        IntrumSettings settings = cache.getSettings();
        // The trimmed input is compared with the stored values. If nothing changed, neither the
        // database nor the host is touched.
        if (settings.domain.equals(domain.trim()) && settings.login.equals(login.trim()) && settings.password.equals(password.trim())) {
            Log.d(TAG, "AuthData not Changed: " + domain + ", " + login);
            return;
        }
        String dom = domain.trim();
        // A name without a dot is treated as a subdomain and given the fixed portal suffix; for
        // example, "acme" is stored as acme followed by that suffix. Anything containing a dot is
        // stored as typed, trimmed.
        if (!dom.contains(".")) {
            dom = domain.trim()+".portal.example";
        }
        Log.d(TAG, "saveAuthData: " + domain + ", " + login);
        // Stores the trimmed password together with its MD5 hex.
        cache.updateAuthSettings(dom, login.trim(), password.trim(), md5(password.trim()));
        // Switches the request host immediately, so the next nativePostRequest goes to the new
        // domain.
        saveHostname(dom);
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        // pushRegister can return an empty token while a refresh is still pending. That empty
        // value is stored and returned as is.
        String token = pushRegister();
        cache.updatePushToken(token);
        // The device field joins the model name and the 8-hex-digit identity with " - ".
        String info = Devices.getDeviceName() + " - " + getUniquePhoneIdentity();
        return "{\"token\": \"" + token + "\", \"os\": \"android\", \"device\": \"" + info + "\"}";
    }

    @JavascriptInterface
    public void closeNotification(String event, String onId) {
        // Passes "0" as the parent id, which only affects the extconference case.
        closeNotificationStatic(context, event, onId, "0");
    }

    @JavascriptInterface
    public void closeAllNotifications() {
        // Both values null makes closeNotificationStatic cancel every notification and then return
        // before the per-event logic.
        closeNotificationStatic(context, null, null, null);
    }

    public static void closeNotificationStatic(Context ctx, String event, String onId, String onPId) {
        // The NotificationManager is fetched once and cached in Constants for every later call.
        if (Constants.notifManager == null) {
            try {
                Constants.notifManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            } catch (Exception e) {
                Log.d("DEBUG", e.toString());
            }
        }
        if (event == null && onId == null) {
            Constants.notifManager.cancelAll();
        }

        // With a null event, nothing further is cancelled, even when onId is set.
        if (event == null) return;
        // Each event family owns a block of notification ids, and the id cancelled is the block
        // start plus the numeric onId. For example, event "task" with onId "42" gives 50000 + 42 =
        // 50042. The matching unread set also drops onId.
        int startNum = 160000,
                idPos = 0,
                pidPos = 0;

        switch(event.toLowerCase()) {
            case "remind":
            case "reminder":
                Constants.unreadedReminders.remove(onId);
                startNum = 90000;
                break;

            case "task":
            case "tasks":
                Constants.unreadedTasks.remove(onId);
                startNum = 50000;
                break;

            case "message":
            case "messages":
            case "dialog":
                Constants.unreadedMessages.remove(onId);
                Constants.unreadedMessagesContent.remove(onId);
                startNum = 10000;
                break;

            // Leaves startNum at its initial 160000, the same base that the extconference block
            // builds on.
            case "customer":
                break;

            case "request":
            case "requestcharge":
                startNum = 110000;
                break;

            case "article":
                startNum = 120000;
                break;

            case "deal":
            case "salecharge":
            case "sale":
                startNum = 130000;
                break;

            case "stock":
                startNum = 190000;
                break;

            case "extconference":
                // Here the block is shifted by the parent id. onPId "3" with onId "7" gives a
                // start of 160003, removes unread key "10" (7 + 3), and cancels 160003 + 7 =
                // 160010. Ids that fail to parse count as 0.
                try {
                    pidPos = Integer.parseInt(onPId);
                }catch (Exception ee){}
                startNum = 160000 + pidPos;

                try {
                    idPos = Integer.parseInt(onId);
                }catch (Exception ee){}

                Constants.unreadedExternalMessages.remove(String.valueOf(idPos + pidPos));
                break;

            case "conference":
            case "conferencemessage":
                Constants.unreadedConferenceMessages.remove(onId);
                startNum = 60000;
                break;

            case "readGrouped":
            // Events not listed use block 0, so the cancelled id equals the parsed onId.
            default:
                startNum = 0;
                break;

        }

        // onId is parsed again here for every event. An empty or non-numeric onId leaves idPos as
        // it was: 0, except after the extconference case.
        if (onId != null && !onId.isEmpty()) {
            try {
                idPos = Integer.parseInt(onId);
            }catch (Exception e){}
        }

        int noticeId = startNum + idPos;
        Log.d(TAG, "notifManager.cancel: intrum_new_events; noticeId = " + noticeId);
        // Cancel only matches a notification posted with this same tag and id.
        Constants.notifManager.cancel("intrum_new_events", noticeId);

        // remove from stored notices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Matching queued notices are dropped from Constants.lastNotice as well. removeIf
            // needs API 24; on older releases the survivors are copied out and refilled into the
            // same list object.
            Constants.lastNotice.removeIf(item -> item.noticeId == noticeId);
        }else{
            ArrayList<QueuedNotice> new_list = new ArrayList<>();
            for (int i=0; i < Constants.lastNotice.size(); i++) {
                if (Constants.lastNotice.get(i).noticeId != noticeId) {
                    new_list.add(Constants.lastNotice.get(i));
                }
            }
            Constants.lastNotice.clear();
            Constants.lastNotice.addAll(new_list);
        }

    }


    public static String getUniquePhoneIdentity(Context cx) {

        // A null context yields an empty string rather than an id.
        if (cx == null) {
            return "";
        }

        // Starts from ANDROID_ID and appends one digit per build property: the property's length
        // modulo 10. For example, a BRAND of length 6 adds "6", and a MODEL of length 12 adds "2".
        String m_szDevIDShort = Settings.Secure.getString(cx.getContentResolver(), Settings.Secure.ANDROID_ID);

        m_szDevIDShort += Build.BOARD.length() % 10;

        m_szDevIDShort += Build.BRAND.length() % 10;

        m_szDevIDShort += Build.CPU_ABI.length() % 10;

        m_szDevIDShort += Build.DEVICE.length() % 10;

        m_szDevIDShort += Build.MANUFACTURER.length() % 10;

        m_szDevIDShort += Build.MODEL.length() % 10;

        m_szDevIDShort += Build.PRODUCT.length() % 10;

        // SERIAL is read by reflection. When that fails, the literal "serial" is hashed instead.
        String serial = "serial";
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
        }catch (Exception e) {
            // SERIAL not readable, keep the default
        }

        // The two String hashCodes, each sign-extended to 64 bits, become the high and low halves
        // of a UUID. The UUID's text form is then run through CRC32.
        UUID uuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());

        String result = uuid.toString();

        CRC32 crc = new CRC32();
        crc.update(result.getBytes());
        // A CRC32 value fits in 32 bits and is printed as exactly eight upper-case hex digits with
        // leading zeros; for example, 0x1A2B becomes 00001A2B.
        String szDevIDShort = String.format("%08X", crc.getValue());

        return szDevIDShort;
    }

    public String getUniquePhoneIdentity() {
        return getUniquePhoneIdentity(this.context);
    }


    @JavascriptInterface
    public String getAuthData() {
        IntrumSettings settings = cache.getSettings();
        // Domain, login and password are joined by two spaces each, and a null login or password
        // is left out.
        String data = settings.domain;
        if (settings.login != null) {
            data += "  " + settings.login;
        }
        if (settings.password != null) {
            data += "  " + settings.password;
        }
        return data;
    }

    @JavascriptInterface
    public String getAuthDomain() {
        // Each of these getters reloads the whole settings row from DBCache.
        return cache.getSettings().domain;
    }

    @JavascriptInterface
    public String getAuthLogin() {
        return cache.getSettings().login;
    }

    @JavascriptInterface
    public String getAuthPassword() {
        return cache.getSettings().password;
    }


    @JavascriptInterface
    public void saveUserData(String data) {
        Log.d(TAG, "saveUserData: " + data);
        // Stored as the string the page passes, without parsing.
        cache.updateUserSettings(data);
    }

    @JavascriptInterface
    public void saveSession(String session_id) {
        Log.d(TAG, "New session is set: " + session_id);
        // Updates this instance and the database. Constants.session_id, used by the static request
        // path, is not touched here.
        this.session_id = session_id;
        cache.updateSessionSettings(session_id);
        Log.d(TAG, "Now session id is: " + this.session_id);
    }

    @JavascriptInterface
    public void showWaitAuth() {

        // Bridge calls run off the UI thread, so the progress view is changed through
        // runOnUiThread on the Intrum activity.
        final Intrum mainActivity = (Intrum)this.context;

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mainActivity.showAuthProgress();
            }
        });

    }

    @JavascriptInterface
    public void hideWaitAuth() {

        final Intrum mainActivity = (Intrum)this.context;

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mainActivity.hideAuthProgress();
            }
        });

    }

    @JavascriptInterface
    public void saveHostname(String hostname) {
        Log.d(TAG, "New hostname is set: " + hostname);
        // Only this instance's host and Constants.root_url change. staticNativePostRequest reloads
        // Constants.domain from the database instead.
        this.hostname = hostname;
        Constants.root_url = "https://" + this.hostname + "/";
    }

    @JavascriptInterface
    public String loadUserData() {
        return cache.getUserData();
    }

    @JavascriptInterface
    public void setMessengerListeners(String onMessageReceived/*1*/, String onMessageDelivery/*2*/, String onOnlineList/*3*/, String onTaskMessageReceived/*4*/,
                                      String onTaskMsgDelivery/*5*/, String onTaskNotice/*6*/, String onRemindNotice/*7*/,
                                      String onConnected/*8*/, String onDisconnected/*9*/)
    {

        // Only function names are kept here, as strings; no page objects are held.
        listeners.onMessageReceived = onMessageReceived;
        listeners.onMessageDelivery = onMessageDelivery;
        listeners.onOnlineList = onOnlineList;
        listeners.onTaskMessageReceived = onTaskMessageReceived;
        listeners.onTaskMsgDelivery = onTaskMsgDelivery;
        listeners.onTaskNotice = onTaskNotice;
        listeners.onRemindNotice = onRemindNotice;
        listeners.onConnected = onConnected;
        listeners.onDisconnected = onDisconnected;
    }

    @JavascriptInterface
    public String getResponseById(String respId) {
        // Unknown ids yield an empty string. Reading does not remove the entry, so the same id can
        // be fetched again.
        if (this.responses.containsKey(respId)) {
            return this.responses.get(respId);
        }
        return "";
    }

    @JavascriptInterface
    public void firePermissionEvent(String name, boolean allowed) {
        // The name goes into a single-quoted JavaScript string and the flag as a bare literal; for
        // example, OVERLAY denied gives window.permissionEvent('OVERLAY',false).
        injectJs("firePermissionEvent", "window.permissionEvent('" + name + "'," + allowed + ")");
    }

    @JavascriptInterface
    public boolean checkPermission(String name, boolean international) {
        // The same check without forcing the settings screen open.
        return checkPermission(name, international, false);
    }

    @JavascriptInterface
    public boolean checkPermission(String name, boolean international, boolean force) {
        boolean allowed = false;

        // Only OVERLAY is recognised. Below API 23 overlays need no grant, so it counts as
        // allowed. Any other name returns false and opens nothing.
        switch (name) {
            case "OVERLAY":
                allowed = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    allowed = false;
                }
                break;


            default:
                allowed = false;
                break;
        }

        // With international set and the permission missing, or force set, the user is sent to
        // grant it. The main activity opens the overlay settings screen when it exists; otherwise
        // PermissionsActivity is started. FLAG_ACTIVITY_NEW_TASK lets that start work from a
        // context that is not an activity.
        if (international) {
            if (!allowed || force) {
                switch (name) {
                    case "OVERLAY":
                        if (Constants.intrum != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + Constants.packageName));
                                Constants.intrum.startActivityForResult(intent, Intrum.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                            }
                        }else{
                            Intent intent = new Intent(context, PermissionsActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            context.startActivity(intent);
                        }
                        break;
                }
            }
        }

        // The value reflects the state before any settings screen was opened.
        return allowed;
    }

    @JavascriptInterface
    public String request(String id, String method, String okfunc, String params, String opts, String failfunc)
    {

        try {
            // The work runs on a new thread and an empty string is returned at once, so any result
            // has to reach the page later through injected script. Exceptions from creating or
            // starting the thread are swallowed.
            RequestThread requestThread = new RequestThread(this, id, method, okfunc, failfunc, params, opts);
            requestThread.start();
        } catch (Exception e) {
        }

        Log.d(TAG, "Native request called [ "+id+" ]: " + params + " : " + opts);

        return "";
    }

    public void injectRequestComplete(String requestId, boolean success, String okFunc, String failFunc)
    {
        // For example, success with okFunc "onOk" and id "r1" injects onOk("r1").
        String func = (success ? okFunc :  failFunc), jsCode = func + "(\"" + requestId + "\")";
        injectJs("injectRequestComplete", jsCode);
    }

    public void injectInappNotice(ArrayMap<String, Object> mapData)
    {
        // The id is "appnotice" plus Unix seconds. Two notices in the same second share an id, and
        // the second overwrites the first in the buffer.
        String requestId = "appnotice" + String.valueOf(new Date().getTime()/1000);

        JSONObject json = new JSONObject();
        // Fallback payload when a value cannot be put into the JSON.
        String jsonString = "{\"isExist\": false}";
        try {
            json.put("isExist", true);
            for (Map.Entry<String, Object> entry : mapData.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            jsonString = json.toString();
        } catch (JSONException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        // The payload is parked in the Constants buffer and only its id is injected. The page
        // pulls the payload with propagateInappNoticeArgs.
        Constants.inappNoticesBuffer.put(requestId, jsonString);
        injectJs("injectInappNotice", "window.injectInappNotice(\"" + requestId + "\")");
    }

    @JavascriptInterface
    public String propagateInappNoticeArgs(String requestId) {
        // One-shot: the entry is removed on read. Unknown or already consumed ids get {"isExist":
        // false}, the same shape as the build fallback.
        if (Constants.inappNoticesBuffer.containsKey(requestId)) {
            String inappNoticeArgs = Constants.inappNoticesBuffer.get(requestId);
            Constants.inappNoticesBuffer.remove(requestId);
            return inappNoticeArgs;
        }
        return "{\"isExist\": false}";
    }


    @JavascriptInterface
    public void vibrate(final int timeout) {
        // The timeout is in milliseconds. A missing vibrator service is ignored.
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.vibrate(timeout);
    }


    @JavascriptInterface
    public void showGeoLocation(String elemId, String pos)
    {
        // The result returns to the activity under request code REQUEST_POINT, which is why
        // context must be an Activity.
        Intent intent = new Intent(context, GeoActivity.class);
        intent.putExtra("elem_id", elemId);
        intent.putExtra("pos", pos);
        ((Activity)context).startActivityForResult(intent, Constants.REQUEST_POINT);
    }


    @JavascriptInterface
    public void showUploadFileDialog(String elemId, String taskId, String stepId)
    {
        Log.d(TAG, "UploadFileDialog");
        // justPhoto false opens the general file picker mode. The session, task and step travel
        // with it so PhotoActivity can upload on its own.
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("field_id", elemId);
        intent.putExtra("justPhoto", false);
        intent.putExtra("session_id", session_id);
        intent.putExtra("task_id", taskId);
        intent.putExtra("task_step", stepId);

        ((Activity)context).startActivityForResult(intent, Constants.REQUEST_FILE);
    }

    @JavascriptInterface
    public void uploadFormProcess(String formId, String formData) {
        Log.d(TAG, "uploadFormProcess: " + formData);
        // Uses the same REQUEST_FILE code as the upload dialog, so both results arrive through one
        // path in the activity.
        Intent intent = new Intent(context, PhotoActivity.class);
        intent.putExtra("formId", formId);
        intent.putExtra("formData", formData);

        ((Activity)context).startActivityForResult(intent, Constants.REQUEST_FILE);
    }

    /**
     * Base64 keeps quotes and backslashes in formData from ending the JavaScript string literal
     * built at the end.
     */
    public void fireFormUploadComplete(String formId, String formData) {
        String jsonResponseBase64 = "";
        Log.d(TAG, "fireFormUploadComplete: " + formId + "; " + formData);

        JSONObject jsonResponse = new JSONObject();
        JSONObject detail = new JSONObject();
        // The shape is {"detail":{"xhr":"","data":formData}}. If building fails, whatever was put
        // so far is encoded.
        try {
            detail.put("xhr", "");
            detail.put("data", formData);
            jsonResponse.put("detail", detail);
        }catch (Exception e) {
            Log.e("DEBUG", "Error on response json build: " + e.getLocalizedMessage());
        }

        try {
            Log.d(TAG, jsonResponse.toString());
            jsonResponseBase64 = Base64.encodeToString(jsonResponse.toString().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        }catch (Exception e) {
            Log.e("DEBUG", "jsonResponseBase64 encode error: " + e.getMessage());
        }

        injectJs("fireFormUploadComplete", "window.fireFormResponseEvent(\"" + formId + "\", \"" + jsonResponseBase64 + "\")");
    }

    public void setFieldValue(String fieldId, String response) {
        injectJs("setFieldValue", "window.html._setFieldValue(\"" + fieldId + "\", \"" + response + "\")");
    }

    public void setGeoResponse(String fieldId, String response) {
        injectJs("setGeoResponse", "window.html._geoResponse(\"" + fieldId + "\", \"" + response + "\")");
    }

    public void setFileUploadCanceled(String fieldId) {
        injectJs("setFileUploadCanceled", "window.html._fileUploadCanceled(\"" + fieldId + "\")");
    }

    public void setFileUploadResponse(String fieldId, String response) {
        // Only a five-character key crosses into JavaScript, and the page fetches the full
        // response through getResponseById. A key that repeats overwrites the earlier response.
        String rspUid = generateUid(5);
        this.responses.put(rspUid, response);

        injectJs("setFileUploadResponse", "window.html._fileUploadResponse(\"" + fieldId + "\", \"" + rspUid + "\")");
    }

    public String generateUid(int len) {
        // Adds milliseconds to Math.random(), giving a double, turns it to text, hashes it with
        // MD5, and keeps the first len hex characters. len must be between 0 and 32, or substring
        // throws.
        return md5((new Date().getTime() + Math.random()) + "").substring(0, len);
    }


    @JavascriptInterface
    public void refreshPushToken() {
        // The old token is deleted first, then a new one is requested. The new token arrives
        // asynchronously and is saved, not returned.
        pushUnregister();
        queueTokenResresh();
    }

    public void queueTokenResresh()
    {
        // On success the token is written to the "_" preferences under the key "firebase". Failure
        // is only logged.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(s -> {

            Log.d(TAG, "TOKEN getInstanceId().addOnSuccessListener(" + s + ")");
            SharedPreferences mPrefs = context.getSharedPreferences("_",0);
            mPrefs.edit().putString("firebase", s).apply();

        }).addOnFailureListener(e -> Log.e(TAG, "TOKEN ERROR: " + e.getLocalizedMessage()));
    }

    void alterGetToken() {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener((Executor) this, s -> {
            Log.e("newToken", s);
        });
    }

    public String pushRegister()
    {
        // Reads the saved token. When it is empty a refresh is queued, but this call still returns
        // the empty token.
        String token = IntrumFirebaseListenerService.getSavedToken(context);
        if (token.isEmpty()) {
            queueTokenResresh();
        }

        Log.d(TAG, "TOKEN = " + token);
        return token;
    }


    public boolean pushUnregister()
    {
        // Deletion runs asynchronously, and the method returns false in every case.
        FirebaseMessaging.getInstance().deleteToken();

        return false;
    }

    /**
     * Produces lower-case hex of the MD5 digest. Each byte is masked to 0..255 and padded to two
     * digits: byte -1 gives "ff", byte 10 gives "0a", 32 characters in all. Input bytes use the
     * platform default charset.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static DefaultHttpClient getThreadSafeClient() {

        // The first client only supplies the default params and scheme registry. The returned
        // client reuses them with a thread-safe connection manager, and each call builds a new
        // one.
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);

        return client;
    }

    public String nativePostRequest(String _address, String params, RequestOptions options) throws Exception
    {
        String responseBody = null;
        String _url = "https://" + this.hostname + _address;
        // The cache key is the MD5 of URL, a colon and params, so the same endpoint with different
        // params is a separate entry.
        String reqKey = md5(_url + ":" + params);
        CachedRequest cachedRequest = new CachedRequest();

        boolean netOk = isNetworkAvailable();

        if (!netOk || (netOk && options.use_if_online)) { // offline: always try the cache; online: only if the options allow it
            cachedRequest = cache.getResponse(reqKey);
        }

        Log.d(TAG, "Requested _url = " + _url + "; params: " + params);

        // A cache hit bumps the hit count and returns without any network call.
        if (cachedRequest.founded) {
            responseBody = cachedRequest.response;
            Log.d(TAG, "Resp [cache;hits=" + cachedRequest.hits + ";date="+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cachedRequest.date_time)+"]: " + responseBody);
            cache.increaseRequestHitsCount(reqKey);
            Log.d(TAG, "Resp [nocache]: " + responseBody);
            return responseBody;
        }

        DefaultHttpClient httpClient = getThreadSafeClient();


        // request_type "post" is matched ignoring case. Any other value sends a GET.
        if (options.request_type.equalsIgnoreCase("post")) {
            Log.d(TAG, "POST TO: " + _url);
            HttpPost httpPost = new HttpPost(_url);
            HttpResponse response;
            HttpEntity entity;

            try {
                List<NameValuePair> nameValuePairList = new ArrayList<>(2);
                JSONObject jsonFromString;
                // The literal params "false" sends an empty object; anything else must be a valid
                // JSON object. The whole JSON travels in one form field, json_to_post, URL-encoded
                // as UTF-8. For example, {"a":1} becomes json_to_post=%7B%22a%22%3A1%7D.
                if(params.equalsIgnoreCase("false")) {
                    jsonFromString = new JSONObject();
                } else jsonFromString = new JSONObject(params);
                nameValuePairList.add(new BasicNameValuePair("json_to_post", jsonFromString.toString()));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));

                Log.d(TAG, "POST params: " + EntityUtils.toString(httpPost.getEntity()));

                // The Cookie header is built by hand from the session id and the static timezone
                // value.
                httpPost.addHeader("Cookie", "PHPSESSID="+session_id+";timezone="+timezone);
                Log.d(TAG, "PHPSESSID SET TO: " + session_id);

                response = httpClient.execute(httpPost);
                entity = response.getEntity();

                responseBody = EntityUtils.toString(entity);
                Log.d(TAG, "Response body: " + responseBody);

                // add to cache (ignore login page)
                if (!responseBody.contains("<title>Вход</title>")) {
                    // Only successful responses are stored. On any exception below, nothing is
                    // cached and the exception goes back to the caller.
                    cache.addRequest(_address, reqKey, responseBody);
                }

            } catch (ClientProtocolException e) {
                Log.d(TAG, "client proto err");
                throw e;
            } catch (IOException e) {
                Log.d(TAG, "io error");
                throw e;
            } catch (Exception e) {
                Log.d(TAG, "json parse error");
                throw e;
            }
        } else {
            Log.d(TAG, "GET TO: " + _url);
            HttpGet httpGet = new HttpGet(_url);
            HttpResponse response;
            HttpEntity entity;

            try {
                List<NameValuePair> nameValuePairList = new ArrayList<>(2);
                // GET has no "false" special case: params must parse as a JSON object, or the
                // JSONException is rethrown to the caller.
                JSONObject jsonFromString = new JSONObject(params);
                nameValuePairList.add(new BasicNameValuePair("json_to_get", jsonFromString.toString()));
                String paramString = URLEncodedUtils.format(nameValuePairList, "utf-8");

                Log.d(TAG, "GET params: " + paramString);

                httpGet.addHeader("Cookie", "PHPSESSID="+session_id+";timezone="+timezone);
                Log.d(TAG, "PHPSESSID SET TO: " + session_id);

                // Replaces the URI with one carrying json_to_get as the query string, e.g.
                // ...?json_to_get=%7B%7D for empty params.
                httpGet.setURI(new URI(_url + "?" + paramString));
                response = httpClient.execute(httpGet);
                entity = response.getEntity();

                responseBody = EntityUtils.toString(entity);
                Log.d(TAG, "Response body: " + responseBody);

                // add to cache (ignore login page)
                if (!responseBody.contains("<title>Вход</title>")) {
                    cache.addRequest(_address, reqKey, responseBody);
                }


            } catch (ClientProtocolException e) {
                Log.d(TAG, "client proto err");
                throw e;
            } catch (IOException e) {
                Log.d(TAG, "io error");
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "json parse error");
                throw e;
            }
        }

        Log.d(TAG, "Resp [nocache]: " + responseBody);

        return responseBody;
    }

    public static String staticNativePostRequest(Context ctx, String _address, String params, RequestOptions options) throws Exception
    {
        // The shared DBCache is created lazily. Constants.domain is reloaded from the database on
        // every call, so this path follows the stored domain, not saveHostname.
        if (Constants.cache == null) {
            Constants.cache = new DBCache(ctx);
        }
        Constants.domain = Constants.cache.getSettings().domain;

        Log.d(TAG, "Constants.domain = " + Constants.domain);

        // use cached session id
        if (Constants.session_id.isEmpty()) {
            // Filled from the database only when empty. A null stored value becomes an empty
            // string.
            Constants.session_id = Constants.cache.getSettings().session_id;
            if (Constants.session_id == null) {
                Constants.session_id = "";
            }
        }

        String responseBody = null;
        String _url = "https://" + Constants.domain + _address;
        String reqKey = md5(_url + ":" + params);
        CachedRequest cachedRequest = new CachedRequest();

        boolean netOk = staticIsNetworkAvailable(ctx);

        if (!netOk || (netOk && options.use_if_online)) { // offline: always try the cache; online: only if the options allow it
            cachedRequest = Constants.cache.getResponse(reqKey);
        }

        // The params are not logged: on session renewal they carry the stored password
        Log.d(TAG, "Requested _url = " + _url);

        DefaultHttpClient httpClient = getThreadSafeClient();


        if (options.request_type.equalsIgnoreCase("post")) {
            Log.d(TAG, "POST TO: " + _url);
            HttpPost httpPost = new HttpPost(_url);
            HttpResponse response;
            HttpEntity entity;

            try {
                List<NameValuePair> nameValuePairList = new ArrayList<>(2);
                JSONObject jsonFromString;
                if(params.equalsIgnoreCase("false")) {
                    jsonFromString = new JSONObject();
                } else jsonFromString = new JSONObject(params);
                nameValuePairList.add(new BasicNameValuePair("json_to_post", jsonFromString.toString()));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairList, HTTP.UTF_8));

                // Only the body size is logged here, not its content.
                Log.d(TAG, "POST params: " + httpPost.getEntity().getContentLength() + " bytes");

                // Uses the shared Constants.session_id and the static timezone, not any instance
                // field.
                httpPost.addHeader("Cookie", "PHPSESSID="+Constants.session_id+";timezone="+timezone);
                Log.d(TAG, "PHPSESSID SET TO: " + Constants.session_id);

                response = httpClient.execute(httpPost);
                entity = response.getEntity();

                responseBody = EntityUtils.toString(entity);
                Log.d(TAG, "Response body: " + responseBody);

                // add to cache (ignore login page)
                if (!responseBody.contains("<title>Вход</title>")) {
                    Constants.cache.addRequest(_address, reqKey, responseBody);
                }

            } catch (ClientProtocolException e) {
                Log.d(TAG, "client proto err");
                throw e;
            } catch (IOException e) {
                Log.d(TAG, "io error");
                throw e;
            } catch (Exception e) {
                Log.d(TAG, "json parse error");
                throw e;
            }
        } else {
            Log.d(TAG, "GET TO: " + _url);
            HttpGet httpGet = new HttpGet(_url);
            HttpResponse response;
            HttpEntity entity;

            try {
                List<NameValuePair> nameValuePairList = new ArrayList<>(2);
                JSONObject jsonFromString = new JSONObject(params);
                nameValuePairList.add(new BasicNameValuePair("json_to_get", jsonFromString.toString()));
                String paramString = URLEncodedUtils.format(nameValuePairList, "utf-8");

                Log.d(TAG, "GET params: " + paramString);

                httpGet.addHeader("Cookie", "PHPSESSID="+Constants.session_id+";timezone="+timezone);
                Log.d(TAG, "PHPSESSID SET TO: " + Constants.session_id);

                httpGet.setURI(new URI(_url + "?" + paramString));
                response = httpClient.execute(httpGet);
                entity = response.getEntity();

                responseBody = EntityUtils.toString(entity);
                Log.d(TAG, "Response body: " + responseBody);

                // add to cache (ignore login page)
                if (!responseBody.contains("<title>Вход</title>")) {
                    Constants.cache.addRequest(_address, reqKey, responseBody);
                }


            } catch (ClientProtocolException e) {
                Log.d(TAG, "client proto err");
                throw e;
            } catch (IOException e) {
                Log.d(TAG, "io error");
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "json parse error");
                throw e;
            }
        }

        Log.d(TAG, "Resp [nocache]: " + responseBody);

        return responseBody;
    }

    /**
     * Logs in again with the stored credentials. It returns true only when a new session id was
     * received and saved.
     */
    public static boolean staticTryUpdateSession(Context ctx)
    {
        if (Constants.cache == null) {
            Constants.cache = new DBCache(ctx);
        }

        IntrumSettings settings = Constants.cache.getSettings();

        // All three stored values are required; otherwise the method returns false without any
        // request.
        if (settings.login.isEmpty() || settings.password.isEmpty() || settings.domain.isEmpty()) {
            return false;
        }

        // Reads Constants.domain as it stands before the request; staticNativePostRequest reloads
        // it afterwards. The portal suffix is stripped so that the server receives the bare name,
        // and JSONObject.quote escapes every value.
        String dom = Constants.domain;

        boolean connected = false;
        String session_id = "";
        String res = "";
        String auth_info = "{\"domain\": "+JSONObject.quote(dom.replace(".portal.example", ""))+", \"login\": "+ JSONObject.quote(settings.login) +", \"pass\": "+JSONObject.quote(settings.password)+"}";
        try {
            // use_cache "true" is not "offline", so use_if_online keeps the RequestOptions
            // default. The request goes out as a POST.
            res = IntrumBridge.staticNativePostRequest(ctx, "/m/auth/", auth_info, IntrumBridge.staticParseOptions("{\"use_cache\": \"true\", \"delay_able\": \"false\", \"request_type\": \"post\"}"));
            // Any non-empty body counts as connected; the JSON parse below decides success.
            connected = !res.isEmpty();
            Log.d(TAG, "tryUpdateSession response: " + res);
        } catch(Exception e) {
            Log.d(TAG, "tryUpdateSession failed: " + e.getMessage());
        }
        if (connected) {
            try {
                JSONObject json = new JSONObject(res);
                boolean success = json.getBoolean("success");

                if (success) {
                    JSONObject data = json.getJSONObject("data");
                    if (data != null) {
                        // A missing session_id gives "", which leads to a false result.
                        session_id = data.optString("session_id", "");
                        Log.d(TAG, "New session id fetched: " + session_id);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "json parse error (auth - info: " + res + "): " + e.getMessage());
            }
        }

        // The new id is saved in Constants and the database. The instance session_id fields are
        // not updated.
        if (!session_id.isEmpty()) {
            Constants.session_id = session_id;
            Constants.cache.updateSessionSettings(session_id);
            return true;
        }
        return false;
    }

    private boolean isNetworkAvailable() {
        return staticIsNetworkAvailable(context);
    }

    protected static boolean staticIsNetworkAvailable(Context ctx) {
        // A null manager or no active network gives false. Only the connected state is checked,
        // not whether a server is reachable.
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }



    public RequestOptions parseOptions(String _json)
    {
        return staticParseOptions(_json);
    }

    public static RequestOptions staticParseOptions(String _json)
    {
        // Starts from the RequestOptions defaults and reads only three keys. For example,
        // {"request_type":"get","use_cache":"offline"} gives a GET that skips the cache while
        // online. Other use_cache values leave use_if_online unchanged. Unknown keys are ignored.
        RequestOptions options = new RequestOptions();

        try {
            JSONObject o = new JSONObject(_json);

            for (Iterator<String> iter = o.keys();iter.hasNext();) {

                String key = iter.next();
                try {
                    switch (key) {
                        case "request_type":
                            options.request_type = o.getString(key);
                            break;

                        case "use_cache":
                            if (o.getString(key).equalsIgnoreCase("offline")) {
                                options.use_if_online = false;
                            }
                            break;

                        case "delay_able":
                            options.delay_able = o.getBoolean(key);
                            break;

                    }

                } catch (JSONException e) {
                    // A bad value ends the loop through the outer catch. Options set so far are
                    // kept, and invalid JSON returns the defaults.
                    throw e;
                }
            }

        } catch (Exception e) {
        }

        return options;
    }


    public static void deleteFiles(String path) {

        // Only an existing path is removed. It runs rm -r in a child process and waits for it,
        // ignoring every error.
        File file = new File(path);

        if(file.exists()) {
            String deleteCmd = "rm -r " + path;
            Runtime runtime = Runtime.getRuntime();
            try
            {
                Process process = runtime.exec(deleteCmd);
                process.waitFor();
            } catch (IOException | InterruptedException e)
            {
            }
        }
    }

    @JavascriptInterface
    public boolean openExternalLink(final String _url) {
        // Views are resolved lazily from the Intrum activity. If either view is missing, the
        // method returns false and nothing is shown.
        if (this.layoutExternal == null) {
            this.layoutExternal = ((Intrum)context).findViewById(R.id.layoutExternal);
        }
        if (this.webViewExternal == null) {
            this.webViewExternal = ((Intrum)context).findViewById(R.id.webViewExternal);
        }
        if (this.cookieManager == null) {
            this.cookieManager = ((Intrum)context).cookieManager;
        }

        if (this.layoutExternal != null && this.webViewExternal != null) {
            ((Intrum)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // CookieManager is app-wide, so this stops cookie acceptance for the main
                    // WebView too until something turns it back on.
                    if (cookieManager != null) cookieManager.setAcceptCookie(false);

                    layoutExternal.setVisibility(View.VISIBLE);
                    Log.d(TAG, "webViewExternal.loadUrl: " + _url);

                    if (!_url.contains("://")) {
                        Uri uri = Uri.parse(webView.getUrl());

                        String url = uri.getScheme() + "://" + uri.getHost()  + (_url.startsWith("/")?"":"/") + _url;
                        Log.d(TAG, "prepend hostname to url: " + url);
                        webViewExternal.loadUrl(url);
                    }else{
                        webViewExternal.loadUrl(_url);
                    }

                }
            });

            // True means the load was queued on the UI thread, not that it finished.
            return true;
        }else{
            return false;
        }
    }

    @JavascriptInterface
    public void shareText(String subject, String title, String text) {
        // subject becomes the chooser title, while title is sent as EXTRA_SUBJECT.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        context.startActivity(Intent.createChooser(sharingIntent, subject));
    }

    @JavascriptInterface
    public void openLinkOutsideApp(String url) {
        // Any URI is accepted. If no app handles it, startActivity throws
        // ActivityNotFoundException.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    @JavascriptInterface
    public boolean setWebContentsDebuggingEnabled(boolean enable) {
        try {
            // The setting is static and applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(enable);
            return true;
        }catch (Exception e) {
            Log.e(TAG, "Cant set WebContentsDebuggingEnabled: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public void setDelayedTaskId(String taskId) {
        injectJs("setDelayedTaskId", "window.html._setDelayedTaskId(\"" + taskId + "\")");
    }

    public void setDelayedTaskStep(int step) {
        // The step number is passed as a quoted string, e.g. "3".
        injectJs("setDelayedTaskStep", "window.html._setDelayedTaskStep(\"" + step + "\")");
    }


    public void messengerCoreDisconnect()
    {
        // The call sits in its own try block, so a page without messengerCore stays silent.
        injectJs("messengerCoreDisconnect", "try { window.messengerCore._disconnect() } catch (e) { }");
    }

    public void messengerCoreConnect()
    {
        // Two separate posts run in order: first the connection is initialised, then
        // window.onactivate is called if the page defines it.
        injectJs("messengerCoreConnect#1", "try { window.messengerCore._initConnection() } catch (e) { }");
        injectJs("messengerCoreConnect#1", "if(typeof window.onactivate=='function')window.onactivate();");
    }

    public void goBack()
    {
        injectJs("goBack", "window.goBack()");
    }

    @JavascriptInterface
    public void reloadAppPage() {
        // Does nothing without the main activity. Errors from posting or reloading are swallowed.
        if (Constants.intrum != null) {

            try {

                Constants.intrum.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Constants.intrum.loadMainpage(false);
                        }catch (Exception e){}
                    }
                });

            }catch (Exception e){}
        }
    }

    @JavascriptInterface
    public String getShareEntity(String entityId) {
        JSONArray resultData = new JSONArray();

        // The entry is consumed: it is removed after the array is built. Unknown ids return "[]".
        if (Constants.shareEntities.containsKey(entityId)) {
            HashMap<Object, String> itemsList = Constants.shareEntities.get(entityId);
            JSONObject elemData;
            // The index is incremented once per call, so every file in this call is grouped under
            // one key in sharedFilesBuffer. For example, index 4 becomes 5, and two shared images
            // both carry "5".
            Constants.sharedFilesBufferIndex ++;

            for (Map.Entry<Object, String> entry : itemsList.entrySet()) {
                elemData = new JSONObject();

                try {
                    elemData.put("type", entry.getValue());
                    // Types starting with "text" carry the text itself in the key. Every other
                    // type is treated as a file URI.
                    if (!entry.getValue().startsWith("text")) {
                        // file
                        String fileName = null;
                        Uri uri = Uri.parse(entry.getKey().toString());
                        String scheme = uri.getScheme();

                        // file: URIs use their last path segment as the name. content: URIs ask
                        // the resolver for DISPLAY_NAME.
                        if (scheme.equals("file")) {
                            fileName = uri.getLastPathSegment();
                        }else if (scheme.equals("content")) {
                            String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };

                            Cursor cursor = Constants.intrum.getContentResolver().query(uri, proj, null, null, null);
                            if (cursor != null && cursor.getCount() != 0) {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                                cursor.moveToFirst();
                                fileName = cursor.getString(columnIndex);
                            }
                            if (cursor != null) cursor.close();
                        }

                        ArrayList<Object> oneRequestFiles = Constants.sharedFilesBuffer.get(String.valueOf(Constants.sharedFilesBufferIndex));
                        if (oneRequestFiles == null) {
                            oneRequestFiles = new ArrayList<>();
                            Constants.sharedFilesBuffer.put(String.valueOf(Constants.sharedFilesBufferIndex), oneRequestFiles);
                        }

                        oneRequestFiles.add(entry.getKey());
                        Constants.sharedFilesBuffer.put(String.valueOf(Constants.sharedFilesBufferIndex), oneRequestFiles);

                        elemData.put("index", String.valueOf(Constants.sharedFilesBufferIndex));

                        if (fileName != null) {
                            Log.d(TAG, "File name: " + fileName);
                            elemData.put("data", fileName);
                        }else{
                            // Fallback when no name was found: the last path segment, or "Unknown"
                            // when it has no dot, as with a content URI ending in a bare numeric
                            // id.
                            String filePath = uri.getLastPathSegment();
                            if (!filePath.contains(".")) filePath = "Unknown";

                            elemData.put("data", filePath);


                        }
                    }else {
                        // text
                        elemData.put("data", entry.getKey());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                resultData.put(elemData);
            }

            Constants.shareEntities.remove(entityId);
        }

        Log.d(TAG, "getShareEntity response: " + resultData.toString());
        return resultData.toString();
    }

    @JavascriptInterface
    public String getApplicationInfo() {
        JSONObject data = new JSONObject();

        // Fallback values, returned when the package lookup fails.
        String version = "0";
        String packageName = "unknown";
        int versionCode = 0;
        try {
            packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
            versionCode = info.versionCode;
        }catch (PackageManager.NameNotFoundException ignoredException) {}

        try {
            data.put("version", version);
            data.put("versionCode", versionCode);
            data.put("packageName", packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }

    public void injectJs(final String tag, final String jscode) {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The script is wrapped so that a page error is logged with the tag instead of
                    // breaking the call. For example, goBack becomes
                    // javascript:try{window.goBack()}catch(e){console.error('goBack:',e)}.
                    String code = "javascript:try{"+jscode+"}catch(e){console.error('"+tag+":',e)}";
                    Log.d(TAG, "Inject js: " + code);
                    webView.loadUrl(code);
                }
            });
        }
    }


    @JavascriptInterface
    public CallsHistory getCallsHistory(String optionsJson) {
        // A new CallsHistory is created on each call and configured from the given JSON.
        CallsHistory callsHistory = new CallsHistory(context, webView);
        callsHistory.setOptions(optionsJson);
        return callsHistory;
    }

    @JavascriptInterface
    public boolean sendMsg() {
        return true;
    }

    @JavascriptInterface
    public void showPermissionsSettings() {
        // Opens this app's details screen. NEW_TASK lets it start from any context.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void showAppNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // Sets both the older app_package/app_uid extras and the standard package extra.
        intent.putExtra("app_package", context.getPackageName());
        intent.putExtra("app_uid", context.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        context.startActivity(intent);
    }

    @JavascriptInterface
    public String getNoticeSetting(String option) {

        Log.d(TAG, "getNoticeSetting: " + option);
        if (this.sharedPref != null) {
            // A missing key, or no preferences at all, yields the string "true".
            return this.sharedPref.getString(option, "true");
        }else{
            return "true";
        }

    }

    @JavascriptInterface
    public boolean saveNoticeSetting(String option, String value) {

        Log.d(TAG, "saveNoticeSetting: " + option + "; " + value);
        if (this.sharedPref != null) {
            SharedPreferences.Editor editor = this.sharedPref.edit();
            editor.putString(option, value);
            // apply() writes asynchronously, so true only means the change was queued.
            editor.apply();
            return true;
        }else{
            return false;
        }

    }

    public String getSessionIdFromWebView() {

        String cookie = null;
        if (this.cookieManager == null) {
            this.cookieManager = ((Intrum)context).cookieManager;
        }
        if (this.cookieManager != null) {
            if (this.cookieManager.hasCookies()) {
                String dom = getAuthDomain();
                if (dom != null && !dom.isEmpty()) {
                    // A mirror domain without the portal suffix gets the suffix added before its
                    // cookies are read.
                    if (!dom.contains(".portal.example") && dom.contains(".mirror.example")) {
                        dom += ".portal.example";
                    }
                    cookie = this.cookieManager.getCookie(dom);
                }
            }
        }

        if (cookie != null) {
            Log.d(TAG, "Cookie: " + cookie);
        }

        return null;
    }

}
