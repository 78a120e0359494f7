/*
 * Runs the app's launcher activity under Robolectric as a standalone program: main runs the single
 * JUnit test through JUnitCore and turns its result into an exit code. The test resolves the
 * manifest's MAIN/LAUNCHER intent, takes AowActivity through create, start and resume, advances
 * the paused main looper by five 16 ms steps and prints the latest toast. It then pauses, stops
 * and destroys the activity. ShadowLog is pointed at System.out so the app's log lines print
 * alongside the progress lines.
 */
package ru.jaldano.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Запуск приложения под Robolectric (здесь это Android): лаунчер-интент из
    манифеста, AowActivity от создания до уничтожения, несколько кадров.
    Печатает лог приложения, тосты и то, что получает нативный стенд-ин. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Each failure is printed as its full stack trace, and the exit status is 0 only when the
        // run had no failures.
        org.junit.runner.Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Интент лаунчера (MAIN/LAUNCHER) из манифеста, направленный на найденную активити */
    static ActivityController<AowActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The lookup is limited to this package by setPackage above, so the launch relies on the
        // manifest declaring a MAIN/LAUNCHER activity here.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        // The explicit component makes the controller's intent carry the resolved class, which
        // start prints and Launch.controller reuses.
        launcher.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        return Robolectric.buildActivity(AowActivity.class, launcher);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // With the Choreographer paused, frame callbacks run only as idleFor below moves the
        // looper clock forward.
        ShadowChoreographer.setPaused(true);
        ActivityController<AowActivity> c = launch();
        System.out.println("[start] launcher intent -> " + c.getIntent().getComponent());
        c.create().start().resume();
        System.out.println("[start] " + c.get().getString(R.string.app_name)
                + " resumed, libraries loaded");
        // Five 16 ms steps, about five frames at 60 Hz, let posted and frame work run before
        // teardown.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // Only the last toast is printed, so earlier ones are not shown.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        c.pause().stop().destroy();
        System.out.println("[start] stopped");
    }
}
