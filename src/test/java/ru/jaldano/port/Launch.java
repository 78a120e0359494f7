/*
 * Shared helpers for the Robolectric tests: starting AowActivity from the launcher intent with the
 * Choreographer paused, stepping the main looper frame by frame, setting display modes, answering
 * picker requests and reading back what native methods print. A static initializer splits
 * System.out into the real stream and an in-memory buffer when the class loads. controller empties
 * that buffer, so natives sees only output from the current launch onward.
 */
package ru.jaldano.port;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Запуск AowActivity через лаунчер-интент манифеста и то, что
    нативный стенд-ин напечатал в System.out. */
final class Launch {
    /**
     * Writes may come from background threads while natives reads on the test thread, so every
     * access locks this buffer.
     */
    private static final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    static {
        final PrintStream plain = System.out;
        // Each byte goes first to the original stream, then into seen, and the wrapper flushes
        // automatically.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                plain.write(b);
                synchronized (seen) {
                    seen.write(b);
                }
            }
        }, true));
    }

    private Launch() {}

    static ActivityController<AowActivity> controller() {
        ShadowChoreographer.setPaused(true);
        synchronized (seen) {
            // Clearing here makes natives indexes count from this launch; for example, nativeVsync
            // index 0 is the first frame after setup.
            seen.reset();
        }
        return Start.launch();
    }

    static AowActivity start() {
        // setup takes the activity through create, start, postCreate, resume and visible.
        return controller().setup().get();
    }

    /** Строки стенд-ина о вызовах метода name */
    static List<String> natives(String name) {
        List<String> out = new ArrayList<>();
        synchronized (seen) {
            // A line must have a space after the name to match. trim then removes trailing
            // whitespace, so a call printed with no arguments comes back as the bare name.
            for (String l : seen.toString().split("\n")) {
                if (l.startsWith(name + " ")) {
                    out.add(l.trim());
                }
            }
        }
        return out;
    }

    /** Один кадр главного потока: за ним идёт и то, что ждало отрисовки */
    static void frame() {
        // 17 ms is longer than a 60 Hz frame of about 16.7 ms, so each call crosses at least one
        // frame boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Крутит кадры, пока не выполнится условие (фоновые копии) */
    static void await(BooleanSupplier done) throws InterruptedException {
        // This allows up to 1000 rounds of a 10 ms sleep plus a frame. If the condition never
        // holds it returns without failing and leaves the check to the caller's assertions. The
        // final frame runs work posted just as the condition became true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            frame();
        }
        frame();
    }

    /** Режимы экрана: первый — текущий (id 0), как после смены дисплея */
    static void modes(Display.Mode... modes) {
        // The new list is written into display 0's info and pushed through the shadow's
        // changeDisplay so Display sees it. ShadowDisplayManager receives the same list as the
        // supported modes.
        DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(0);
        info.supportedModes = modes;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()),
                "changeDisplay", ClassParameter.from(int.class, 0),
                ClassParameter.from(DisplayInfo.class, info));
        ShadowDisplayManager.setSupportedModes(0, modes);
    }

    /** Ответ пикера на последний startActivityForResult: выбранные документы */
    static void pick(AowActivity a, int request, Uri... docs) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The pending request must carry the expected code, so a different request fails the test
        // here.
        assertEquals(request, r.requestCode);
        Intent data = null;
        // With no Uris the result is a cancel with null data. Otherwise the first Uri starts the
        // ClipData and the rest are added as items, the shape a multi-select picker returns.
        if (docs.length > 0) {
            ClipData clip = ClipData.newRawUri("", docs[0]);
            for (int i = 1; i < docs.length; i++) {
                clip.addItem(new ClipData.Item(docs[i]));
            }
            data = new Intent();
            data.setClipData(clip);
        }
        shadowOf(a).receiveResult(r.intent,
                data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** Ссылка ShareProvider на файл папки share */
    static Uri shared(String name) {
        return Uri.parse("content://ru.jaldano.port.share/" + name);
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        // Creates the folder first, overwrites any existing file and returns the written file.
        return Files.write(new File(dir, name).toPath(), data).toFile();
    }
}
