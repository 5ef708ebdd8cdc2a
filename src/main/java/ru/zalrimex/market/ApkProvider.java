/*
 * Exposes APK files from the app's external-files "apks" directory as read-only content with the
 * package-archive MIME type. Every access resolves the URI's last path segment through file().
 * That method accepts only existing files whose names look like letters-then-number.apk. openFile
 * and query both depend on it, while insert, delete and update are refused.
 */
package ru.zalrimex.market;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    /**
     * "my_app-42.apk" passes. The pattern allows no '.' or '/' before the "-digits.apk" suffix, so
     * the name always refers to an entry directly inside the directory.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[a-zA-Z0-9_-]+-[0-9]+\\.apk")) {
            throw new FileNotFoundException();
        }
        // Null when external storage is unavailable, which is then reported as a missing file.
        File directory = getContext().getExternalFilesDir("apks");
        if (directory == null) {
            throw new FileNotFoundException();
        }
        File result = new File(directory, name);
        // Rejects directories as well as absent files.
        if (!result.isFile()) {
            throw new FileNotFoundException();
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Constant for every URI, even one that file() would reject.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is allowed; "rw", "w" or "r+" fail.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read only");
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] arguments, String sort) {
        try {
            File target = file(uri);
            // With no projection, name and size are returned; requested columns other than these
            // two stay null in the single row.
            if (columns == null) {
                columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int index = 0; index < columns.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                    row[index] = target.getName();
                } else if (OpenableColumns.SIZE.equals(columns[index])) {
                    row[index] = target.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) {
            // An invalid or missing file gives a null cursor rather than an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
