// Стенд-ин: Java-активити SDL2 (org.libsdl.app.SDLActivity), которую не
// раздаёт ни один репозиторий. Только то, чем пользуется AowActivity:
// держит текущую активити в mSingleton и в onCreate грузит библиотеки из
// getLibraries(). Поверхность, звук и ввод SDL (рендерер) не воссоздаются.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
    /** Текущая активити SDL */
    public static SDLActivity mSingleton;

    /** Имена нативных библиотек, загружаемых по порядку */
    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
        mSingleton = this;
    }
}
