/*
 * Covers picking files into app folders. shareImport copies picked files with the given extension,
 * plus the matching entries of picked zip archives, into a directory and reports a result through
 * nativeShareDone. modImport copies each pick, reports each copied path through nativeModPicked
 * and closes the list with a line holding the bare method name. Launch.pick answers the pending
 * picker request with the given Uris as clip data, or with a cancel when none are given.
 * Launch.await spins frames until the reported line appears.
 */
package ru.jaldano.port;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void turnImportCopiesTurnsAndTheTurnsOfAZip() throws Exception {
        AowActivity a = Launch.start();
        File share = ShareProvider.dir(a);
        Launch.write(share, "one.trn", "turn one".getBytes());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            // The extension match ignores case and the entry's folder is dropped, so game/two.TRN
            // lands as two.TRN while readme.txt is skipped.
            z.putNextEntry(new ZipEntry("game/two.TRN"));
            z.write("turn two".getBytes());
            z.putNextEntry(new ZipEntry("readme.txt"));
            z.write("not a turn".getBytes());
        }
        Launch.write(share, "pack.zip", zip.toByteArray());
        File dir = new File(a.getFilesDir(), "turns");
        dir.mkdirs();

        AowActivity.shareImport(dir.getPath(), "trn", false);
        Launch.pick(a, 16641, Launch.shared("one.trn"), Launch.shared("pack.zip"));
        Launch.await(() -> !Launch.natives("nativeShareDone").isEmpty());

        // The reported count is 2, for one.trn and for two.TRN from the zip. Nothing else lands in
        // dir, so it holds exactly two names.
        assertEquals(asList("nativeShareDone 2"), Launch.natives("nativeShareDone"));
        assertEquals("Files added: 2", ShadowToast.getTextOfLatestToast());
        assertArrayEquals("turn one".getBytes(), read(new File(dir, "one.trn")));
        assertArrayEquals("turn two".getBytes(), read(new File(dir, "two.TRN")));
        assertEquals(2, dir.list().length);
    }

    @Test
    public void turnImportReportsNothingFittingCancelAndNoPicker() throws Exception {
        AowActivity a = Launch.start();
        Launch.write(ShareProvider.dir(a), "notes.txt", "text".getBytes());
        String dir = a.getFilesDir().getPath();

        // Three rounds follow in order. A pick with no .trn reports -1 with a toast, a cancelled
        // picker reports 0, and a missing picker reports -1 again.
        AowActivity.shareImport(dir, "trn", false);
        Launch.pick(a, 16641, Launch.shared("notes.txt"));
        Launch.await(() -> !Launch.natives("nativeShareDone").isEmpty());
        assertEquals("No .trn files in the selection", ShadowToast.getTextOfLatestToast());

        AowActivity.shareImport(dir, "trn", false);
        // With no Uris, pick answers with RESULT_CANCELED and null data.
        Launch.pick(a, 16641);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, no picker resolves, and true makes the toast Russian.
        AowActivity.shareImport(dir, "trn", true);
        Launch.await(() -> Launch.natives("nativeShareDone").size() == 3);
        assertEquals("Нет приложения для выбора файлов", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("nativeShareDone -1", "nativeShareDone 0", "nativeShareDone -1"),
                Launch.natives("nativeShareDone"));
    }

    @Test
    public void modImportCopiesEachPickUnderASafeNameThenEnds() throws Exception {
        AowActivity a = Launch.start();
        Launch.write(ShareProvider.dir(a), "a.mod", "mod a".getBytes());
        // The file lies outside the share folder and its name starts with two dots. It must be
        // copied as b.mod, with the dots stripped.
        Uri hidden = Uri.fromFile(Launch.write(a.getCacheDir(), "..b.mod", "mod b".getBytes()));
        File dir = new File(a.getFilesDir(), "mods");
        dir.mkdirs();

        AowActivity.modImport(dir.getPath(), "mod", false);
        Launch.pick(a, 16643, Launch.shared("a.mod"), hidden);
        Launch.await(() -> Launch.natives("nativeModPicked").size() == 3);

        // Each copied path comes in pick order, followed by the bare name as the end marker.
        assertEquals(asList("nativeModPicked " + new File(dir, "a.mod"),
                "nativeModPicked " + new File(dir, "b.mod"), "nativeModPicked"),
                Launch.natives("nativeModPicked"));
        assertArrayEquals("mod a".getBytes(), read(new File(dir, "a.mod")));
        assertArrayEquals("mod b".getBytes(), read(new File(dir, "b.mod")));
    }

    @Test
    public void modImportCancelledEndsTheListOnly() throws Exception {
        AowActivity a = Launch.start();
        AowActivity.modImport(a.getFilesDir().getPath(), "mod", false);
        // A cancel produces only the end marker.
        Launch.pick(a, 16643);
        Launch.await(() -> !Launch.natives("nativeModPicked").isEmpty());
        assertEquals(Collections.singletonList("nativeModPicked"),
                Launch.natives("nativeModPicked"));
    }
}
