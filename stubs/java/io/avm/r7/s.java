// Стенд-ин: внешний SDK проверки обновлений, который нельзя получить.
// Только g(Activity); проверки не делает, лишь отмечает вызов в логе.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        Log.i("r7", "update check for " + activity.getPackageName());
    }
}
