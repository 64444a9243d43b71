/*
 * Serves made-up files as a content provider: the URI's last segment is the file name. A query
 * returns that name as the display name, and opening the URI writes the text to a new temp file
 * and returns it read-only. register installs the provider under its authority and builds the URI.
 * Writes are accepted but change nothing.
 */
package rgmt.intrum.intrum;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;

/** The host's files for the tests: content://rgmt.test.files/<name> holds the text "content of <name>". */
public class TestFiles extends ContentProvider {

    static Uri register(String name) {
        Robolectric.setupContentProvider(TestFiles.class, "rgmt.test.files");
        return Uri.parse("content://rgmt.test.files/" + name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // One row holding only the display name; no size column is given.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
        cursor.addRow(new Object[] { uri.getLastPathSegment() });
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            // Each open writes a new temp file and then reopens it read-only.
            File file = File.createTempFile("share", ".bin");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("content of " + uri.getLastPathSegment()).getBytes());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // The IOException is rethrown as FileNotFoundException, the only checked exception
            // openFile declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the same generic binary type.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are ignored: insert gives null, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
