/*
 * Checks AowActivity on a Robolectric device through the Launch helpers: display mode choice,
 * keyboard insets, the per-frame vsync report, the resume hook and the multicast lock for LAN
 * play. Native calls are seen as lines printed to System.out and gathered by Launch.natives, and
 * app log lines are read through ShadowLog. Static fields of Entry and AowActivity are reset by
 * reflection where a test needs them unset at its start.
 */
package ru.jaldano.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.net.wifi.WifiManager;
import android.view.Display;
import android.view.WindowInsets;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.lorvolin.aow2.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startPicksThe60HzModeOfTheSameSize() {
        Display.Mode cur = ShadowDisplay.getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // The current mode is 90 Hz. Of the 60 Hz candidates, id 70 is twice the current size and
        // only id 71 matches it, so 71 is the expected preferred mode.
        Launch.modes(new Display.Mode(0, w, h, 90f),
                new Display.Mode(70, w * 2, h * 2, 60f),
                new Display.Mode(71, w, h, 60f),
                new Display.Mode(72, w, h, 120f));

        AowActivity a = Launch.start();
        assertSame(a, SDLActivity.mSingleton);
        assertEquals("Jaldano Port", a.getString(R.string.app_name));
        assertEquals(71, a.getWindow().getAttributes().preferredDisplayModeId);
        // The first "aow" log line gives the current size and rate and the chosen 60 Hz mode id.
        assertEquals("[screen] mode " + w + "x" + h + " at 90.0 Hz, 60 Hz mode 71",
                ShadowLog.getLogsForTag("aow").get(0).msg);
    }

    @Test
    public void keyboardHeightReachesTheGame() {
        AowActivity a = Launch.start();
        // A 300 px bottom IME inset goes to the decor view, and the height must reach nativeIme
        // unchanged.
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertTrue(Launch.natives("nativeIme").contains("nativeIme 300"));
    }

    @Test
    public void frameBeatTakesThePeriodEvery64FramesAndStopsOnPause() {
        Display.Mode cur = ShadowDisplay.getDefaultDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // The display offers only a 90 Hz mode for the first frame and switches to 120 Hz after
        // it. A period re-read on every frame would therefore already show the new value at index
        // 1.
        Launch.modes(new Display.Mode(0, w, h, 90f));
        ActivityController<AowActivity> c = Launch.controller().setup();
        frames(1);
        Launch.modes(new Display.Mode(0, w, h, 120f));
        frames(64);
        // кадр 0 берёт 90 Hz, кадры 1..63 держат его, кадр 64 берёт 120 Hz
        List<String> n = Launch.natives("nativeVsync");
        // 1e9 ns / 90 = 11111111 ns truncated, and 1e9 / 120 = 8333333. The period must hold for
        // indexes 0 through 63 and change only at 64.
        assertTrue(n.get(0), n.get(0).endsWith(" 11111111"));
        assertTrue(n.get(63), n.get(63).endsWith(" 11111111"));
        assertTrue(n.get(64), n.get(64).endsWith(" 8333333"));

        c.pause();
        // After pause, the count of nativeVsync lines must stay the same over three more frames.
        int beats = Launch.natives("nativeVsync").size();
        frames(3);
        assertEquals(beats, Launch.natives("nativeVsync").size());
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Launch.frame();
        }
    }

    @Test
    public void resumeHookToastsAndChecksForUpdatesOnce() {
        // Both flags are cleared so the hook acts as on first launch. Setup's resume plus the
        // later pause/resume make two resumes, yet only one toast and one "r7" log line may
        // result.
        ReflectionHelpers.setStaticField(Entry.class, "toastShown", false);
        ReflectionHelpers.setStaticField(Entry.class, "updateCheckStarted", false);
        ActivityController<AowActivity> c = Launch.controller().setup();
        c.pause().resume();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("LORVOLIN.ORG", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("r7").size());
    }

    @Test
    public void lanPlayHoldsTheMulticastLockWhileActive() {
        // With sNetLock cleared, netActive starts from no lock, and the WifiManager's active lock
        // count must go 1 then 0.
        ReflectionHelpers.setStaticField(AowActivity.class, "sNetLock", null);
        Launch.start();
        WifiManager w = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        AowActivity.netActive(true);
        assertEquals(1, shadowOf(w).getActiveLockCount());
        AowActivity.netActive(false);
        assertEquals(0, shadowOf(w).getActiveLockCount());
    }
}
