/*
 * Plays the device's call log as a content provider over an in-memory SQLite table with call-log
 * columns. Tests insert rows through it, and queries succeed only while the caller holds
 * READ_CALL_LOG.
 */
package rgmt.intrum.intrum;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's call log for the tests (the host's part): an SQLite table behind content://call_log/calls. */
public class TestCallLog extends TestFiles {

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts with an empty
        // table.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, normalized_number TEXT, date INTEGER,"
                + " duration INTEGER, type INTEGER, new INTEGER, name TEXT, subscription_id TEXT, sim_id TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Without the call-log permission the query throws a SecurityException instead of
        // returning rows.
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("READ_CALL_LOG");
        }
        // The selection, its args and the order go straight to SQLite, with no grouping.
        return db.query("calls", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("calls", null, values)));
    }
}
