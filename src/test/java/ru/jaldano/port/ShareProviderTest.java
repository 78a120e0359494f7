/*
 * Checks that ShareProvider serves files of the share folder by name, read only. Opening a stream
 * returns the bytes, and a query reports the display name and size. A name with an encoded slash,
 * a name starting with a dot and an absent file each fail to open with FileNotFoundException and
 * return a null cursor. Opening for writing fails as well.
 */
package ru.jaldano.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    @Test
    public void servesAFileOfTheShareFolderReadOnly() throws Exception {
        AowActivity a = Launch.start();
        Launch.write(ShareProvider.dir(a), "t.trn", "turn".getBytes());
        ContentResolver r = a.getContentResolver();
        Uri uri = Launch.shared("t.trn");
        try (InputStream in = r.openInputStream(uri)) {
            assertArrayEquals("turn".getBytes(), in.readAllBytes());
        }
        try (Cursor c = r.query(uri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("t.trn", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 4 is the byte length of "turn".
            assertEquals(4, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void refusesPathsHiddenFilesMissingFilesAndWrites() throws Exception {
        AowActivity a = Launch.start();
        File share = ShareProvider.dir(a);
        Launch.write(new File(share, "sub"), "t.trn", "turn".getBytes());
        Launch.write(share, ".t.trn", "turn".getBytes());
        Launch.write(share, "t.trn", "turn".getBytes());
        ContentResolver r = a.getContentResolver();
        // "sub%2Ft.trn" carries an encoded slash pointing into a subfolder. Both it and .t.trn
        // exist on disk, so their refusal comes from the name rules rather than absence, while
        // none.trn covers the missing case.
        for (String name : new String[]{"sub%2Ft.trn", ".t.trn", "none.trn"}) {
            try {
                r.openInputStream(Launch.shared(name)).close();
                fail(name);
            } catch (FileNotFoundException e) {
                // The query runs only after the open has failed, so each name must be refused both
                // ways.
                assertNull(r.query(Launch.shared(name), null, null, null, null));
            }
        }
        try {
            r.openOutputStream(Launch.shared("t.trn"), "w").close();
            fail("write");
        } catch (FileNotFoundException e) {
            // только чтение
        }
    }
}
