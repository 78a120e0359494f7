/*
 * Serves files from the app's external "share" folder to other apps as read-only content URIs,
 * where the last path segment is the file name. file() rejects slashes, leading dots and anything
 * that is not an existing regular file, so the temporary .import.tmp file and subfolders are never
 * served. openFile accepts only mode "r", and query returns the name and size of that one file;
 * insert, delete and update change nothing.
 */
package ru.jaldano.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Раздаёт файлы из папки share (внешняя files-папка приложения) только
    для чтения через content:// — отсюда share-таргеты забирают файл хода. */
public class ShareProvider extends ContentProvider {
    /**
     * AowActivity builds its send URIs with this authority.
     */
    static final String AUTHORITY = "ru.jaldano.port.share";

    static File dir(Context c) {
        return new File(c.getExternalFilesDir(null), "share");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri u) throws FileNotFoundException {
        String name = u.getLastPathSegment();
        // getLastPathSegment decodes the segment, so an encoded slash is also caught by the
        // contains check.
        if (name == null || name.isEmpty() || name.contains("/")
                || name.startsWith(".")) {
            throw new FileNotFoundException(String.valueOf(u));
        }
        File f = new File(dir(getContext()), name);
        if (!f.isFile()) {
            throw new FileNotFoundException(String.valueOf(u));
        }
        return f;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode)
            throws FileNotFoundException {
        // Any other mode, such as "w" or "rw", is refused, so receiving apps can only read.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("read only");
        }
        return ParcelFileDescriptor.open(file(u),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri u, String[] proj, String sel, String[] args,
            String order) {
        File f;
        try {
            f = file(u);
        } catch (FileNotFoundException e) {
            // An unknown or rejected file gives a null cursor instead of an exception.
            return null;
        }
        // With no projection requested, both OpenableColumns are returned.
        if (proj == null) {
            proj = new String[]{
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor c = new MatrixCursor(proj, 1);
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; ++i) {
            // Columns other than name and size get null, so any projection still yields a one-row
            // cursor.
            row[i] = OpenableColumns.DISPLAY_NAME.equals(proj[i])
                    ? f.getName()
                    : (OpenableColumns.SIZE.equals(proj[i])
                    ? f.length() : null);
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri u) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        return null;
    }

    @Override
    public int delete(Uri u, String s, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] args) {
        return 0;
    }
}
