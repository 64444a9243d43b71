package rgmt.intrum.intrum;

import android.app.NotificationManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.ArrayMap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.acra.ACRA;

/**
 * Holder for app-wide static state and helpers. The private constructor throws, so no instance
 * ever exists.
 */
@SuppressWarnings("WeakerAccess")
public final class Constants {

    /**
     * Returns the drawable's existing bitmap when it has one. Otherwise it draws into a new
     * ARGB_8888 bitmap of the intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // createBitmap rejects zero or negative sizes, and drawables with no intrinsic size report
        // -1, so those get a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas; otherwise draw uses whatever bounds the drawable already
        // had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns len characters drawn uniformly from RANDOM_STRING_CHARS. A len of 0 gives "", and a
     * negative len makes the StringBuilder constructor throw.
     */
    static public String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for(int i = 0; i < len; i++)
            sb.append(RANDOM_STRING_CHARS.charAt(rnd.nextInt(RANDOM_STRING_CHARS.length())));
        return sb.toString();
    }

    /**
     * Deletes the same directory that downloadCacheFileEx writes to. Requires intrum to be set.
     */
    static void clearWebCache() {
        Log.d(TAG,"clearWebCache() called");
        FileUtils.deleteRecursive(new File(intrum.getFilesDir(), "/webcache/"));
    }

    // Произвести принудительное кеширование (скачивание) всех файлов js и css
    static void forceCacheLoad() {
        Log.d(TAG,"forceCacheLoad() called. Urls in queue: " + pendingCacheUrls.size());
        // Returns before clearing, so the queue is kept for a later call until the activity is
        // set.
        if (Constants.intrum == null) {
            return;
        }
        synchronized (pendingCacheUrls) {
            // Only the map values are used as URLs. The keys are ignored here.
            for (Map.Entry<String, String> entry : pendingCacheUrls.entrySet()) {
                // The URL is copied into a final local so the task does not read the map after it
                // is cleared.
                final String url = entry.getValue();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadCacheFileEx(url);
                    }
                });
            }
        }
        // Clearing happens once the downloads are scheduled, not finished. A download that fails
        // is not re-queued.
        synchronized (pendingCacheUrls) {
            pendingCacheUrls.clear();
        }
    }

    /**
     * sdbm hash: (h << 6) + (h << 16) - h equals h * 65599, so each step is h * 65599 + c,
     * wrapping in 64 bits. For example, "ab" gives 97 * 65599 + 98 = 6363201, which is "611841" in
     * hex. An empty string gives 0. A negative result gives 16 hex digits in Long.toHexString.
     */
    static long hashSdbm(final String str) {
        long hash = 0;
        for(int i = 0; i < str.length(); ++i) {
            hash = (str.charAt(i)) + (hash << 6) + (hash << 16) - hash;
        }
        return hash;
    }

    // Скачать файл по url во временный файл и переименовать его в файл кэша
    static boolean downloadCacheFileEx(String url) {
        String mime = IntrumWebClient.getMimeType(url);
        URL urlobj;
        // Only the URL path is hashed, so URLs that differ only in host or query share one cache
        // file.
        File absolutePath = new File(intrum.getFilesDir(), "/webcache/" + Long.toHexString(hashSdbm(Uri.parse(url).getPath())));
        // define InputStreams to read from the URLConnection.
        InputStream is;
        try {
            urlobj = new URL(url);
            // read from the URLConnection via the input stream
            HttpURLConnection urlConnection = (HttpURLConnection) urlobj.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            // Skips the HTTP response cache so a fresh copy is fetched.
            urlConnection.setUseCaches(false);
            // Если отсутствуют папки, то создадим их
            new File(absolutePath.getPath().replace(absolutePath.getName(), "")).mkdirs();
            // Downloads into name + "_" and renames only after the full body is written, so the
            // final name never holds a partial file. append=false truncates any temp file left by
            // an earlier failed run.
            FileOutputStream fos = new FileOutputStream(absolutePath.getPath() + "_", false);
            // Echo the contents from the input stream.
            // define a buffer for getting byte data.
            is = urlConnection.getInputStream();
            // Get the length and process the data
            int len1 = 0;
            byte[] buffer = new byte[4096];
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.flush();
            fos.close();
            File tempFile = new File(absolutePath.getPath() + "_");
            tempFile.renameTo(absolutePath);

            Log.d(TAG, "Url cached: " + url + " => " + absolutePath.getAbsolutePath() + "; mime: " + mime);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "shouldInterceptRequest error: " + e);
            ACRA.getErrorReporter().putCustomData("downloadCacheFileEx::absolutePath", absolutePath.getAbsolutePath());
            ACRA.getErrorReporter().handleSilentException(e);
        }
        return false;
    }

    /**
     * 62 characters: digits, then upper case, then lower case.
     */
    static final String RANDOM_STRING_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final int FILECHOOSER_RESULTCODE = 11;
    static long INTERVAL_BETWEEN_NOTICES = 60;
    static final int REQUEST_FILE=0x07;    // запрос на получение файла
    static final int REQUEST_POINT=0x08;    // запрос на получение координат
    public static DBCache cache;
    static ConnectionReceiver connectionStateReceiver;
    /**
     * Null until assigned. forceCacheLoad checks for null, but clearWebCache and
     * downloadCacheFileEx do not.
     */
    static Intrum intrum; // экземпляр активити

    static StartActivity startActivity; // экземпляр активити

    static IntrumBridge bridge;

    static Resources resources; // экземпляр ресурсов
    static NotificationManager notifManager; // менеджер уведомлений
    static IntrumFirebaseListenerService pushListener; // сервис, получающий пуш сообщения
    // массив, в который складываем непрочитанные сообщения
    // для каждого отправителя счетчик (кол-во неоотвеченных сообщений)
    static ArrayMap<String, Integer> unreadedMessages = new ArrayMap<>();
    // массив, в который складываем непрочитанные задачи
    // для каждого айди задачи массив где 0 идентификатор задачи, 1 содержимое
    static ArrayMap<String, ArrayList<String[]>> unreadedTasks = new ArrayMap<>();
    // массив, в который складываем непрочитанные сообщения конференций
    // для каждой конференции ее айди и массив где 0 идентификатор конференции, 1 содержимое
    static ArrayMap<String, ArrayList<String[]>> unreadedConferenceMessages = new ArrayMap<>();
    // массив, в который складываем непрочитанные внешние сообщения
    // для каждого отправителя массив с его айди, 0 идентификатор сообщения, 1 содержимое
    static ArrayMap<String, ArrayList<String[]>> unreadedExternalMessages = new ArrayMap<>();
    // массив, в который складываем непрочитанные напоминания
    // для каждого айди напоминания счетчик (кол-во неспамленых уведомлений)
    static ArrayMap<String, Integer> unreadedReminders = new ArrayMap<>();
    // массив, в который складываем непрочитанные статьи интранет
    // для каждой обсуждаемой статьи счетчик кол-ва уведомлений
    static ArrayMap<String, Integer> unreadedIntranetArticles = new ArrayMap<>();
    // массив, в который складываем непрочитанные записи интранет
    // для каждой ленты айди ленты и счетчик
    static ArrayMap<String, Integer> unreadedIntranetFeeds = new ArrayMap<>();
    // массив, в который складываем непрочитанные сообщения для каждой почты
    static ArrayMap<String, Integer> unreadedIntranetMails = new ArrayMap<>();
    // массив, в который складываем непрочитанные записи на стены
    static ArrayMap<String, Integer> unreadedIntranetWalls = new ArrayMap<>();
    // массив, в котором хранятся уведомления, полученные пока в чате
    // не было никакой активности
    static ArrayMap<String, String> inappNoticesBuffer = new ArrayMap<>();
    // массив, в который помещаем непрочитанные сообщения, для каждого отправителя массив из содержимого сообщений
    static ArrayMap<String, ArrayList<String>> unreadedMessagesContent = new ArrayMap<>();
    //имя пакета приложения
    static String packageName = "";
    //комманда, которую нужно воспроизвести, после загрузки страницы интрума в webview
    //первый параметр - имя комманды, остальные - параметры
    static ArrayList<String> commandOnOpen = new ArrayList<>();

    static String app_prefix = "intrum";
    static String domain = "main.crmhost.example";
    /**
     * Built once at class load from the initial domain. Reassigning domain later does not update
     * root_url.
     */
    static String root_url = "https://"+domain+"/";
    static String forced_domain = "";

    /**
     * Evaluated once at class load. Changing forced_domain afterwards leaves this flag unchanged.
     */
    static boolean is_forced_domain = !forced_domain.isEmpty();
    static String session_id = "";
    static String user_id = "";
    static boolean isVisible = false;
    // labels of the notices shown since the app was last opened, one a line
    static String lastIntrumNotices = "";

    static long lastNoticeTimestamp = 0;
    public static String TAG = "Constants";
    static boolean useStaticCache = false;

    static Map<String, Boolean> outputMsgsExt = new HashMap<>();

    // последнее уведомление, пришедшее вне активности
    static ArrayList<QueuedNotice> lastNotice = new ArrayList<>();

    //время прочтения сущностей во избежание дублирования уведомлений
    static HashMap<String, HashMap<String, Long>> readedEntitiesTimestamps = new HashMap<>();

    //аббревиатуры групп и каналов уведомлений
    static String NOTIFICATION_GROUP_MESSAGES = "rgmt.intrum.intrum-notification_group_messages";
    static String NOTIFICATION_GROUP_NOTICES = "rgmt.intrum.intrum-notification_group_notices";

    static String NOTIFICATION_CHANNEL_MESSAGES = "rgmt.intrum.intrum-notification_channel_messages";
    static String NOTIFICATION_CHANNEL_MESSAGES_GROUP = "rgmt.intrum.intrum-notification_channel_messages_group";
    static String NOTIFICATION_CHANNEL_MESSAGES_ROBOT = "rgmt.intrum.intrum-notification_channel_messages_robot";
    static String NOTIFICATION_CHANNEL_MESSAGES_EXTERNAL = "rgmt.intrum.intrum-notification_channel_messages_external";
    static String NOTIFICATION_CHANNEL_TASKS = "rgmt.intrum.intrum-notification_channel_tasks";
    static String NOTIFICATION_CHANNEL_INTRANET = "rgmt.intrum.intrum-notification_channel_intranet";
    static String NOTIFICATION_CHANNEL_REMIND = "rgmt.intrum.intrum-notification_channel_remind";
    static String NOTIFICATION_CHANNEL_CRMREMIND = "rgmt.intrum.intrum-notification_channel_crmremind";

    //DateFormat для дат в формате SQL
    static final SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    // Массив с сущностями, которыми можно делиться
    static HashMap<String, HashMap<Object, String>> shareEntities = new HashMap<>();
    static HashMap<String, ArrayList<Object>> sharedFilesBuffer = new HashMap<String, ArrayList<Object>>();

    //служебный счетчик для буфера файлов
    static int sharedFilesBufferIndex = 0;

    /**
     * Throws rather than staying empty, so even reflective construction fails.
     */
    private Constants() {
        throw new Error();
    }

    // <editor-fold Генератор случайных символов
    static SecureRandom rnd = new SecureRandom();
    // </editor-fold>

    static String[] cacheList = {"/m2/css/all.css",
            "/lang/translates.js",
            "/m2/js/framework7.min.js",
            "/js/crm/crm.geo.osm.js",
            "/js/ogv/ogv.js",
            "/m2/js/all.js",
            "/m2/js/realtyapp.all.js",
            "/m2/css/realtyapp.all.css",
            "/m2/img/realtyapp/sprite.svg",
            "/m2/fonts/Framework7Icons-Regular.woff2",
            "/favicon.ico",
            "/css/UI/fonts/intico.ttf",
            "/css/UI/fonts/lineicons.ttf"
    };

    // Очередь на закачку по url и локальному адресу
    static final ArrayMap<String, String> pendingCacheUrls = new ArrayMap<>();

}
