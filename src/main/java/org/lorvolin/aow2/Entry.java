/*
 * Runs once-per-process work on each activity resume: a long toast the first time, then a single
 * call to s.g with the activity, with any Throwable logged rather than propagated.
 */
package org.lorvolin.aow2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

public final class Entry {
    private static boolean toastShown;
    private static boolean updateCheckStarted;

    public static void onResumed(Activity activity) {
        if (!toastShown) {
            Toast.makeText(activity, "LORVOLIN.ORG", Toast.LENGTH_LONG).show();
            toastShown = true;
        }
        if (!updateCheckStarted) {
            // The flag is set before the call, so a failing s.g is not retried on later resumes.
            updateCheckStarted = true;
            try {
                s.g(activity);
            } catch (Throwable t) {
                Log.w("AV-AOW2", "Update check unavailable", t);
            }
        }
    }
}
