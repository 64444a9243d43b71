/*
 * Keeps the app's local SQLite data: cached server responses keyed by a hash, cached files keyed
 * by URL, a single settings row and a layout version row. The constructor opens one writable
 * database and keeps it in a field that the read and write methods share, so the schema work in
 * onCreate or onUpgrade is done before any of them runs. The settings and version tables are used
 * as single rows with id 1: each writer first inserts that row if it is missing and then updates
 * its columns. Readers return fixed defaults when that row is absent.
 */
package rgmt.intrum.intrum;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

// Класс для работы с БД
public class DBCache extends SQLiteOpenHelper {


    private static final String TAG = "DBCache";
    // Текущая версия БД
    private static final int DATABASE_VERSION = 3;

    /**
     * Matches the text form SQLite gives CURRENT_TIMESTAMP; getResponse parses date_time with it.
     */
    private static final String mysqlFormat = "yyyy-MM-dd HH:mm:ss";

    // Название БД
    private static final String DB_NAME = "cache.db";

    // Имена основных веб-таблиц
    private static final String FILES_CACHE_TABLE_NAME = "files_cache";
    private static final String REQUESTS_CACHE_TABLE_NAME = "requests_cache";
    private static final String SETTINGS_TABLE_NAME = "settings";

    private static final String PAST_MESSAGES_TABLE_NAME = "past_messages";
    private static final String DELAYED_TASKS_TABLE_NAME = "delayed_tasks";

    // Для хранения текущей версии кэша (для принудительного обновления)
    private static final String VERSION_TABLE_NAME = "version";

    /**
     * Opened once in the constructor and reused by every query method, so no method here closes
     * it.
     */
    private SQLiteDatabase db;

    DBCache(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // The first open runs onCreate on a new file or onUpgrade on an older schema before the
        // constructor returns.
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is dropped before it is created, so onCreate always ends with empty tables.
        // The IF NOT EXISTS clauses then never skip a create.
        db.execSQL("DROP TABLE IF EXISTS " + REQUESTS_CACHE_TABLE_NAME);
        // The UNIQUE hash is what makes addRequest's INSERT OR IGNORE keep one row per hash.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + REQUESTS_CACHE_TABLE_NAME
                + " ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " url varchar(100) NOT NULL DEFAULT ''," +
                " hash varchar(32) NOT NULL UNIQUE," +
                " date_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                " hits mediumint(9) NOT NULL DEFAULT '1'," +
                " section tinyint(2) NOT NULL DEFAULT '0'," +
                " response text NOT NULL)");

