/*
 * Exercises AowActivity's export and send paths. shareExport shows a dialog titled with the file
 * name and two items: saving starts a create-document request whose result gets the file's bytes
 * and ends with a toast, and sending starts a chooser around a send intent carrying the file's
 * ShareProvider Uri. shareTurn builds the same kind of chooser with subject, text and an optional
 * recipient. The last boolean argument selects Russian labels, and Launch.await spins frames until
 * the save's toast appears.
 */
package ru.jaldano.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Test
    public void exportSavesTheTurnToTheChosenDocument() throws Exception {
        AowActivity a = Launch.start();
        // The turn is put in the share folder so ShareProvider can serve it by name.
        File turn = Launch.write(ShareProvider.dir(a), "t.trn", "turn".getBytes());
        File saved = new File(a.getCacheDir(), "saved.trn");
        // The "missing" parent directory is never created, so saving there must fail.
        File nowhere = new File(a.getCacheDir(), "missing/saved.trn");

        // The same flow runs twice, first to a writable file and then to an unwritable one.
        // Afterwards saved holds the bytes, nowhere does not exist, and the last toast is the
        // failure message.
        for (File dest : new File[]{saved, nowhere}) {
            AowActivity.shareExport(turn.getPath(), "t.trn", false);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("t.trn", shadowOf(d).getTitle());
            assertArrayEquals(new CharSequence[]{"Save to device", "Send"},
                    shadowOf(d).getItems());
            shadowOf(d).clickOnItem(0);

            ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(16642, r.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
            assertEquals("t.trn", r.intent.getStringExtra(Intent.EXTRA_TITLE));
            // Clearing toasts before each result makes await wait for this round's toast rather
            // than the previous one.
            ShadowToast.reset();
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(dest)));
            Launch.await(() -> ShadowToast.shownToastCount() > 0);
        }
        assertArrayEquals("turn".getBytes(), Files.readAllBytes(saved.toPath()));
        assertFalse(nowhere.exists());
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportSendsTheProvidersLinkInRussian() throws Exception {
        AowActivity a = Launch.start();
        File turn = Launch.write(ShareProvider.dir(a), "t.trn", "turn".getBytes());
        // true switches the dialog items to Russian.
        AowActivity.shareExport(turn.getPath(), "t.trn", true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[]{"Сохранить на устройство", "Отправить"},
                shadowOf(d).getItems());
        shadowOf(d).clickOnItem(1);

        // The started activity is the chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(Launch.shared("t.trn"), uri);
        // Reading through the ContentResolver shows that the Uri resolves via ShareProvider to the
        // same bytes.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("turn".getBytes(), in.readAllBytes());
        }
    }

    @Test
    public void shareTurnFillsTheChooserAndAddsMailOnlyWhenGiven() throws Exception {
        AowActivity a = Launch.start();
        // The loop runs once with a recipient and once with an empty string. The empty case must
        // leave EXTRA_EMAIL absent rather than an array holding an empty entry.
        for (String mail : new String[]{"player@example.org", ""}) {
            AowActivity.shareTurn("t.trn", mail, "Turn 5", "Your move", "Send the turn", false);
            Intent chooser = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Send the turn", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Launch.shared("t.trn"),
                    send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            assertEquals("Turn 5", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Your move", send.getStringExtra(Intent.EXTRA_TEXT));
            assertArrayEquals(mail.isEmpty() ? null : new String[]{mail},
                    send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }

        // checkActivities(true) makes starting an unresolvable intent throw, and shareTurn must
        // turn that into a toast, seen after one frame.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AowActivity.shareTurn("t.trn", "", "s", "t", "title", false);
        Launch.frame();
        assertEquals("No app to send the turn", ShadowToast.getTextOfLatestToast());
    }
}
