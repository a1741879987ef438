/*
 * Serves JPEG files from a "captures" folder inside the app's cache directory through content
 * URIs. Every request first goes through resolve, which accepts only a last path segment of 36
 * lowercase hex digits or hyphens followed by ".jpg". Because of this check, openFile and query
 * can only reach files directly inside that folder. The provider cannot create or change rows:
 * insert and update throw, and delete reports zero rows.
 */
package asia.vincentlee.tools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class CaptureProvider extends ContentProvider {
    private File resolve(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The character class has no slash or dot, so a segment such as "../x.jpg" or "A.jpg"
        // fails here before any path is built.
        if (name == null || !name.matches("[a-f0-9-]{36}\\.jpg")) {
            throw new FileNotFoundException("Invalid capture filename");
        }
        return new File(new File(getContext().getCacheDir(), "captures"), name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string from the caller is passed straight to parseMode, so the file is writable
        // whenever the caller asks for a writable mode.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = resolve(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            // A name that passes validation but has no file behind it still gets a row, with
            // File.length reporting 0.
            cursor.addRow(new Object[] { file.getName(), file.length() });
            return cursor;
        } catch (FileNotFoundException ignored) {
            // An invalid name yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
