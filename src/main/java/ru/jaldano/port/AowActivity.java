/*
 * Hosts the SDL game and connects it to Android through static entry points that native code calls
 * and native callbacks that report results back. On create it requests a 60 Hz display mode and
 * forwards keyboard insets. Between resume and pause, a Choreographer callback passes each frame's
 * time and period to native code. File pickers, the save/send dialog and share sheets run on the
 * UI thread, while copying runs on worker threads that answer through nativeShareDone or
 * nativeModPicked. The per-request fields carry each request's parameters from the static call to
 * onActivityResult, and every new request overwrites them.
 */
package ru.jaldano.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.lorvolin.aow2.Entry;
import org.libsdl.app.SDLActivity;

public class AowActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // These are the native libraries SDLActivity loads, in this order; if a native method
        // below is missing, its callers catch UnsatisfiedLinkError.
        return new String[]{"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // под 60 Hz
        pick60();

        // следим за клавиатурой
        watchIme();
    }

    /** Передаёт в натив высоту экранной клавиатуры над нижним краем */
    private void watchIme() {
        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens, so
        // native code must move its own UI using the height passed to nativeIme.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // On API 30 and later the keyboard has its own ime inset type; older versions only
                // give the combined system-window bottom inset, which can also include the
                // navigation bar.
                int ime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? insets.getInsets(WindowInsets.Type.ime()).bottom
                        : insets.getSystemWindowInsetBottom();
                // Once any native call fails to link, mNoNative stops further native calls both
                // here and in the frame callback.
                if (!mNoNative) {
                    try {
                        nativeIme(ime);
                    } catch (UnsatisfiedLinkError e) {
                        mNoNative = true;
                    }
                }
                // Handing the insets back to the view keeps the default inset dispatch intact.
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    /** Выбрать режим экрана 60 Hz с тем же разрешением, если он есть */
    private void pick60() {
        // A null display means no mode change is attempted.
        Display d = getWindowManager().getDefaultDisplay();
        if (d == null) {return;}

        Display.Mode current = d.getMode();
        Display.Mode mode60 = null;
        for (Display.Mode m : d.getSupportedModes()) {
            // Only modes with the current physical resolution count, so the surface size does not
            // change; any rate within 1 Hz of 60, such as 59.94, matches.
            if (m.getPhysicalWidth() == current.getPhysicalWidth()
                    && m.getPhysicalHeight() == current.getPhysicalHeight()
                    && Math.abs(m.getRefreshRate() - 60f) < 1.0f) {
                mode60 = m; // берётся последний подходящий
            }
        }
        Log.i("aow", "[screen] mode " + current.getPhysicalWidth() + "x"
                + current.getPhysicalHeight() + " at "
                + current.getRefreshRate() + " Hz, 60 Hz mode "
                + (mode60 != null ? mode60.getModeId() : "none"));

        // The preferred mode is only a request, so noteRefresh later reads the rate the display
        // actually runs at.
        if (mode60 != null) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.preferredDisplayModeId = mode60.getModeId();
            getWindow().setAttributes(lp);
        }
    }

    /** Раз в 64 кадра обновляет период кадра по частоте экрана */
    private void noteRefresh() {
        // mFrames++ & 0x3F is zero at counts 0, 64, 128 and so on, so the first frame and every
        // 64th re-read the rate; the mask still works after the int wraps negative.
        if ((mFrames++ & 0x3F) != 0) {
            return;
        }
        Display d = getWindowManager().getDefaultDisplay();
        float hz = d != null ? d.getRefreshRate() : 0f;
        // A missing display, or a rate of 1 Hz or less, keeps the previous period.
        if (hz > 1f) {
            // Rounds to the nearest nanosecond: at 60 Hz, 1e9/60 = 16666666.67, plus 0.5 truncates
            // to 16666667; at 120 Hz the period becomes 8333333.
            mPeriod = (long) (1000000000.0 / hz + 0.5);
        }
    }

    /** Синхронизованный такт: 1 вызов на экранный кадр */
    private final Choreographer.FrameCallback mVsync = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // When mBeat is false the callback returns without reposting, which ends the frame
            // chain.
            if (!mBeat) {
                return;
            }
            noteRefresh();
            if (!mNoNative) {
                try {
                    nativeVsync(frameTimeNanos, mPeriod);
                } catch (UnsatisfiedLinkError e) {
                    mNoNative = true;
                }
            }
            // A frame callback fires only once, so it reposts itself to keep one native call per
            // frame until onPause removes it.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Entry's static flags make this call do nothing after the first resume.
        Entry.onResumed(this);
        // mBeat stops a second posting if onResume runs again without an onPause in between, which
        // would double the vsync calls.
        if (!mBeat) {
            mBeat = true;
            Choreographer.getInstance().postFrameCallback(mVsync);
        }
    }

    @Override
    protected void onPause() {
        // Clearing mBeat and removing the callback before super.onPause stops vsync calls while
        // the activity is paused.
        mBeat = false;
        Choreographer.getInstance().removeFrameCallback(mVsync);
        super.onPause();
    }

    /** Текущая активити SDL, если это AowActivity */
    private static AowActivity self() {
        // mSingleton is SDLActivity's static current-activity reference; when it is unset or
        // another class, every static entry point below gives up.
        return mSingleton instanceof AowActivity ? (AowActivity) mSingleton : null;
    }

    /** Короткое сообщение русским или английским текстом */
    private void toast(final String ru, final String en) {
        // The language flag is read now and captured, so a later request that changes mShareRu
        // cannot change a toast that is already queued.
        final boolean r = mShareRu;
        runOnUiThread(() -> Toast.makeText(this, r ? ru : en, Toast.LENGTH_SHORT).show());
    }

    /**
     * These fields are set on the UI thread by the static entry points and read later in
     * onActivityResult or the dialog handlers.
     */
    private String mShareDir;
    private String mShareExt;
    private String mShareName;
    private String mSharePath;
    private String mModDir;
    private boolean mShareRu;
    /**
     * Distinct request codes let onActivityResult tell import, save and mod results apart.
     */
    private static final int REQ_IMPORT = 16641,
                             REQ_SAVE = 16642,
                             REQ_MODS = 16643;

    /** Пикер модов: выбранные файлы копируются в dir,
        по одному вызову nativeModPicked на каждый (за ними ""). */
    public static void modImport(String dir, String ext, boolean ru) {
        // Even without an activity, native code receives the terminating empty string, so any wait
        // for the end of the list finishes.
        final AowActivity activity = self();
        if (activity == null) {
            nativeModPicked("");
            return;
        }
        // runOnUiThread lets a caller on any thread start the picker, because intents are launched
        // from the UI thread.
        activity.runOnUiThread(() -> {
            activity.mModDir = dir;
            activity.mShareRu = ru;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                activity.startActivityForResult(i, REQ_MODS);
            } catch (ActivityNotFoundException e) {
                activity.toast("Нет приложения для выбора файлов",
                        "No file picker on this device");
                // The empty string ends the list even when no picker could be opened.
                nativeModPicked("");
            }
        });
    }

    /** Пикер файлов ходов для импорта в папку dir. */
    public static void shareImport(String dir, String ext, boolean ru) {
        final AowActivity activity = self();
        if (activity == null) {
            // -1 is the same code that reports "nothing added".
            nativeShareDone(-1);
            return;
        }
        activity.runOnUiThread(() -> {
            activity.mShareDir = dir;
            // Stored in lower case because importOne compares it against lower-cased file names.
            activity.mShareExt = ext.toLowerCase(Locale.ROOT);
            activity.mShareRu = ru;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker shows every type; matching by extension, including looking inside zip
            // archives, happens afterwards in importOne.
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                activity.startActivityForResult(i, REQ_IMPORT);
            } catch (ActivityNotFoundException e) {
                activity.toast("Нет приложения для выбора файлов",
                        "No file picker on this device");
                nativeShareDone(-1);
            }
        });
    }

    /** Меню для файла хода: сохранить на устройство или отправить. */
    public static void shareExport(String path, String name, boolean ru) {
        // Export reports nothing back to native code, so without an activity the request is simply
        // dropped.
        final AowActivity activity = self();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // saveExport and sendExport read these fields later, when the user picks a dialog
            // item.
            activity.mSharePath = path;
            activity.mShareName = name;
            activity.mShareRu = ru;
            String[] items = ru
                    ? new String[]{"Сохранить на устройство", "Отправить"}
                    : new String[]{"Save to device", "Send"};
            new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(name)
                    .setItems(items, (d, which) -> {
                        // Item 0 is "save" in both languages; any other index sends the file.
                        if (which == 0) {
                            activity.saveExport();
                        } else {
                            activity.sendExport();
                        }
                    })
                    .show();
        });
    }

    /** Куда сохранить ход — диалог «Сохранить как…». */
    private void saveExport() {
        // The chosen document comes back in onActivityResult under REQ_SAVE, where the file at
        // mSharePath is copied into it.
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/octet-stream");
        i.putExtra(Intent.EXTRA_TITLE, mShareName);
        try {
            startActivityForResult(i, REQ_SAVE);
        } catch (ActivityNotFoundException e) {
            toast("Нет приложения для сохранения файлов",
                    "No app to save files on this device");
        }
    }

    /** Отправка файла хода любым приложением через ShareProvider. */
    private void sendExport() {
        // The URI carries only the file name, and ShareProvider resolves it inside its share
        // folder, so the named file must sit directly in that folder for the receiving app to read
        // it.
        Uri uri = new Uri.Builder()
                .scheme("content")
                .authority(ShareProvider.AUTHORITY)
                .appendPath(mShareName)
                .build();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/octet-stream");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiving app open the content URI without holding any
        // permission of its own.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(send, mShareName));
        } catch (ActivityNotFoundException e) {
            toast("Некуда отправить файл", "No app to send the file");
        }
    }

    /** Share-меню Android для файла из папки шары. ShareProvider отдаёт
        файл по ссылке, share-таргет читает его сам. */
    public static void shareTurn(String name, String mail, String subject,
            String text, String title, boolean ru) {
        final AowActivity activity = self();
        if (activity == null) {return;}

        activity.runOnUiThread(() -> {
            activity.mShareRu = ru;
            // Built the same way as in sendExport: name must be a file directly inside
            // ShareProvider's folder.
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(ShareProvider.AUTHORITY)
                    .appendPath(name)
                    .build();
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/octet-stream");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // An empty mail leaves EXTRA_EMAIL unset, so mail apps open without a recipient.
            if (!mail.isEmpty()) {
                send.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
            }
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            send.putExtra(Intent.EXTRA_TEXT, text);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                activity.startActivity(Intent.createChooser(send, title));
            } catch (ActivityNotFoundException e) {
                activity.toast("Некуда отправить ход", "No app to send the turn");
            }
        });
    }

    /** Включает/выключает приём multicast-пакетов по Wi-Fi — без него
        LAN-рассылки других устройств до телефона не доходят. */
    private static WifiManager.MulticastLock sNetLock;

    /**
     * Synchronized on the class so that concurrent toggles cannot create two locks.
     */
    public static synchronized void netActive(boolean on) {
        AowActivity activity = self();
        if (activity == null) {return;}

        try {
            if (sNetLock == null) {
                WifiManager w = (WifiManager)
                        activity.getApplicationContext().getSystemService(WIFI_SERVICE);
                // Without a Wi-Fi service, sNetLock stays null and the next call tries again.
                if (w == null) {return;}

                sNetLock = w.createMulticastLock("aow-lan");
                // Without reference counting, a single release undoes any number of acquire calls,
                // and release is skipped when the lock is not held.
                sNetLock.setReferenceCounted(false);
            }
            if (on) {
                sNetLock.acquire();
            } else if (sNetLock.isHeld()) {
                sNetLock.release();
            }
        } catch (RuntimeException e) {
            // Failures such as a SecurityException are only logged, and multicast reception stays
            // as it was.
            Log.w("aow", "multicast lock: " + e);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);

        if (req == REQ_IMPORT) {
            if (res == Activity.RESULT_OK && data != null) {
                final ArrayList<Uri> uris = new ArrayList<>();
                // A multiple selection arrives as ClipData, while a single pick may only set
                // getData, so both are checked.
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                // копирование в фоновом потоке, чтобы не держать UI-поток
                final String dir = mShareDir;
                // Adds the leading dot here: a stored "sav" becomes ".sav" for the endsWith
                // checks.
                final String ext = "." + mShareExt;
                new Thread(() -> {
                    int added = 0;
                    for (Uri u : uris) {
                        added += importOne(u, dir, ext);
                    }
                    if (added > 0) {
                        toast("Добавлено файлов: " + added,
                                "Files added: " + added);
                    } else {
                        toast("Среди выбранного нет файлов " + ext,
                                "No " + ext + " files in the selection");
                    }
                    // The count is sent when it is positive, otherwise -1; 0 is kept for the
                    // cancelled case below.
                    nativeShareDone(added > 0 ? added : -1);
                }, "aow-import").start();
                return;
            }
            // выбор отменён
            nativeShareDone(0);
            return;
        }

        // пикер модов: копируем выбранные в папку модов и зовём
        // nativeModPicked на каждый, в конце — пустая строка
        if (req == REQ_MODS) {
            // Unlike import, the mod worker also runs when the picker is cancelled, so an empty
            // selection still ends with an empty-string callback.
            final ArrayList<Uri> uris = new ArrayList<>();
            if (res == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
            }
            final String dir = mModDir;
            new Thread(() -> {
                for (Uri u : uris) {
                    final String name = displayName(u);
                    try {
                        // target is checked first, so an unusable name is skipped before any
                        // stream is opened; out is the same file that save writes, which gives the
                        // path to report.
                        File out = target(dir, name);
                        if (out == null) {continue;}
                        InputStream in = getContentResolver().openInputStream(u);
                        if (save(in, dir, name)) {
                            nativeModPicked(out.getPath());
                        }
                    } catch (IOException | SecurityException e) {
                        // A file that fails is logged and skipped, and the rest are still copied.
                        Log.w("aow", "[mods] копия " + name + ": " + e);
                    }
                }
                nativeModPicked(""); // конец списка
            }, "aow-mods").start();
            return;
        }

        // Save results without RESULT_OK or a document URI are ignored, as are unknown request
        // codes.
        if (req == REQ_SAVE && res == Activity.RESULT_OK
                && data != null && data.getData() != null) {
            final Uri dest = data.getData();
            final String src = mSharePath;
            new Thread(() -> {
                boolean ok = false;
                // Mode "wt" truncates an existing document, so an older, longer file leaves no
                // trailing bytes.
                try (InputStream in = new FileInputStream(src);
                		OutputStream out = getContentResolver()
                        .openOutputStream(dest, "wt")) {
                    // openOutputStream may return null; nothing is then written and ok stays
                    // false.
                    if (out != null) {
                        copy(in, out);
                        ok = true;
                    }
                } catch (IOException | SecurityException e) {
                    Log.w("aow", "[share] сохранение: " + e);
                }
                toast(ok ? "Файл сохранен" : "Не удалось сохранить файл",
                        ok ? "File saved" : "Could not save the file");
            }, "aow-export").start();
        }
    }

    /** Копирует один файл или файлы нужного расширения из zip в папку шары.
        Возвращает число сохранённых файлов (0 — нечего или сбой). */
    private int importOne(Uri uri, String dir, String ext) {
        // Matching ignores case: "TURNS.ZIP" lowers to "turns.zip" and takes the zip branch.
        String name = displayName(uri);
        String lower = name.toLowerCase(Locale.ROOT);
        try {
            // A direct match is saved under its picked name, and save closes the stream.
            if (lower.endsWith(ext)) {
                return save(getContentResolver().openInputStream(uri),
                        dir, name) ? 1 : 0;
            }
            if (lower.endsWith(".zip")) {
                int got = 0;
                try (ZipInputStream zip =
                        new ZipInputStream(getContentResolver()
                        .openInputStream(uri))) {
                    ZipEntry e;
                    while ((e = zip.getNextEntry()) != null) {
                        // Backslashes are normalized and only the last segment is kept, so
                        // "a/b\c.sav" becomes "a/b/c.sav", then "c.sav", and folders inside the
                        // zip are flattened.
                        String n = e.getName().replace('\\', '/');
                        n = n.substring(n.lastIndexOf('/') + 1);
                        // saveFrom reads only the current entry, because ZipInputStream reports
                        // end of stream at each entry's end.
                        if (e.isDirectory()
                                || !n.toLowerCase(Locale.ROOT)
                                .endsWith(ext)) {
                            continue;
                        }
                        if (saveFrom(zip, dir, n)) {
                            ++got;
                        }
                    }
                }
                return got;
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            // After a failure partway through a zip, the method returns 0, although entries
            // already moved into place stay on disk.
            Log.w("aow", "[share] импорт " + name + ": " + e);
        }
        // Names that match neither ext nor .zip also end here and add nothing.
        return 0;
    }

    /** Имя файла от провайдера, иначе последний сегмент URI. */
    private String displayName(Uri uri) {
        // Asks only for DISPLAY_NAME; try-with-resources closes the cursor even on the early
        // return.
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w("aow", "[share] имя " + uri + ": " + e);
        }
        // A URI with no path gives an empty name, which target rejects, so that file is skipped.
        String last = uri.getLastPathSegment();
        return last != null ? last : "";
    }

    /** Безопасное локальное имя: без разделителей путей и точек в начале. */
    private static File target(String dir, String name) {
        // Separators become underscores and leading dots are stripped: "../x" becomes ".._x", then
        // "_x", so the file lands directly in dir and is never hidden.
        name = name.replace('/', '_').replace('\\', '_');
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        // A name that is empty or made only of dots gives null, which callers treat as "skip".
        if (name.isEmpty()) {return null;}
        return new File(dir, name);
    }

    /** Пишет поток в папку под итоговым именем и закрывает его. */
    static private boolean save(InputStream in, String dir, String name) throws IOException {
        // A null stream, from a provider that has none, counts as not saved.
        if (in == null) {return false;}

        // try-with-resources closes the caller's stream whatever saveFrom does.
        try (InputStream s = in) {
        	return saveFrom(s, dir, name);
        }
    }

    /** Пишет поток во временный файл в той же папке и переносит результат. */
    static private boolean saveFrom(InputStream in, String dir, String name) throws IOException {
        File out = target(dir, name);
        if (out == null) {return false;}

        // временный файл с точкой в начале (ShareProvider такие не отдаёт),
        // затем rename поверх итогового, чтобы не было видно недописанного файла
        File tmp = new File(dir, ".import.tmp");
        try (OutputStream s = new FileOutputStream(tmp)) {
            copy(in, s);
        }
        // If the rename fails, the temp file is deleted so that no partial copy remains.
        if (!tmp.renameTo(out)) {
            tmp.delete();
            return false;
        }
        return true;
    }

    static private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536];
        // Copies in 64 KiB chunks until read returns -1; the callers close both streams.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
    }

    /** Кадр Choreographer: время кадра и период кадра в наносекундах. */
    private static native void nativeVsync(long frameTimeNanos, long frameDurationNanos);

    /** Высота клавиатуры в пикселях. */
    private static native void nativeIme(int insetPx);

    /** Скопирован один файл мода (путь); пустая строка — конец списка. */
    private static native void nativeModPicked(String path);

    /** Итог импорта ходов. @param added число добавленных файлов,
     	-1 — ничего не добавлено, 0 — выбор отменён. */
    private static native void nativeShareDone(int added);

    /**
     * Starts at the 60 Hz period and is used until noteRefresh reads the real rate on the first
     * frame.
     */
    private long mPeriod = 16666667L;
    private int mFrames;
    /**
     * mBeat marks the frame loop as running; mNoNative is set on the first UnsatisfiedLinkError
     * and never cleared.
     */
    private boolean mBeat, mNoNative;
}