        db.execSQL("DROP TABLE IF EXISTS " + FILES_CACHE_TABLE_NAME);
        // The UNIQUE url lets addFile insert once and then only count hits on repeats.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FILES_CACHE_TABLE_NAME
                + " ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " url varchar(255) NOT NULL UNIQUE," +
                " mime varchar(100) NOT NULL DEFAULT ''," +
                " date_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                " hits mediumint(9) NOT NULL DEFAULT '1'," +
                " local_path varchar(255) NOT NULL)");
        
        // Таблица хранения настроек
        db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME);
        // Only the row with id 1 is read or written. The use_static_cache default of 1 matches the
        // true fallback in isUseStaticCache.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SETTINGS_TABLE_NAME
                + " ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " domain varchar(255) NOT NULL DEFAULT ''," +
                " login varchar(100) NOT NULL DEFAULT ''," +
                " password varchar(100) NOT NULL DEFAULT ''," +
                " remember tinyint(1) NOT NULL DEFAULT 0," +
                " reset_cache tinyint(1) NOT NULL DEFAULT 0," +
                " pass_hash varchar(32) NOT NULL DEFAULT ''," +
                " session_id varchar(32) NOT NULL DEFAULT ''," +
                " push_token varchar(255) NOT NULL DEFAULT ''," +
                " user_data text NOT NULL DEFAULT ''," +
                " caller_window tinyint(1) NOT NULL DEFAULT 0," +
                " caller_window_dx integer NOT NULL DEFAULT 0," +
                " caller_window_dy integer NOT NULL DEFAULT 0," +
                " use_static_cache tinyint(1) NOT NULL DEFAULT 1," +
                " date_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");

        // Таблица прошедших сообщений
        db.execSQL("DROP TABLE IF EXISTS " + PAST_MESSAGES_TABLE_NAME);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PAST_MESSAGES_TABLE_NAME
                + " ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " author varchar(11) NOT NULL DEFAULT ''," +
                " dest varchar(50) NOT NULL DEFAULT ''," +
                " parent varchar(11) NOT NULL DEFAULT '0'," +
                " content text NOT NULL DEFAULT ''," +
                " date_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");

        // Таблица отложенных задач
        db.execSQL("DROP TABLE IF EXISTS " + DELAYED_TASKS_TABLE_NAME);
        // This table has no key or UNIQUE column, so nothing stops two rows with the same task_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + DELAYED_TASKS_TABLE_NAME
                + " ( task_id varchar(6) NOT NULL DEFAULT ''," +
                " step tinyint(2) NOT NULL DEFAULT ''," +
                " action_type varchar(11) NOT NULL DEFAULT ''," +
                " draft tinyint(1) NOT NULL DEFAULT 0," +
                " complete tinyint(1) NOT NULL DEFAULT 0," +
                " json_content text NOT NULL DEFAULT ''," +
                " json_response text NOT NULL DEFAULT ''," +
                " date_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");
        
        // Версия вёрстки
        db.execSQL("DROP TABLE IF EXISTS " + VERSION_TABLE_NAME);
        // The default version text is the same value getVersionInfo returns when no row exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE_NAME
                + " ( id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                " version varchar(20) NOT NULL DEFAULT '1.0.000000'," +
                " date varchar(10) NOT NULL DEFAULT '0000-00-00'," +
                " date_time timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each version after the old one adds its columns, so 1 -> 3 runs both steps
        switch (oldVersion + 1) {
            // The switch starts at the first missing version. For example, a database at version 2
            // gives oldVersion + 1 = 3 and runs only the use_static_cache step. A future version 4
            // needs its case after case 3, with the break moved below it.
            case 2:
                db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME
                        + " ADD COLUMN caller_window tinyint(1) NOT NULL DEFAULT 0;");
                db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME
                        + " ADD COLUMN caller_window_dx integer NOT NULL DEFAULT 0;");
                db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME
                        + " ADD COLUMN caller_window_dy integer NOT NULL DEFAULT 0;");
                // falls through to version 3
            case 3:
                db.execSQL("ALTER TABLE " + SETTINGS_TABLE_NAME
                        + " ADD COLUMN use_static_cache tinyint(1) NOT NULL DEFAULT 1;");
                break;
        }
    }

    // Добавить запрос к серверу в кэш БД
    void addRequest(String url, String hash , String response)
    {
        String params[]  = { url, hash, response };

        // OR IGNORE keeps the first response stored for a hash. A later call with the same hash
        // and a different response only raises the hit count.
        db.execSQL("INSERT OR IGNORE INTO " + REQUESTS_CACHE_TABLE_NAME + " (url, hash, response) VALUES (?, ?, ?)", params);
        // This runs after the insert, so a new row starts at the default of 1 and ends the first
        // call at 2 hits.
        db.execSQL("UPDATE " + REQUESTS_CACHE_TABLE_NAME + " SET hits = hits + 1 WHERE hash = ?", new String[] { hash });
    }

    // Найти ответ на запрос к серверу в кэше БД
    CachedRequest getResponse(String request_hash)
    {
        // When the hash is not found, this object is returned as built by the no-argument
        // constructor.
        CachedRequest result = new CachedRequest();

        Cursor cursor = db.rawQuery("SELECT date_time, hits, response FROM " + REQUESTS_CACHE_TABLE_NAME + " WHERE hash = ?", new String[] { request_hash });

        if(cursor.moveToFirst())
        {
            String response = cursor.getString(cursor.getColumnIndex("response"));
            int hits = cursor.getInt(cursor.getColumnIndex("hits"));
            String date_time = cursor.getString(cursor.getColumnIndex("date_time"));
            // Falls back to the current time if the stored text fails to parse, so a bad date
            // still yields a result.
            Date date = new Date();
            try {
                // CURRENT_TIMESTAMP is stored in UTC
                SimpleDateFormat utcFormat = new SimpleDateFormat(mysqlFormat, Locale.getDefault());
                // Parsing in UTC keeps the stored time from being shifted by the device's time
                // zone.
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = utcFormat.parse(date_time);
            } catch (ParseException e) {
                Log.e(TAG, "getResponse: format date error: " + e.getMessage());
            }

            result = new CachedRequest(response, hits, date);
        }
        cursor.close();
        return result;
    }

    void addFile(String url, String mime, String localPath)
    {
        // При загрузке файла подменяем домен
        url = url.replaceFirst("[a-z0-9-]+.crmhost.example", "files.crmhost.example");
        String params[]  = { url, mime, localPath };

        db.execSQL("INSERT OR IGNORE INTO " + FILES_CACHE_TABLE_NAME + " (url, mime, local_path) VALUES (?, ?, ?)", params);
        db.execSQL("UPDATE " + FILES_CACHE_TABLE_NAME + " SET hits = hits + 1 WHERE url = ?", new String[] { url });
    }

    // Записать настройки доступа в БД
    void updateAuthSettings(String domain, String login, String password, String pass_hash)
    {
        // Without this insert, the UPDATE on an empty table would change nothing. OR IGNORE makes
        // it a no-op once row 1 exists. Every setter below repeats this pair.
        db.execSQL("INSERT OR IGNORE INTO " + SETTINGS_TABLE_NAME + " (id) VALUES (?)", new String[] { "1" });
        db.execSQL("UPDATE " + SETTINGS_TABLE_NAME + " SET domain = ?, login = ?, password = ?, pass_hash = ? WHERE id = 1",
                new String[] { domain, login, password, pass_hash });
    }

    // Установить флаг для использования статического кэша
    void setUseStaticCacheFlag(boolean value)
    {
        db.execSQL("INSERT OR IGNORE INTO " + SETTINGS_TABLE_NAME + " (id) VALUES (?)", new String[] { "1" });
        db.execSQL("UPDATE " + SETTINGS_TABLE_NAME + " SET use_static_cache = ? WHERE id = 1",
                new String[] { value ? "1" : "0" });
    }

    // Получить значение флага
    boolean isUseStaticCache()
    {
        boolean result = true;
        // With no settings row, the result stays true.
        Cursor cursor = db.rawQuery("SELECT * FROM " + SETTINGS_TABLE_NAME + " WHERE id = 1", new String[] { });
        if(cursor.moveToFirst()) {
            result = cursor.getInt(cursor.getColumnIndex("use_static_cache")) == 1;
        }
        cursor.close();
        return result;
    }

    // Обновить версию вёрстки
    void updateVersionInfo(String version, String date)
    {
        db.execSQL("INSERT OR IGNORE INTO " + VERSION_TABLE_NAME + " (id) VALUES (?)", new String[] { "1" });
        // date_time is refreshed on each update because the column default applies only to the
        // first insert.
        db.execSQL("UPDATE " + VERSION_TABLE_NAME + " SET version = ?, date = ?, date_time = CURRENT_TIMESTAMP WHERE id = 1",
                new String[] { version, date });
    }

    // Получить версию вёрстки
    String getVersionInfo()
    {
        // Returned unchanged when no version row has been written yet.
        String version = "1.0.000000";
        Cursor cursor = db.rawQuery("SELECT * FROM " + VERSION_TABLE_NAME + " WHERE id = 1", new String[] { });
        if(cursor.moveToFirst())
        {
            version = cursor.getString(cursor.getColumnIndex("version"));
        }
        cursor.close();
        return version;
    }

    // Установить значение флага сброса кэша
    void setResetCacheValue(boolean value)
    {
        db.execSQL("INSERT OR IGNORE INTO " + SETTINGS_TABLE_NAME + " (id) VALUES (?)", new String[] { "1" });
        db.execSQL("UPDATE " + SETTINGS_TABLE_NAME + " SET reset_cache = ? WHERE id = 1",
                new String[] { value ? "1" : "0" });
    }

    // Записать данные пользователя в БД
    void updateUserSettings(String data)
    {
        db.execSQL("INSERT OR IGNORE INTO " + SETTINGS_TABLE_NAME + " (id) VALUES (?)", new String[] { "1" });
        db.execSQL("UPDATE " + SETTINGS_TABLE_NAME + " SET user_data = ? WHERE id = 1",
                new String[] { data });
    }

    // Записать идентификатор сессии в БД
    void updateSessionSettings(String session_id)
    {
        db.execSQL("INSERT OR IGNORE INTO " + SETTINGS_TABLE_NAME + " (id) VALUES (?)", new String[] { "1" });
        db.execSQL("UPDATE " + SETTINGS_TABLE_NAME + " SET session_id = ? WHERE id = 1",
                new String[] { session_id });
    }

    // Записать push-токен в БД
    void updatePushToken(String push_token)
    {
        db.execSQL("INSERT OR IGNORE INTO " + SETTINGS_TABLE_NAME + " (id) VALUES (?)", new String[] { "1" });
        db.execSQL("UPDATE " + SETTINGS_TABLE_NAME + " SET push_token = ? WHERE id = 1",
                new String[] { push_token });
    }

    // Получить настройки из БД
    IntrumSettings getSettings()
    {
        IntrumSettings result = new IntrumSettings();
        Cursor cursor = db.rawQuery("SELECT * FROM " + SETTINGS_TABLE_NAME + " WHERE id = 1", new String[] { });
        if(cursor.moveToFirst())
        {
            // Lets callers tell a stored settings row from the empty defaults returned when no row
            // exists.
            result.present = true;

            // используется стандартное значение если данные отсутствуют
            result.domain = cursor.getString(cursor.getColumnIndex("domain"));
            // The column is NOT NULL with default '', so an empty string means no domain was saved
            // and the default host is used.
            if (result.domain.isEmpty())
                result.domain = "main.crmhost.example";

            result.login = cursor.getString(cursor.getColumnIndex("login"));
            result.password = cursor.getString(cursor.getColumnIndex("password"));

            result.pass_hash = cursor.getString(cursor.getColumnIndex("pass_hash"));

            result.session_id = cursor.getString(cursor.getColumnIndex("session_id"));

            result.push_token = cursor.getString(cursor.getColumnIndex("push_token"));

            // Read as text, so callers get "0" or "1" rather than a boolean.
            result.reset_cache = cursor.getString(cursor.getColumnIndex("reset_cache"));

            // Использовать ли статический кэш
            result.useStaticCache = cursor.getInt(cursor.getColumnIndex("use_static_cache")) == 1;
        }
        cursor.close();
        return result;
    }

    // Получить данные пользователя из БД
    String getUserData()
    {
        // With no row this returns "false". Passed to getUserId, that text fails JSONObject
        // parsing, which is caught, and the id stays "".
        String result = "false";
        Cursor cursor = db.rawQuery("SELECT user_data FROM " + SETTINGS_TABLE_NAME + " WHERE id = 1", new String[] { });
        if(cursor.moveToFirst())
        {
            result = cursor.getString(cursor.getColumnIndex("user_data"));
        }
        cursor.close();
        return result;
    }

    String getUserId() {
        String userData = getUserData();
        String userId = "";
        // An empty user_data, the column default, skips parsing and yields "".
        if (!userData.isEmpty()) {
            try {
                JSONObject userObj = new JSONObject(userData);
                // Valid JSON without an "id" key also yields "".
                if (userObj.has("id")) {
                    userId = userObj.getString("id");
                }
            } catch (Exception err) {
                Log.e(TAG, "UserData parse error: " + userData);
                // Every parse failure is logged and swallowed, so callers only ever see "" for a
                // missing id.
                err.printStackTrace();
            }
        }

        return userId;
    }

    // Увеличить кол-во попаданий в кэше
    void increaseRequestHitsCount(String request_hash)
    {
        // Matches no row and changes nothing when the hash is absent.
        db.execSQL("UPDATE " + REQUESTS_CACHE_TABLE_NAME + " SET hits = hits + 1 WHERE hash = ?", new String[] { request_hash });
    }

    // Полная очистка кэша запросов
    void clearRequestsCache()
    {
        // WHERE 1 is true for every row, so this empties the table.
        db.execSQL("DELETE FROM " + REQUESTS_CACHE_TABLE_NAME + " WHERE 1");
    }

    // Полная очистка кэша файлов
    void clearFilesCache()
    {
        // This deletes only the rows. Any local files that local_path points to stay on disk.
        db.execSQL("DELETE FROM " + FILES_CACHE_TABLE_NAME + " WHERE 1");
    }

}
