/*
 * Runs a native game module inside one Android activity: it unpacks the bundled romfs assets to
 * internal storage, picks a save folder, and hands the surface and both paths to the otxo_loader
 * library through nativeStart. A splash view covers everything until SPLASH_MILLIS have passed and
 * extraction has finished. It then fades out, the storage step is settled, and maybeStart launches
 * the module once the surface, data and that step are all ready. Input reaches the native side as
 * npad button masks and stick values: touch controls write to port 0, and each physical gamepad
 * gets its own port on its first input, freed when the device is removed. Native code calls back
 * into playCutscene, which blocks its thread while a MediaPlayer clip plays on an overlay surface,
 * and the touch layout can be dragged, resized and faded in an edit mode and is kept in
 * SharedPreferences in dp.
 */
package com.brasazo.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Hosts the game SurfaceView, the touch overlay, and the self-extracting romfs. */
public class MainActivity extends Activity {
    private static final String TAG = "OTXO";
    private static final String MODULE_NAME = "libotxogame.so";   // the game module, packaged as a JNI lib
    /**
     * Opened by a tap on the splash logo; when no app can handle the link, it is shown as a long
     * Toast instead.
     */
    private static final String URL_TELEGRAM = "https://t.me/portmaker";

    /**
     * Minimum time the splash stays up, and also the span over which its background zoom reaches
     * full size.
     */
    private static final long SPLASH_MILLIS = 6000;

    /** Fixed render size of the game surface. */
    private static final int GAME_W = 1280;
    /**
     * setFixedSize keeps the render buffer at 1280x720 whatever the view size; layoutGameView
     * stretches the view and the buffer is scaled to fill it.
     */
    private static final int GAME_H = 720;

    // Switch button bits as passed to nativeSetButton.
    private static final long BUTTON_A = 1L;
    private static final long BUTTON_B = 2L;
    private static final long BUTTON_X = 4L;
    private static final long BUTTON_Y = 8L;
    private static final long BUTTON_LSTICK = 16L;
    private static final long BUTTON_RSTICK = 32L;
    private static final long BUTTON_L = 64L;
    private static final long BUTTON_R = 128L;
    private static final long BUTTON_ZL = 256L;
    private static final long BUTTON_ZR = 512L;
    private static final long BUTTON_PLUS = 1024L;
    private static final long BUTTON_MINUS = 2048L;
    /**
     * Together the four D-pad bits make 61440; onGenericMotionEvent releases and presses them as a
     * group from the hat axes.
     */
    private static final long BUTTON_DLEFT = 4096L;
    private static final long BUTTON_DUP = 8192L;
    private static final long BUTTON_DRIGHT = 16384L;
    private static final long BUTTON_DDOWN = 32768L;

    static {
        // Runs when the class is first initialised, so the loader is present before any native
        // method of this class can be called.
        System.loadLibrary("otxo_loader");
    }

    private SurfaceView surfaceView;
    private FrameLayout rootView;
    /**
     * Null before buildSplash and again after the fade-out removes it; other threads reach it only
     * through runOnUiThread.
     */
    private SplashView splashView;
    /** Splash stays until both the timer and the game data are done. */
    private boolean splashTimerDone = false;
    private boolean splashGone = false;
    /**
     * Written by the extraction thread and read on the UI thread, hence volatile; it gates both
     * splash dismissal and maybeStart.
     */
    private volatile boolean gameDataReady = false;

    // Cutscene playback.
    private SurfaceView cutsceneView;
    /**
     * Set in the overlay's surfaceCreated once prepareAsync has been issued, and cleared by
     * endCutscene after release; onPause and onResume pause and restart it.
     */
    private MediaPlayer cutscenePlayer;
    /**
     * Counted down by endCutscene to release the thread blocked in playCutscene.
     */
    private CountDownLatch cutsceneLatch;
    /**
     * True while no clip is on screen; endCutscene returns early when it is true, so each clip is
     * torn down at most once.
     */
    private boolean cutsceneDone = true;

    // Per-control touch layout.
    /** Default alpha for touch controls. */
    private static final int DEFAULT_ALPHA = 150;
    private TextView btnEdit;
    private LinearLayout editBar;
    /**
     * While true, PadButtons route touches to handleEditTouch, StickView drags its own frame, and
     * AimPad ignores touches.
     */
    private boolean editMode = false;
    /** Last view size, so a layout reset can re-place the controls. */
    private int lastW = 0;
    private int lastH = 0;
    /**
     * Layout key of the control picked in the editor, or null; SIZE and ALPHA act on it.
     */
    private String selectedKey = null;
    /**
     * Start of a button drag in edit mode, shared by every PadButton; StickView keeps its own
     * copies of these.
     */
    private int dragStartLeft, dragStartTop;
    private float dragStartX, dragStartY;

    /**
     * These three flags and gameDataReady gate maybeStart: the surface must exist, startWhenReady
     * must have run, and the module must not already be started.
     */
    private boolean surfaceReady = false;
    private boolean startRequested = false;
    private boolean started = false;

    /** Touch pad hidden: npad 0 is reported as disconnected. */
    private boolean padHidden = false;

    /** Suppresses edit-mode Toasts while the pad is being hidden. */
    private boolean quietUi = false;
    private StickView leftStick;
    private AimPad aimPad;

    /** Npad port the touch controls write to. */
    private static final int TOUCH_ID = 0;
    /** Up to 8 player slots — Switch NpadIdType Player1..Player8. */
    private static final int MAX_GAMEPADS = 8;

    /** Touch buttons, in creation order. */
    private final ArrayList<PadButton> buttons = new ArrayList<>();
    /** Matching pad key for each entry in buttons. */
    private final ArrayList<String> buttonKeys = new ArrayList<>();
    /** Saved layouts with another version are ignored. */
    private static final int PAD_LAYOUT_VERSION = 4;
    /**
     * Per-control layout keyed by the buttonKeys strings plus left_stick, as {left, top, size,
     * alpha} in pixels. Size is the width for buttons, with buttonHeight deriving the height, and
     * the side of the square for the stick.
     */
    private final HashMap<String, int[]> padLayout = new HashMap<>();
    /**
     * Physical gamepad device id mapped to its npad port; filled on a device's first input and
     * emptied when the device is removed.
     */
    private final SparseIntArray gamepadSlots = new SparseIntArray();
    /**
     * Edit-bar entry whose label flips between HIDE PAD and SHOW PAD.
     */
    private TextView btnHidePad;
    /**
     * Loaded lazily by pixelFont and reused by the splash, the labels and the cutscene hint.
     */
    private Typeface pixelTypeface;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        installCrashLogger();   // before anything else — catches a crash

        // Predictive back (API 33+): swallow it, like onBackPressed does.
        if (Build.VERSION.SDK_INT >= 33) {
            // The empty callback consumes the back gesture, so it never closes the activity.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {});
        }

        // Draw into the display cutouts so the surface reaches every edge.
        if (Build.VERSION.SDK_INT >= 30) {
            // With this off, the window does not inset content for the system bars, so the
            // FrameLayout covers the whole display including the cutout areas.
            getWindow().setDecorFitsSystemWindows(false);
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            getWindow().setAttributes(wlp);
        } else if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams wlp = getWindow().getAttributes();
            wlp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(wlp);
        }
        // Immersive full screen: status and navigation bars hidden, content laid out under them.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The root holds, bottom to top in add order: game surface, stick, aim pad, buttons, EDIT
        // toggle, edit bar, splash. Later children draw above earlier ones and receive touches
        // first.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Focusable so the activity gets the controller's D-pad key events.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        rootView = root;

        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The game surface has no alpha channel.
        surfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
        surfaceView.getHolder().setFixedSize(GAME_W, GAME_H);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                // The surface is handed over before surfaceReady is set, so maybeStart never
                // starts the module without one.
                nativeSetSurface(holder.getSurface());
                surfaceReady = true;
                maybeStart();
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged " + width + "x" + height);
            }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // The flag drops first so nothing starts against a surface that is going away;
                // then the native side is told to let go of it.
                surfaceReady = false;
                nativeSetSurface(null);
            }
        });
        root.addView(surfaceView);

        // Restore the layout the user arranged last session (falls back to defaults).
        SharedPreferences prefs =
            getSharedPreferences("otxo_port", MODE_PRIVATE);
        // Saved positions are loaded before the controls exist; layoutTouchControls fills in
        // defaults for any keys still missing once the root first gets a size.
        loadPadLayout(prefs);
        buildTouchControls(root);
        // Restore a previously hidden pad.
        if (prefs.getBoolean("pad_hidden", false)) {
            // Re-hides without a Toast; this also disconnects npad 0 and writes the flag again.
            setPadHidden(true, false);
        }
        watchInputDevices();
        // Added last, so the splash sits above every control and, being clickable, takes all
        // touches until it is removed.
        buildSplash(root);

        setContentView(root);
        root.requestFocus();            // receive KEYCODE_BUTTON_* from a paired pad
        // Gives the native side this activity for callbacks such as playCutscene.
        nativeSetActivity(this);    // native side calls back into playCutscene

        // Re-layout the game view and touch controls whenever the root size changes.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            int w = r - l, h = b - t;
            if (w <= 0 || h <= 0) return;
            // Compared against the last size, so repeat callbacks with an unchanged size leave the
            // game view and controls as they are.
            if (w != lastW || h != lastH) {
                lastW = w;
                lastH = h;
                layoutGameView(w, h);
                layoutTouchControls(w, h);
            }
        });

        // The engine is released only once BOTH the splash timer AND the data are done.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // One half of the splash condition; the other half is set by prepareGameData.
            splashTimerDone = true;
            maybeDismissSplash();
        }, SPLASH_MILLIS);

        // Extraction starts at once on its own thread, in parallel with the splash timer.
        prepareGameData();
    }

    /** Press Start 2P applied to a centred, shadowed label. */
    private TextView pixelText(String text, float sizeSp, int color) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        v.setTypeface(pixelFont());
        v.setGravity(Gravity.CENTER);
        v.setShadowLayer(8f, 0f, 2f, 0xCC000000);
        return v;
    }

    /**
     * Any failure to launch a viewer lands in the catch, which falls back to the Toast.
     */
    private void openTelegram() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TELEGRAM)));
        } catch (Exception ignored) {
            Toast.makeText(this, URL_TELEGRAM, Toast.LENGTH_LONG).show();
        }
    }

    /** Covers the game surface with the splash tile; torn down by {@link #maybeDismissSplash}. */
    private void buildSplash(FrameLayout root) {
        // Fills the root, so it hides both the game surface and the touch controls.
        SplashView splash = new SplashView(this);
        root.addView(splash, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        splashView = splash;
    }

    /** Live loading line under the splash art (safe to call from any thread). */
    private void updateSplashStatus(String text) {
        // Posted to the UI thread; once the splash is gone, the update is dropped.
        runOnUiThread(() -> {
            if (splashView != null) splashView.setStatus(text);
        });
    }

    /** Releases the engine only when the timer AND the data are both done. */
    private void maybeDismissSplash() {
        // All three must line up: not yet dismissed, timer elapsed, data ready. Whichever of the
        // timer and the extraction finishes last triggers the dismissal.
        if (splashGone || !splashTimerDone || !gameDataReady) return;
        // Set before the 600 ms fade, so a second caller during the fade does nothing.
        splashGone = true;
        SplashView s = splashView;
        // Without a splash view the start path continues at once.
        if (s == null) { startWhenReady(); return; }
        // Fade out, then drop the view and free its bitmaps.
        s.animate().alpha(0f).setDuration(600)
            .withEndAction(() -> {
                // The view is removed before its bitmaps are recycled, and only then does
                // startWhenReady begin the storage step.
                rootView.removeView(s);
                s.releaseBitmaps();
                splashView = null;
                startWhenReady();
            })
            .start();
    }

    /** Internal files/romfs — where the game module reads the payload. */
    private File romfsDir() {
        // Wiped and refilled by extractRomfs; its absolute path is what nativeStart receives.
        return new File(getFilesDir(), "romfs");
    }

    /** /Documents/OTXO/save; falls back to app storage if not writable. */
    private File saveDir() {
        // Tries the shared Documents folder first. Any failure in creating it, writing the probe
        // or syncing falls to the catch, which picks app-specific external storage.
        File documents = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS);
        File doc = new File(documents, "OTXO/save");
        File local = new File(getExternalFilesDir(null), "save");
        try {
            if (!doc.isDirectory() && !doc.mkdirs()) {
                throw new IOException("mkdirs failed");
            }
            // Write probe: confirms the Documents folder is actually writable.
            File probe = new File(doc, ".write_test");
            // A folder can exist yet refuse writes, so a one-byte file is written, synced and
            // deleted to prove access.
            FileOutputStream pos = new FileOutputStream(probe);
            pos.write('x');
            pos.getFD().sync();
            pos.close();
            if (!probe.delete()) {
                Log.w(TAG, "could not delete " + probe);
            }
            // Files already in app storage are copied across without overwriting, so earlier
            // fallback saves follow to Documents.
            copyMissing(local, doc);            // saves from app storage come along
            migrateLegacySaves(doc);            // legacy files left in romfs get moved
            Log.i(TAG, "save dir: " + doc);
            return doc;
        } catch (Exception e) {
            Log.w(TAG, "Documents save dir unusable (" + e + "), falling back");
            local.mkdirs();
            // The reverse copy: saves that exist in Documents but cannot be written there are
            // brought into app storage.
            if (doc.isDirectory()) copyMissing(doc, local);
            migrateLegacySaves(local);
            Log.i(TAG, "save dir (fallback): " + local);
            return local;
        }
    }

    /** Moves the two known legacy json files out of romfs into the save folder. */
    private void migrateLegacySaves(File saveDir) {
        // Only the two names below are moved, and only from the top level of romfs.
        File romfs = romfsDir();
        for (String f : new String[] { "save.json", "prefs.json" }) {
            File src = new File(romfs, f);
            File dst = new File(saveDir, f);
            // A save already in the destination is never overwritten. The romfs copy is deleted
            // only after the whole file is copied, and it stays when deletion fails. A failed
            // copy is removed while the romfs file stays, so the next launch tries again.
            if (!src.isFile() || dst.exists()) continue;
            // Opening the output creates dst even when the copy then fails; the catch removes it.
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                Log.i(TAG, "migrated legacy " + f + " into the save folder");
                if (src.delete()) Log.i(TAG, "removed legacy romfs/" + f);
            } catch (Exception e) {
                if (src.isFile()) dst.delete();
                Log.w(TAG, "legacy save migration failed for " + f + ": " + e);
            }
        }
    }

    /**
     * Recursively copies every file under from into to, creating folders as needed; a file already
     * present at the destination is left as it is. A missing source lists as null and copies
     * nothing.
     */
    private static void copyMissing(File from, File to) {
        File[] kids = from.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            File dst = new File(to, k.getName());
            if (k.isDirectory()) {
                dst.mkdirs();
                copyMissing(k, dst);
            } else if (!dst.exists()) {
                try (InputStream in = new FileInputStream(k);
                     OutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                } catch (Exception e) {
                    dst.delete();   // a partial copy would be skipped as present next launch
                    Log.w(TAG, "save migration failed for " + k + ": " + e);
                }
            }
        }
    }

    /** Runs off the UI thread, so the splash art animates on time while it finishes. */
    private void prepareGameData() {
        // Extraction runs on the OtxoData thread, and the result is handed to the UI thread for
        // the splash and the start gate.
        new Thread(() -> {
            // gameDataReady is set here, before the UI post, so maybeDismissSplash sees the
            // result.
            boolean ok = gameDataReady = extractRomfs();
            runOnUiThread(() -> {
                if (ok) {
                    SplashView s = splashView;
                    // Clears the EXTRACTING line; the art stays until the timer also expires.
                    if (s != null) s.setStatus(""); // keep art until dismiss
                }
                if (!ok) {
                    Toast.makeText(this, "Could not unpack game data - free some "
                            + "storage and reopen.", Toast.LENGTH_LONG).show();
                }
                // On failure gameDataReady stays false, so this returns early and the splash stays
                // up behind the Toast.
                maybeDismissSplash();
            });
        }, "OtxoData").start();
    }

    /** Deletes a previous payload before extracting a new one. */
    private void wipeStaleRomfs(File root) {
        // Reached only when the stamp file is missing, before any new file is written.
        File[] kids = root.listFiles();
        if (kids == null) return;
        long freed = 0;
        for (File k : kids) {
            String name = k.getName();
            // Legacy saves at the top level are kept so migrateLegacySaves can still move them.
            if (name.equals("save.json") || name.equals("prefs.json")) continue;
            // For a folder File.length does not give the size of its contents, so the logged
            // figure covers plain files at the top level.
            freed += k.length();
            deleteRecursively(k);
        }
        Log.i(TAG, "removed stale payload (" + (freed >> 20) + " MB)");
    }

    /**
     * Depth-first: children go before their folder, since File.delete removes only empty folders.
     * Failures are logged and the walk goes on.
     */
    private static void deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursively(k);
            }
        }
        if (!f.delete()) Log.w(TAG, "could not delete " + f);
    }

    /** Extracts romfs/* (the full payload) from the APK to the app-internal romfs dir. */
    private boolean extractRomfs() {
        File root = romfsDir();

        // The stamp marks a complete extraction, and when present the whole copy is skipped. It is
        // written last, so an interrupted run leaves no stamp and starts over.
        File stamp = new File(root, ".extracted_v5");
        if (stamp.isFile()) {
            Log.i(TAG, "romfs already extracted at " + root);
            return true;
        }

        AssetManager am = getAssets();
        List<String> assets;
        long totalBytes = 0;
        try {
            assets = new ArrayList<>();
            // Collects every file under the romfs asset folder as a full asset path of the form
            // romfs/dir/file.
            collectAssets(am, "romfs", assets);
            if (assets.isEmpty()) {
                Log.e(TAG, "no romfs assets in APK");
                return false;
            }
            // Remove the old payload before measuring and copying the new one.
            wipeStaleRomfs(root);
            // Progress counts the copied bytes of these measured assets alone.
            HashSet<String> measured = new HashSet<>();
            // openFd works only for assets stored uncompressed in the APK; those are summed into
            // totalBytes and remembered in measured.
            for (String a : assets) {
                try (AssetFileDescriptor fd = am.openFd(a)) {
                    totalBytes += fd.getLength();
                    measured.add(a);
                } catch (IOException compressed) {
                    // compressed assets have no fd length; they are just not counted
                }
            }
            Log.i(TAG, "extracting " + assets.size() + " files (" + totalBytes + " bytes)");

            // Headroom of 200 MiB (200 << 20 = 209,715,200 bytes) on top of the payload. Example:
            // a 1,000 MiB payload needs 1,200 MiB free.
            long need = totalBytes + (200L << 20);
            long free = root.getUsableSpace();
            // The check is skipped when nothing could be measured or usable space reads as 0.
            if (totalBytes > 0 && free > 0 && free < need) {
                Log.e(TAG, "not enough space: need " + totalBytes + " free " + free);
                updateSplashStatus("NOT ENOUGH STORAGE");
                return false;
            }
            // One 1 MiB buffer is reused for every asset.
            byte[] buf = new byte[1024 * 1024];
            long copied = 0;
            int done = 0;
            for (String asset : assets) {
                // Strips the six-character romfs/ prefix, so romfs/x/y lands at files/romfs/x/y.
                String rel = asset.substring("romfs/".length());
                File out = new File(root, rel);
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    Log.w(TAG, "mkdirs failed: " + parent);
                }
                // Bytes of unmeasured assets are copied but not added to copied, so the percentage
                // is taken over the same set of files as totalBytes.
                boolean counted = measured.contains(asset);
                try (InputStream in = am.open(asset);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        if (counted) copied += n;
                    }
                }
                done++;
                // Status updates after every second file and after the last. Example with 5
                // assets: after files 2, 4 and 5; with 300 MiB copied of 1,200 MiB measured it
                // reads EXTRACTING 25%, and with nothing measured a count such as EXTRACTING 4/5.
                if (done == assets.size() || (done & 1) == 0) {
                    updateSplashStatus(totalBytes > 0
                            ? "EXTRACTING " + (copied * 100 / totalBytes) + "%"
                            : "EXTRACTING " + done + "/" + assets.size());
                }
            }
            // Stamp only after success, so a broken extract retries next launch.
            stamp.createNewFile();
            Log.i(TAG, "romfs extracted to " + root);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "romfs extraction failed", e);
            return false;
        }
    }

    /**
     * Walks the asset tree depth-first; an entry whose own listing is empty is taken to be a file
     * and added to out.
     */
    private void collectAssets(AssetManager am, String path, List<String> out)
            throws IOException {
        String[] kids = am.list(path);
        // A path with no children adds nothing.
        if (kids == null || kids.length == 0) return;
        for (String kid : kids) {
            String p = path + "/" + kid;
            String[] grand = am.list(p);
            if (grand != null && grand.length > 0) collectAssets(am, p, out);
            else out.add(p);
        }
    }

    /** True when this build can write the public Documents save folder. */
    private boolean hasStorageAccess() {
        // From API 30 the Documents folder needs all-files access; below that the legacy write
        // permission decides.
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** Set while the user is on the all-files-access settings screen. */
    private boolean waitingForStorage = false;

    /** Opens Settings so the user can grant all-files access, then we return. */
    private void openStorageSettings() {
        // Set before leaving, so onResume calls maybeStart on return from Settings.
        waitingForStorage = true;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            // Fall back to the global list if the per-app page cannot be opened.
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            } catch (Exception e2) {
                waitingForStorage = false;
                maybeStart(); // nowhere to send the user — keep app-storage saves
            }
        }
    }

    private void startWhenReady() {
        if (started) return;
        // Marks the splash step as done for maybeStart. Every path below ends in maybeStart,
        // either now or after the dialog, the permission result or the return from Settings.
        startRequested = true;
        if (hasStorageAccess()) {
            maybeStart();
            return;
        }
        if (Build.VERSION.SDK_INT < 30) {
            // Below 30, simple runtime request.
            requestPermissions(new String[] {
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        } else {
            // 30 and up: all-files access has to be granted in Settings.
            new AlertDialog.Builder(this)
                .setTitle("Save folder")
                .setMessage("Saves go to Documents/OTXO.\n\nAndroid needs "
                    + "“All files access” for that. Grant it on the next screen and "
                    + "come back, or continue with app storage.")
                .setPositiveButton("GRANT", (d, w) -> openStorageSettings())
                .setNegativeButton("APP STORAGE", (d, w) -> maybeStart())
                .setCancelable(false)
                .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Starts whatever the answer; if the permission was refused, saveDir's write probe fails
        // and app storage is used.
        if (code == 1) maybeStart();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the game runs.
    }

    /**
     * Static, so it outlives a recreated activity and lets installCrashLogger see that its own
     * handler is already the default.
     */
    private static Thread.UncaughtExceptionHandler crashLogger;

    /**
     * Routes uncaught exceptions to logcat and Documents/OTXO/crash_log.txt
     * (app storage if that folder is unusable), then chains to the previous handler.
     */
    private void installCrashLogger() {
        final Thread.UncaughtExceptionHandler previous =
            Thread.getDefaultUncaughtExceptionHandler();
        // A recreated activity keeps the logger already installed, so a crash is written once.
        if (previous != null && previous == crashLogger) return;
        // The logger holds the application, not this activity.
        final Context app = getApplicationContext();
        // Runs on the crashing thread: builds the report, logs it and appends it to the file
        // before passing the error on.
        Thread.setDefaultUncaughtExceptionHandler(crashLogger = (thread, error) -> {
            try {
                String report = "OTXO crash " + new Date() + "\n"
                    + "device: " + Build.MANUFACTURER + " "
                    + Build.MODEL + " / Android "
                    + Build.VERSION.RELEASE + " (SDK "
                    + Build.VERSION.SDK_INT + ")\n"
                    + Log.getStackTraceString(error);
                Log.e(TAG, report);
                // Falls back to app-specific external storage when the OTXO folder cannot be
                // created; append mode keeps earlier reports in the file.
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS), "OTXO");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    dir = app.getExternalFilesDir(null);
                }
                if (dir != null) {
                    File log = new File(dir, "crash_log.txt");
                    try (FileOutputStream os = new FileOutputStream(log, true)) {
                        os.write(report.getBytes("UTF-8"));
                        os.write('\n');
                    }
                }
            } catch (Throwable ignored) {
                // the log write itself must never mask the original crash
            }
            // Chaining keeps the platform's usual crash handling after the report is written.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    @Override
    protected void onPause() {
        // The native side is paused first, then a playing clip.
        nativeSetPaused(true);
        MediaPlayer player = cutscenePlayer;
        if (player != null) {
            try {
                if (player.isPlaying()) player.pause();
            } catch (IllegalStateException ignored) {
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeSetPaused(false);
        MediaPlayer player = cutscenePlayer;
        if (player != null) {
            try {
                // Restarts a paused clip.
                player.start();
            } catch (IllegalStateException ignored) {
            }
        }
        // Back from the all-files-access screen: start with whatever was granted, and let saveDir
        // choose the folder.
        if (waitingForStorage) {
            waitingForStorage = false;
            maybeStart();
        }
    }

    private void maybeStart() {
        // Every caller may arrive early; only the last of surface, splash, data and storage step
        // to be ready gets past this. started then turns later calls into no-ops.
        if (!startRequested || !surfaceReady || started || !gameDataReady) return;
        started = true;
        final File romfs = romfsDir();
        // saveDir runs here on the calling thread, with its write probe and save copies, before
        // the worker starts.
        final File save = saveDir();
        // Module check and native start run off the UI thread.
        new Thread(() -> {
            // The module is packaged as a native library, so it is looked for as a plain file in
            // nativeLibraryDir.
            String modulePath = getApplicationInfo().nativeLibraryDir + "/" + MODULE_NAME;
            File mod = new File(modulePath);
            // A missing or empty file ends the start with a Toast; started stays true, so no later
            // call retries.
            if (!mod.isFile() || mod.length() == 0) {
                fail("Game module missing: " + modulePath + "\n(extractNativeLibs must be true)");
                return;
            }
            Log.i(TAG, "starting module=" + modulePath + " romfs=" + romfs + " save=" + save);
            // Called on the OtxoPrepare thread with absolute paths to the module, the romfs folder
            // and the save folder.
            nativeStart(modulePath, romfs.getAbsolutePath(), save.getAbsolutePath());
        }, "OtxoPrepare").start();
    }

    /**
     * Callable from any thread: logs at once, then posts the Toast to the main looper.
     */
    private void fail(String message) {
        Log.e(TAG, message);
        // Shown as a Toast from the main thread.
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /** Called from native code; blocks the calling thread until the clip ends. */
    @SuppressWarnings("unused") // invoked from native code
    public boolean playCutscene(String name) {
        // name is resolved under the extracted romfs folder.
        File movie = new File(romfsDir(), name);
        if (!movie.isFile()) {
            Log.w(TAG, "cutscene missing: " + movie);
            return false;
        }
        // A fresh latch per clip; endCutscene counts it down.
        CountDownLatch latch = new CountDownLatch(1);
        cutsceneLatch = latch;
        // The overlay and player are built on the UI thread while this thread only waits, so the
        // UI thread must stay free for endCutscene to release it.
        runOnUiThread(() -> startCutscene(movie));
        try {
            // Safety net — bail rather than hang the game if playback never reports back.
            if (!latch.await(6, TimeUnit.MINUTES)) {
                Log.w(TAG, "cutscene timed out: " + name);
                runOnUiThread(() -> endCutscene("timeout"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Returns true after any ending, whether completion, tap, key, error or timeout; false
        // only when the file is missing.
        return true;
    }

    /** UI thread: cover the game surface and start the movie on a separate surface. */
    private void startCutscene(File movie) {
        // An unfinished previous clip is torn down first.
        if (!cutsceneDone) endCutscene("new clip");
        // Cleared here and set again by endCutscene; onKeyDown uses it to skip the clip on any
        // key.
        cutsceneDone = false;
        // A separate surface for the movie, leaving the game's surface untouched underneath.
        SurfaceView over = new SurfaceView(this);
        // Inherit game surface bounds.
        FrameLayout.LayoutParams src = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Same size and offset as the game surface, copied from its layout params.
        FrameLayout.LayoutParams lp =
            new FrameLayout.LayoutParams(src.width, src.height);
        lp.leftMargin = src.leftMargin;
        lp.topMargin = src.topMargin;
        // Must sit above the game surface.
        over.setZOrderMediaOverlay(true);
        // Tap anywhere to skip.
        over.setOnTouchListener((v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_UP) endCutscene("tap");
            return true;
        });
        // Kept so endCutscene can remove the overlay and the hint.
        cutsceneView = over;
        rootView.addView(over, lp);

        // "Skip" hint in the bottom-right corner (added after the overlay, so it draws
        // on top). Not clickable — touches fall through to the overlay and skip.
        TextView hint = new TextView(this);
        hint.setText("TAP TO SKIP");
        hint.setTextColor(0xCCFFFFFF);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hint.setTypeface(getResources().getFont(R.font.pressstart2p));
        FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hlp.gravity = Gravity.BOTTOM | Gravity.END;
        hlp.setMargins(0, 0, dp(24), dp(20));
        hint.setClickable(false);
        cutsceneLabel = hint;
        rootView.addView(hint, hlp);

        // The player is created only once the overlay surface exists, since it renders into that
        // surface.
        over.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                MediaPlayer mp = null;
                try {
                    mp = new MediaPlayer();
                    mp.setDataSource(movie.getAbsolutePath());
                    mp.setSurface(holder.getSurface());
                    // Playback starts when asynchronous preparation ends.
                    mp.setOnPreparedListener(p -> {
                        Log.i(TAG, "cutscene start " + movie.getName()
                            + " (" + p.getDuration() + " ms)");
                        p.start();
                    });
                    mp.setOnCompletionListener(p -> {
                        Log.i(TAG, "cutscene completion at " + p.getCurrentPosition()
                            + "/" + p.getDuration());
                        endCutscene("completion");
                    });
                    mp.setOnErrorListener((p, what, extra) -> {
                        Log.w(TAG, "cutscene error " + what + "/" + extra);
                        endCutscene("error");
                        return true;
                    });
                    // prepareAsync returns at once; the prepared listener starts playback and the
                    // completion or error listener ends the clip.
                    mp.prepareAsync();
                    // Stored only after setup succeeds, so a failure above leaves cutscenePlayer
                    // null and endCutscene does not touch a released player.
                    cutscenePlayer = mp;
                } catch (Exception e) {
                    // The player is kept only once set up, so a failed one is freed here.
                    if (mp != null) mp.release();
                    Log.e(TAG, "cutscene failed: " + movie, e);
                    endCutscene("exception");
                }
            }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                // Surface lost early (e.g. home press): end the clip so the game thread is released.
                Log.w(TAG, "cutscene surface destroyed");
                FrameLayout root = rootView;
                // Posted rather than called directly, so the teardown runs after this callback
                // returns.
                if (root != null) root.post(() -> endCutscene("surface"));
            }
        });
    }

    /**
     * The TAP TO SKIP hint, removed together with the overlay.
     */
    private TextView cutsceneLabel;

    /** UI thread: tear the overlay down and release the waiting game thread. */
    private void endCutscene(String reason) {
        if (cutsceneDone) return;
        cutsceneDone = true;
        MediaPlayer mp = cutscenePlayer;
        // Remembers whether playback was set up; a clip that failed before any player existed gets
        // no nudge.
        boolean usedPlayer = mp != null;
        if (mp != null) {
            // stop throws in some player states; that is ignored so release still runs.
            try { mp.stop(); } catch (IllegalStateException ignored) {}
            mp.release();
            cutscenePlayer = null;
        }
        if (cutsceneView != null && rootView != null) {
            rootView.removeView(cutsceneView);
            cutsceneView = null;
        }
        if (cutsceneLabel != null && rootView != null) {
            rootView.removeView(cutsceneLabel);
            cutsceneLabel = null;
        }
        CountDownLatch latch = cutsceneLatch;
        if (latch != null) {
            latch.countDown();          // resumes the thread waiting in playCutscene
            cutsceneLatch = null;
        }
        Log.i(TAG, "cutscene finished (" + reason + ")");
        // Only nudge the game when a player was actually created.
        if (usedPlayer && rootView != null) {
            // 700 ms after the clip, nudgePastMovie starts sending B.
            rootView.postDelayed(this::nudgePastMovie, 700);
        }
    }

    /**
     * After a clip, taps B twice so the game moves past the movie screen.
     * With the pad hidden, the first gamepad's port is used; with no gamepad either,
     * port 0 is connected just for the taps.
     */
    private void nudgePastMovie() { nudgePastMovie(0); }

    /**
     * pass is 0 for the first tap and 1 for the second.
     */
    private void nudgePastMovie(int pass) {
        int port = TOUCH_ID;
        boolean revived;
        if (!padHidden) {
            revived = false;
        } else if (gamepadSlots.size() > 0) {
            // valueAt(0) is the port of the gamepad with the lowest device id, since
            // SparseIntArray keeps its keys sorted.
            port = gamepadSlots.valueAt(0);
            revived = false;
        } else {
            // No device holds a port, so npad 0 is reconnected just long enough for the taps.
            nativeSetPadConnected(TOUCH_ID, true);
            revived = true;
        }
        Log.i(TAG, "movie nudge " + pass + " on npad " + port);
        // Timeline from the first call: B down at 0 ms, up at 90, down again at 1,100, up at
        // 1,190, and port 0 disconnected at 1,600 if the second pass revived it and the pad is
        // still hidden.
        nativeSetButton(port, BUTTON_B, true);
        // Short pulse.
        FrameLayout root = rootView;
        if (root != null) {
            final int tapPort = port;
            root.postDelayed(() -> nativeSetButton(tapPort, BUTTON_B, false), 90);
            // Only the first pass schedules the second; the second pass ends the chain.
            if (pass == 0) {
                root.postDelayed(() -> nudgePastMovie(1), 1100);
            } else if (revived) {
                // Disconnect only after both taps, and only if the pad is still hidden.
                root.postDelayed(() -> {
                    if (padHidden) nativeSetPadConnected(TOUCH_ID, false);
                }, 500);
            }
        }
    }

    /**
     * dp to pixels, rounded. Example at density 2.75: dp(24) = 66.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Shoulder buttons get the pressed shift in drawSprite.
     */
    private static boolean isShoulder(String key) {
        return "l".equals(key) || "r".equals(key) || "zl".equals(key) || "zr".equals(key);
    }

    // --- Touch controls --------------------------------------------------

    /** Press Start 2P, bundled as a resource — same face on every device. */
    private Typeface pixelFont() {
        if (pixelTypeface == null) pixelTypeface = getResources().getFont(R.font.pressstart2p);
        return pixelTypeface;
    }

    /** Wires the touch overlay. All sizes are set in layoutTouchControls. */
    private void buildTouchControls(FrameLayout root) {
        // Every control exists from the first frame; layoutTouchControls only places
        // them. Zero-size frames keep them from drawing a stray pixel before layout.
        leftStick = new StickView(this, 0);
        root.addView(leftStick, new FrameLayout.LayoutParams(0, 0));
        aimPad = new AimPad(this);
        // Added after the stick and before the buttons, so buttons that overlap the aim area sit
        // above it and take the touch first.
        root.addView(aimPad, new FrameLayout.LayoutParams(0, 0));

        addPadButton(root, "b", R.drawable.btn_b, R.drawable.btn_b_on, BUTTON_B);
        addPadButton(root, "a", R.drawable.btn_a, R.drawable.btn_a_on, BUTTON_A);
        addPadButton(root, "y", R.drawable.btn_y, R.drawable.btn_y_on, BUTTON_Y);
        addPadButton(root, "x", R.drawable.btn_x, R.drawable.btn_x_on, BUTTON_X);

        // Shoulders have no pressed art; pressing shows as a downward shift and higher alpha in
        // drawSprite.
        addPadButton(root, "zl", R.drawable.btn_zl, 0, BUTTON_ZL);
        addPadButton(root, "zr", R.drawable.btn_zr, 0, BUTTON_ZR);
        addPadButton(root, "l", R.drawable.btn_l, 0, BUTTON_L);
        addPadButton(root, "r", R.drawable.btn_r, 0, BUTTON_R);

        // Built like a sprite button with no art, then given a text label.
        addGlyphButton(root, "r3", "KICK", BUTTON_RSTICK); // R3
        addGlyphButton(root, "minus", "-", BUTTON_MINUS);
        addGlyphButton(root, "plus", "+", BUTTON_PLUS);

        btnEdit = new TextView(this);
        btnEdit.setText("EDIT");
        styleSmallButton(btnEdit);
        // While the pad is hidden the same toggle reads PAD and restores the pad instead of
        // entering edit mode.
        btnEdit.setOnClickListener(v -> {
            // While hidden, EDIT/"PAD" brings the pad back.
            if (padHidden) setPadHidden(false);
            else setEditMode(!editMode);
        });
        root.addView(btnEdit, new FrameLayout.LayoutParams(0, 0));

        // Edit toolbar — shown only in edit mode, centred along the top.
        editBar = new LinearLayout(this);
        editBar.setOrientation(LinearLayout.HORIZONTAL);
        editBar.setBackgroundColor(0x99000000);
        // Size steps of 6 dp and alpha steps of 16, applied by adjustSelected to the selected
        // control.
        addEditButton("SIZE-", () -> adjustSelected(0, -6));
        addEditButton("SIZE+", () -> adjustSelected(0, 6));
        addEditButton("ALPHA-", () -> adjustSelected(1, -16));
        addEditButton("ALPHA+", () -> adjustSelected(1, 16));
        addEditButton("RESET", this::resetPadLayout);
        addEditButton("SAVE", this::savePadLayout);
        btnHidePad = addEditButton("HIDE PAD", () -> setPadHidden(true));
        // Hidden until setEditMode shows it.
        editBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        root.addView(editBar, blp);
    }

    private void styleSmallButton(TextView v) {
        v.setTextColor(Color.WHITE);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(0x66000000);
    }

    /**
     * Appends a label to the edit bar and returns it, so its text can change later, as the HIDE
     * PAD entry does.
     */
    private TextView addEditButton(String text, Runnable action) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextColor(Color.WHITE);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(10), dp(8), dp(10), dp(8));
        v.setOnClickListener(x -> action.run());
        editBar.addView(v);
        return v;
    }

    /** Adds a touch button with sprite art (art == 0: no sprite) and registers it. */
    private PadButton addPadButton(FrameLayout root, String key, int art, int pressedArt, long mask) {
        PadButton b = new PadButton(this, key, mask);
        if (art != 0) {
            // Pressed art is optional; without it the normal art is drawn in both states.
            b.setSprites(decodeBitmap(art), pressedArt != 0 ? decodeBitmap(pressedArt) : null);
        }
        // One listener per button covers the hidden, edit and play modes.
        b.setOnTouchListener((v, e) -> {
            // When hidden, the pressed look is cleared and the touch is not consumed.
            if (padHidden) {
                b.setDown(false);
                return false;
            }
            // Edit mode never sends input to the game.
            if (editMode) return handleEditTouch(b, key, e);
            switch (e.getActionMasked()) {
                // The mask goes to npad 0 on down and is released on up or cancel; moves keep it
                // held even when the finger slides off.
                case MotionEvent.ACTION_DOWN:
                    b.setDown(true);
                    nativeSetButton(TOUCH_ID, mask, true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    b.setDown(false);
                    nativeSetButton(TOUCH_ID, mask, false);
                    return true;
                default:
                    return true;
            }
        });
        // A 0x0 frame until layoutTouchControls places it.
        root.addView(b, new FrameLayout.LayoutParams(0, 0));
        // buttons and buttonKeys stay in step by index; buttonFor and the layout loops rely on
        // that.
        buttons.add(b);
        buttonKeys.add(key);
        return b;
    }

    /** Adds a touch button drawn as a text label instead of art. */
    private PadButton addGlyphButton(FrameLayout root, String key, String label, long mask) {
        PadButton b = addPadButton(root, key, 0, 0, mask);
        b.setLabel(label);
        return b;
    }

    private void setPadHidden(boolean hidden) {
        setPadHidden(hidden, true);
    }

    /**
     * Shows or hides the touch pad; npad 0 is connected only while the pad is visible.
     */
    private void setPadHidden(boolean hidden, boolean announce) {
        padHidden = hidden;
        if (hidden) {
            // quietUi silences setEditMode's Toast for this nested call only.
            quietUi = true;
            setEditMode(false);   // leave edit mode without a Toast
            quietUi = false;
            // Drop everything still held, else the game keeps a button down.
            for (int i = 0; i < buttons.size(); i++) {
                PadButton b = buttons.get(i);
                b.setDown(false);
                // Releases every touch bit on npad 0, so a button held at the moment of hiding
                // does not stay pressed in the game.
                nativeSetButton(TOUCH_ID, b.mask, false);
            }
            // Centres both sticks on npad 0: the left one driven by StickView and the right one by
            // AimPad.
            nativeSetStick(TOUCH_ID, 0, 0, 0);
            nativeSetStick(TOUCH_ID, 1, 0, 0);
            // Reset both stick widgets — setDown only reaches the buttons above.
            if (leftStick != null) leftStick.resetStick();
            if (aimPad != null) aimPad.resetAim();
        }
        // npad 0 is connected while touch controls are shown and disconnected while they are
        // hidden, apart from nudgePastMovie's brief taps; gamepads keep their own ports.
        nativeSetPadConnected(TOUCH_ID, !hidden);
        int v = hidden ? View.GONE : View.VISIBLE;
        for (PadButton b : buttons) b.setVisibility(v);
        if (leftStick != null) leftStick.setVisibility(v);
        if (aimPad != null) aimPad.setVisibility(v);
        if (btnHidePad != null) btnHidePad.setText(hidden ? "SHOW PAD" : "HIDE PAD");
        // The EDIT toggle stays on screen, dimmed to 35%, as the way back from a hidden pad.
        btnEdit.setText(hidden ? "PAD" : (editMode ? "DONE" : "EDIT"));
        btnEdit.setAlpha(hidden ? 0.35f : 1f);
        // Stored so onCreate can restore the hidden state on the next launch.
        getSharedPreferences("otxo_port", MODE_PRIVATE).edit()
            .putBoolean("pad_hidden", hidden).apply();
        if (announce) {
            Toast.makeText(this, hidden ? "Touch controls hidden" : "Touch controls shown",
                Toast.LENGTH_SHORT).show();
        }
    }

    /** On-screen button: sprite art, or a labelled glyph when there is no art. */
    private class PadButton extends View {
        /**
         * A null normal selects the glyph look in onDraw.
         */
        private Bitmap normal, pressedArt;
        private final Paint paint = new Paint();
        /**
         * Button bit sent on npad 0.
         */
        private final long mask;
        private final String key;
        /**
         * Alpha 0-255 from the layout entry; the editor keeps it between 24 and 255.
         */
        private int alphaValue = DEFAULT_ALPHA;
        private boolean selectedInEditor;
        private boolean down;     // finger currently on this control (visual only)
        private String label;
        private final float density;

        PadButton(Context ctx, String key, long mask) {
            super(ctx);
            this.key = key;
            this.mask = mask;
            density = ctx.getResources().getDisplayMetrics().density;
            // Filtering and anti-aliasing are off, so scaled pixel art stays sharp.
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            paint.setDither(false);
            setFocusable(false);
            setSoundEffectsEnabled(false);
        }

        void setSprites(Bitmap normalArt, Bitmap heldArt) {
            normal = normalArt;
            pressedArt = heldArt; // may be null -> the normal art is used when pressed
            invalidate();
        }

        void setLabel(String text) {
            label = text;
            invalidate();
        }

        void setAlphaValue(int a) {
            alphaValue = a;
            invalidate();
        }

        void setSelectedInEditor(boolean v) {
            selectedInEditor = v;
            invalidate();
        }

        /** Pressed look only; input is sent by the touch listener. */
        void setDown(boolean v) {
            // Skips redraws when the state does not change.
            if (down == v) return;
            down = v;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            if (normal != null) {
                drawSprite(canvas, w, h);
            } else {
                drawGlyph(canvas, w, h);
            }

            if (selectedInEditor) {
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f * density);
                paint.setColor(Color.rgb(214, 178, 64));
                // Outline corner radius is 18% of the shorter side, inset by 1.5 px.
                float r = Math.min(w, h) * 0.18f;
                canvas.drawRoundRect(new RectF(1.5f, 1.5f, w - 1.5f, h - 1.5f), r, r, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /** Draws the sprite scaled to fit, unfiltered. */
        private void drawSprite(Canvas canvas, int btnW, int btnH) {
            Bitmap tex = down && pressedArt != null ? pressedArt : normal;
            if (tex == null) return;

            // Shoulders keep 10% of the height free so a press can shift the art down.
            boolean shoulder = isShoulder(key);
            // Example: a 100 px tall shoulder reserves 10 px; the released art sits 5 px above
            // centre and the pressed art 5 px below.
            float yTrim = shoulder ? btnH * 0.10f : 0f;
            float availH = Math.max(1f, btnH - yTrim);
            // Fits the whole sprite inside the button, keeping its aspect ratio. Example: a 55x60
            // sprite in a 144x157 button scales by about 2.62.
            float scale = Math.min((float) btnW / tex.getWidth(),
                availH / tex.getHeight());
            float dw = tex.getWidth() * scale;
            float dh = tex.getHeight() * scale;
            // Centred horizontally; spare width splits evenly on both sides.
            float left = (btnW - dw) / 2f;
            // Released sits higher, pressed lower.
            float top = (btnH - dh) / 2f - yTrim / 2f + (down ? yTrim : 0f);
            // Pressed look = at least alpha 235; released = slider alpha.
            paint.setAlpha(down ? Math.max(alphaValue, 235) : alphaValue);
            canvas.drawBitmap(tex, null,
                new RectF(left, top, left + dw, top + dh), paint);
        }

        /** Dark rounded button with a text label, for controls without art. */
        private void drawGlyph(Canvas canvas, int w, int h) {
            // Paint alpha is full here, because the fill colour itself carries alphaValue.
            paint.setAlpha(255);
            float r = Math.min(w, h) * 0.22f;
            paint.setStyle(Paint.Style.FILL);
            // Pressed draws a lighter gray (48) than released (16).
            int gray = down ? 48 : 16;
            paint.setColor(Color.argb(alphaValue, gray, gray, gray));
            canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, 2f * density));
            // The outline is 70 above the fill alpha, capped at 255: alpha 150 gives 220.
            paint.setColor(Color.argb(Math.min(255, alphaValue + 70), 255, 255, 255));
            canvas.drawRoundRect(new RectF(1, 1, w - 1, h - 1), r, r, paint);
            if (label != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                paint.setColor(Color.argb(Math.max(210, alphaValue), 255, 255, 255));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                // Text starts at 62% of the height and shrinks to fit 80% of the width. Example: h
                // 100 gives 62 px; a label measuring 120 px in a 100 px wide button drops to 62 x
                // 80 / 120, about 41 px.
                float ts = h * 0.62f;
                paint.setTextSize(ts);
                float maxW = w * 0.8f;
                float tw = paint.measureText(label);
                if (tw > maxW) paint.setTextSize(ts * (maxW / tw));
                Paint.FontMetrics fm = paint.getFontMetrics();
                // Baseline that centres the glyphs vertically: ascent is negative, so the baseline
                // lands below the middle by half the glyph height.
                float ty = h / 2f - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(label, w / 2f, ty, paint);
                paint.setAntiAlias(false);
            }
        }
    }

    /** Thumbstick centred in its view; the knob follows the finger up to the travel radius. */
    private class StickView extends View {
        private final Paint paint = new Paint();
        private final int index; // Switch stick index (0 = L, 1 = R)
        private int alphaValue = DEFAULT_ALPHA;
        /**
         * Pointer id that drives the knob; -1 when none is tracked.
         */
        private int stickPointer = -1; // multi-touch id this stick follows
        private float knobX, knobY;
        private boolean selectedInEditor;
        private boolean dragging;
        /**
         * These hide the activity's fields of the same names, so a stick drag keeps its own start
         * point.
         */
        private float dragStartX, dragStartY;
        private int dragStartLeft, dragStartTop;
        private final Bitmap base, thumb;
        private final float density;

        StickView(Context ctx, int index) {
            super(ctx);
            this.index = index;
            density = ctx.getResources().getDisplayMetrics().density;
            base = decodeBitmap(R.drawable.stick_base);
            thumb = decodeBitmap(R.drawable.stick_thumb);
            paint.setAntiAlias(false);
            paint.setFilterBitmap(false);
            setFocusable(false);
        }

        void setAlphaValue(int a) {
            alphaValue = a;
            invalidate();
        }

        void setSelectedInEditor(boolean v) {
            selectedInEditor = v;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The stick fills the largest centred circle; r is half the shorter side.
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(cx, cy);
            if (r <= 0) return;

            if (base != null) {
                paint.setAlpha(alphaValue);
                canvas.drawBitmap(base, null,
                    new RectF(cx - r, cy - r, cx + r, cy + r), paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // Fallback ring: fill alpha is a third of alphaValue, never under 24.
                paint.setColor(Color.argb(Math.max(24, alphaValue / 3), 0, 0, 0));
                canvas.drawCircle(cx, cy, r * 0.92f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * density);
                paint.setColor(Color.argb(Math.min(255, alphaValue + 100), 255, 255, 255));
                canvas.drawCircle(cx, cy, r * 0.92f, paint);
            }

            if (thumb != null && thumb.getWidth() > 0) {
                // Thumb size follows the sprites' width ratio. Example: a 32 px thumb over a 64 px
                // base gives a diameter of r, half the stick's width.
                float dia = r * 2f * (thumb.getWidth() / (float) base.getWidth());
                float dh = dia * thumb.getHeight() / thumb.getWidth();
                paint.setAlpha(Math.min(255, alphaValue + 40));
                canvas.drawBitmap(thumb, null,
                    new RectF(cx + knobX - dia / 2f, cy + knobY - dh / 2f,
                        cx + knobX + dia / 2f, cy + knobY + dh / 2f), paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(Math.min(255, alphaValue + 80), 255, 255, 255));
                canvas.drawCircle(cx + knobX, cy + knobY, r * 0.34f, paint);
            }

            if (selectedInEditor) {
                paint.setAlpha(255);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3 * density);
                paint.setColor(Color.rgb(214, 178, 64));
                canvas.drawCircle(cx, cy, r - 2 * density, paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }

        /** Returns the knob to centre and forgets the tracked pointer. */
        void resetStick() {
            knobX = 0f;
            knobY = 0f;
            dragging = false;
            stickPointer = -1;
            invalidate();
        }

        /**
         * Offset of the pointer from the centre, clamped to the travel circle and sent as -1..1
         * per axis. Example: with travel 82.8 px, a finger 165.6 px right of centre clamps to 82.8
         * and gives x = 1.0, and one 41.4 px straight above centre gives y = +0.5.
         */
        private void update(MotionEvent e, int idx, float cx, float cy, float travel) {
            float dx = e.getX(idx) - cx, dy = e.getY(idx) - cy;
            float dist = (float) Math.hypot(dx, dy);
            if (dist > travel) {
                dx = dx / dist * travel;
                dy = dy / dist * travel;
            }
            knobX = dx;
            knobY = dy;
            invalidate();
            // Screen Y grows downward; pushing up gives a positive value.
            nativeSetStick(TOUCH_ID, index, dx / travel, -dy / travel);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Returning false lets the touch go on to the views below.
            if (padHidden) return false;   // touches reach the game view untouched
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The knob may travel 46% of the radius. Example: a 360 px stick has its centre at 180
            // and a travel of 82.8 px.
            float travel = Math.min(cx, cy) * 0.46f;
            String key = index == 0 ? "left_stick" : "right_stick";
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // In edit mode a touch selects the stick and starts a frame drag from raw
                    // screen coordinates; no stick value is sent.
                    if (editMode) {
                        selectedKey = key;
                        refreshPadColors();
                        dragStartX = e.getRawX();
                        dragStartY = e.getRawY();
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
                        dragStartLeft = lp.leftMargin;
                        dragStartTop = lp.topMargin;
                        dragging = true;
                        return true;
                    }
                    dragging = true;
                    // The first finger is tracked by id, so later fingers on the same view do not
                    // move the knob.
                    stickPointer = e.getPointerId(0);
                    update(e, 0, cx, cy, travel);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Only a touch that began on this view moves it.
                    if (!dragging) return false;
                    if (editMode) {
                        // Moves the layout entry itself, so the new position shows at once and is
                        // kept by SAVE.
                        int[] pos = padLayout.get(key);
                        if (pos != null) {
                            pos[0] = dragStartLeft +
                                Math.round(e.getRawX() - dragStartX);
                            pos[1] = dragStartTop +
                                Math.round(e.getRawY() - dragStartY);
                            place(this, pos[0], pos[1], pos[2], pos[2]);
                        }
                    } else {
                        int idx = e.findPointerIndex(stickPointer);
                        // The tracked finger is absent from this event, so there is nothing to
                        // update.
                        if (idx < 0) return true;
                        update(e, idx, cx, cy, travel);
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Another finger landing: keep the event only while a touch is already tracked.
                    return stickPointer != -1 || dragging;
                }
                case MotionEvent.ACTION_POINTER_UP:
                    if (!editMode
                        && e.getPointerId(e.getActionIndex()) == stickPointer) {
                        resetStick();
                        nativeSetStick(TOUCH_ID, index, 0f, 0f);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Nothing was started by this view, so the event is not consumed.
                    if (!dragging) return false;
                    dragging = false;
                    // Releasing the stick centres the knob and sends zero to the game.
                    if (!editMode) {
                        knobX = 0f;
                        knobY = 0f;
                        stickPointer = -1;
                        invalidate();
                        nativeSetStick(TOUCH_ID, index, 0f, 0f);
                    }
                    return true;
                default:
                    return super.onTouchEvent(e);
            }
        }
    }

    /** Floating aim stick over the right part of the screen; anchored where the finger lands. */
    private class AimPad extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;
        /**
         * Pointer id that set the anchor; -1 while idle.
         */
        private int activePointer = -1;
        private boolean active;
        /**
         * anchor is where the finger landed, knob is the clamped offset from it, and maxR is the
         * travel radius fixed at touch-down.
         */
        private float anchorX, anchorY, knobX, knobY, maxR;

        AimPad(Context ctx) {
            super(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            setFocusable(false);
            setSoundEffectsEnabled(false);
        }

        /** Drops the anchor; the next DOWN sets a new one. */
        void resetAim() {
            boolean wasActive = active;
            active = false;
            activePointer = -1;
            knobX = knobY = 0f;
            // Only an active aim sends the centring value, so calls from setEditMode and
            // setPadHidden send nothing while idle.
            if (wasActive) {
                nativeSetStick(TOUCH_ID, 1, 0f, 0f); // centre the right stick
                invalidate();
            }
        }

        /**
         * Offset from the anchor, clamped to maxR and normalised; each axis under 0.14 snaps to 0.
         * Example: maxR 108, finger 54 px right and 10 px up gives x 0.5 and y 0.093, which snaps
         * to 0.
         */
        private void apply(MotionEvent e, int idx) {
            float dx = e.getX(idx) - anchorX;
            float dy = e.getY(idx) - anchorY;
            float dist = (float) Math.hypot(dx, dy);
            float r = maxR;
            if (dist > r) {
                dx = dx / dist * r;
                dy = dy / dist * r;
            }
            knobX = dx;
            knobY = dy;
            float ax = dx / r;     // screen-down is -Y; game wants up = +Y
            float ay = -dy / r;
            if (Math.abs(ax) < 0.14f) ax = 0f;
            if (Math.abs(ay) < 0.14f) ay = 0f;
            invalidate();
            nativeSetStick(TOUCH_ID, 1, ax, ay);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Hidden or editing, the aim area lets touches pass to the views beneath.
            if (padHidden || editMode) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // One aiming finger at a time; extra fingers are consumed but ignored.
                    if (active) return true;
                    int idx = e.getActionIndex();
                    // getActionIndex picks the finger that just landed, which for POINTER_DOWN
                    // need not be index 0.
                    activePointer = e.getPointerId(idx);
                    active = true;
                    anchorX = e.getX(idx);
                    anchorY = e.getY(idx);
                    knobX = knobY = 0f;
                    // Travel radius is 10% of the view height, kept between 52 and 120 dp. Example
                    // at density 2 with a 1,080 px view: 108 px, inside 104..240.
                    maxR = Math.max(dp(52), Math.min(dp(120), getHeight() * 0.10f));
                    nativeSetStick(TOUCH_ID, 1, 0f, 0f);   // start centred
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!active) return false;
                    int idx = e.findPointerIndex(activePointer);
                    if (idx < 0) return true;
                    apply(e, idx);
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP:
                    // Only lifting the aiming finger ends the aim; other fingers leaving change
                    // nothing.
                    if (e.getPointerId(e.getActionIndex()) == activePointer) {
                        resetAim();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!active) return false;
                    resetAim();
                    return true;
                default:
                    return super.onTouchEvent(e);
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            // Nothing is drawn until a finger anchors the aim.
            if (!active || maxR <= 0) return;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x26000000);
            canvas.drawCircle(anchorX, anchorY, maxR * 1.14f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, 3f * density));
            paint.setColor(0x99FF3B30);
            canvas.drawLine(anchorX, anchorY, anchorX + knobX, anchorY + knobY, paint);
            paint.setStrokeWidth(Math.max(1.5f, 2f * density));
            paint.setColor(0x99FFFFFF);
            canvas.drawCircle(anchorX, anchorY, maxR, paint);
            paint.setColor(0xCCFF3B30);
            // Crosshair arms reach 26% of the travel radius.
            float cross = maxR * 0.26f;
            canvas.drawLine(anchorX - cross, anchorY, anchorX + cross, anchorY, paint);
            canvas.drawLine(anchorX, anchorY - cross, anchorX, anchorY + cross, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xCCFFFFFF);
            canvas.drawCircle(anchorX + knobX, anchorY + knobY, maxR * 0.30f, paint);
            paint.setColor(0xFFFF3B30);
            canvas.drawCircle(anchorX + knobX, anchorY + knobY, maxR * 0.16f, paint);
        }
    }

    /**
     * Loads a drawable at its stored pixel size; the views scale it when drawing.
     */
    private Bitmap decodeBitmap(int res) {
        // inScaled=false guarantees 1:1 device px (no density scaling).
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        return BitmapFactory.decodeResource(getResources(), res, opt);
    }

    /** Select-and-drag handling for buttons in edit mode. */
    private boolean handleEditTouch(PadButton b, String key, MotionEvent e) {
        // pos is null when the key has no layout entry; the button can then be selected but not
        // dragged.
        int[] pos = padLayout.get(key);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectedKey = key;
                refreshPadColors();
                dragStartX = e.getRawX();
                dragStartY = e.getRawY();
                // The drag origin is the entry's stored position, not the view's current layout
                // params.
                if (pos != null) {
                    dragStartLeft = pos[0];
                    dragStartTop = pos[1];
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pos != null) {
                    // New position is the start plus the finger's travel in screen pixels.
                    // Example: start (2056, 883) with the finger moved -40, +12 gives (2016, 895).
                    pos[0] = dragStartLeft + Math.round(e.getRawX() - dragStartX);
                    pos[1] = dragStartTop + Math.round(e.getRawY() - dragStartY);
                    applyPad(b, key, pos);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Repaints the selection outline after the drag.
                refreshPadColors();
                return true;
            default:
                return true;
        }
    }

    /** Stretches the game surface over the whole area at (0,0). */
    private void layoutGameView(int areaW, int areaH) {
        if (surfaceView == null || areaW <= 0 || areaH <= 0) return;
        FrameLayout.LayoutParams lp =
            (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // Skips setLayoutParams when nothing changed, avoiding another layout pass.
        if (lp.width == areaW && lp.height == areaH && lp.leftMargin == 0
            && lp.topMargin == 0) {
            return;
        }
        lp.width = areaW;
        lp.height = areaH;
        lp.leftMargin = 0;
        lp.topMargin = 0;
        surfaceView.setLayoutParams(lp);
    }

    /** Fills in default positions for controls without a saved layout, then places them all. */
    private void layoutTouchControls(int sw, int sh) {
        // Sizes are dp converted with the display density. Example at density 2 on 2400x1080:
        // margin 40, gap 16, action 144, system 100, stick 360, shoulder width 200.
        if (sw <= 0 || sh <= 0) return;
        float density = getResources().getDisplayMetrics().density;
        int margin = Math.round(20 * density);
        int gap = Math.round(8 * density);
        int actionSize = Math.round(72 * density);
        int systemSize = Math.round(50 * density);
        int moveSize = Math.round(180 * density);
        int shoulderWidth = systemSize * 2;
        // Heights follow the sprite ratios: 144 wide gives 157 for A, and 200 wide gives 103 for
        // ZL.
        int actionHeight = buttonHeight("a", actionSize);
        int shoulderHeight = buttonHeight("zl", shoulderWidth);
        // A goes in the bottom-right corner; in the example its top-left is (2216, 883).
        int actionLeft = sw - margin - actionSize;
        int actionTop = sh - margin - actionHeight;
        // Defaults are written only for keys without an entry, so loaded or dragged positions
        // survive every re-layout.
        if (!padLayout.containsKey("left_stick")) {
            putPad("left_stick", margin, sh - margin - moveSize, moveSize);
        }
        if (!padLayout.containsKey("a")) {
            putPad("a", actionLeft, actionTop, actionSize);
        }
        if (!padLayout.containsKey("b")) {
            // B sits one button and one gap left of A: 2216 - 144 - 16 = 2056 in the example.
            putPad("b", actionLeft - actionSize - gap, actionTop, actionSize);
        }
        if (!padLayout.containsKey("x")) {
            putPad("x", actionLeft, actionTop - actionHeight - gap, actionSize);
        }
        if (!padLayout.containsKey("y")) {
            putPad("y", actionLeft - actionSize - gap,
                actionTop - actionHeight - gap, actionSize);
        }
        if (!padLayout.containsKey("r3")) {
            // KICK stacks above X: top 883 - 157 - 16 - 144 - 16 = 550 in the example.
            putPad("r3", actionLeft,
                actionTop - actionHeight - gap - actionSize - gap, actionSize);
        }
        if (!padLayout.containsKey("zl")) {
            putPad("zl", margin, margin, shoulderWidth);
        }
        if (!padLayout.containsKey("l")) {
            putPad("l", margin, margin + shoulderHeight + gap, shoulderWidth);
        }
        if (!padLayout.containsKey("zr")) {
            putPad("zr", sw - margin - shoulderWidth, margin, shoulderWidth);
        }
        if (!padLayout.containsKey("r")) {
            putPad("r", sw - margin - shoulderWidth, margin + shoulderHeight + gap,
                shoulderWidth);
        }
        if (!padLayout.containsKey("minus")) {
            // minus and plus sit side by side near the bottom centre: in the example at x 1092 and
            // 1208, top 940.
            putPad("minus", (sw - shoulderWidth - gap) / 2, sh - margin - systemSize,
                systemSize);
        }
        if (!padLayout.containsKey("plus")) {
            putPad("plus", ((sw - shoulderWidth - gap) / 2) + systemSize + gap,
                sh - margin - systemSize, systemSize);
        }

        placeStick(leftStick, "left_stick");
        if (aimPad != null) {
            // The aim area covers the right 54% of the screen at full height: in the example it
            // starts at x 1104 and is 1296 wide.
            int aimSlice = Math.round(sw * 0.46f);
            place(aimPad, aimSlice, 0, sw - aimSlice, sh);
        }
        // Buttons without an entry keep their 0x0 frame.
        for (int i = 0; i < buttons.size(); i++) {
            int[] pos = padLayout.get(buttonKeys.get(i));
            if (pos != null) applyPad(buttons.get(i), buttonKeys.get(i), pos);
        }

        // EDIT toggle, 56 dp wide and 34 dp tall, centred along the top margin.
        place(btnEdit, sw / 2 - dp(28), margin, dp(56), Math.round(34 * density));

        // Edit toolbar hangs just under the EDIT toggle.
        FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) editBar.getLayoutParams();
        // The edit bar's top margin puts it one gap below the toggle.
        blp.topMargin = margin + Math.round(34 * density) + gap;
        editBar.setLayoutParams(blp);
    }

    /**
     * Applies position, size and alpha from the entry; does nothing without one.
     */
    private void placeStick(StickView stick, String key) {
        int[] layout = padLayout.get(key);
        if (layout == null) return;
        place(stick, layout[0], layout[1], layout[2], layout[2]);
        stick.setAlphaValue(layout[3]);
    }

    /**
     * New entries always start at DEFAULT_ALPHA.
     */
    private void putPad(String key, int l, int t, int size) {
        padLayout.put(key, new int[] { l, t, size, DEFAULT_ALPHA });
    }

    /** Sprite height ratio for each control. */
    private int buttonHeight(String key, int width) {
        // Height-to-width ratios of the art. Example: width 200 for l gives round(47.4) = 47,
        // raised to dp(24) = 48 at density 2; keys not listed come out square.
        float aspect;
        switch (key) {
            case "a":
            case "b":
            case "x":
            case "y":
                aspect = 60f / 55f;
                break;
            case "l":
            case "r":
                aspect = 18f / 76f;
                break;
            case "zl":
            case "zr":
                aspect = 64f / 124f;
                break;
            default:
                return width;
        }
        return Math.max(dp(24), Math.round(width * aspect));
    }

    /** Places a button from its layout entry {left, top, width, alpha}. */
    private void applyPad(PadButton b, String key, int[] p) {
        place(b, p[0], p[1], p[2], buttonHeight(key, p[2]));
        b.setAlphaValue(p[3]);
    }

    /**
     * Writes absolute placement into the FrameLayout params; a null view is skipped.
     */
    private void place(View v, int l, int t, int w, int h) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        lp.leftMargin = l;
        lp.topMargin = t;
        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
    }

    // --- Layout editor ---------------------------------------------------

    /** Toggles the layout editor (drag, resize, fade controls). */
    private void setEditMode(boolean enabled) {
        // Any selection is cleared on every toggle.
        editMode = enabled;
        selectedKey = null;
        // Ends an aim in progress, since the aim pad ignores touches while editing.
        if (aimPad != null) aimPad.resetAim();
        editBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        btnEdit.setText(enabled ? "DONE" : "EDIT");
        btnEdit.setBackgroundColor(enabled ? 0xCC8A6D1F : 0x66000000);
        refreshPadColors();
        if (!quietUi) {
            Toast.makeText(
                this,
                enabled ? "Drag a control, then use SIZE and ALPHA"
                    : "Touch layout active",
                Toast.LENGTH_SHORT
            )
                .show();
        }
    }

    /**
     * Reapplies each button's alpha and draws the gold outline only on the selected control while
     * editing.
     */
    private void refreshPadColors() {
        for (int i = 0; i < buttons.size(); i++) {
            PadButton b = buttons.get(i);
            int[] p = padLayout.get(buttonKeys.get(i));
            if (p == null) continue;
            b.setSelectedInEditor(editMode && buttonKeys.get(i).equals(selectedKey));
            b.setAlphaValue(p[3]);
        }
        if (leftStick != null) {
            leftStick.setSelectedInEditor(editMode && "left_stick".equals(selectedKey));
        }
    }

    /** Adjusts the selected control's size (mode 0) or alpha (mode 1). */
    private void adjustSelected(int mode, int delta) {
        if (selectedKey == null) {
            Toast.makeText(this, "Tap a control first", Toast.LENGTH_SHORT).show();
            return;
        }
        int[] p = padLayout.get(selectedKey);
        if (p == null) return;
        if (mode == 0) {
            // Stick ceiling is 300 dp; everything else 160.
            int max = dp(selectedKey.endsWith("stick") ? 300 : 160);
            // Size is clamped from 36 dp up to 300 dp for the stick or 160 dp for the rest.
            // Example at density 2: 144 + 12 = 156 px.
            p[2] = Math.max(dp(36), Math.min(max, p[2] + dp(delta)));
        } else {
            // Alpha clamps to 24..255: 250 + 16 gives 255, and 30 - 16 gives 24.
            p[3] = Math.max(24, Math.min(255, p[3] + delta));
        }
        // The stick is placed as a square; buttons re-derive their height from the new width.
        if ("left_stick".equals(selectedKey)) {
            placeStick(leftStick, selectedKey);
        } else {
            // buttonFor returns null for an unknown key, and then nothing is placed.
            PadButton v = buttonFor(selectedKey);
            if (v != null) applyPad(v, selectedKey, p);
        }
        refreshPadColors();
    }

    /**
     * Linear lookup by key in the parallel lists.
     */
    private PadButton buttonFor(String key) {
        int i = buttonKeys.indexOf(key);
        return i >= 0 ? buttons.get(i) : null;
    }

    /**
     * Defaults are rebuilt at once from the last measured size.
     */
    private void resetPadLayout() {
        padLayout.clear();
        selectedKey = null;
        // Forget the saved layout too, so the next launch also starts from the defaults.
        SharedPreferences prefs =
            getSharedPreferences("otxo_port", MODE_PRIVATE);
        // Only the saved flag is removed; the per-key values stay, but loadPadLayout ignores them
        // without the flag.
        prefs.edit().remove("pad_layout_saved").apply();
        layoutTouchControls(lastW, lastH);
        Toast.makeText(this, "Layout reset", Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes every entry in padLayout.
     */
    private void savePadLayout() {
        SharedPreferences.Editor e =
            getSharedPreferences("otxo_port", MODE_PRIVATE).edit();
        float density = getResources().getDisplayMetrics().density;
        for (String key : padLayout.keySet()) {
            int[] p = padLayout.get(key);
            // Positions and sizes are stored in dp so they convert back with the current density.
            // Example: 300 px at density 2.5 saves 120.0 and loads as 300 again.
            e.putFloat("pad_" + key + "_x", p[0] / density);
            e.putFloat("pad_" + key + "_y", p[1] / density);
            e.putFloat("pad_" + key + "_size", p[2] / density);
            e.putInt("pad_" + key + "_alpha", p[3]);
        }
        // The flag and version are what loadPadLayout checks before reading any entry.
        e.putBoolean("pad_layout_saved", true).putInt("pad_layout_version", PAD_LAYOUT_VERSION)
            .apply();
        Toast.makeText(this, "Layout saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads entries for the 12 known controls; keys without a saved x are left for
     * layoutTouchControls to default.
     */
    private void loadPadLayout(SharedPreferences prefs) {
        if (!prefs.getBoolean("pad_layout_saved", false)) return;
        // Layouts saved under another version are ignored; defaults apply instead.
        if (prefs.getInt("pad_layout_version", 0) != PAD_LAYOUT_VERSION) return;
        float density = getResources().getDisplayMetrics().density;
        for (String key : new String[] {
            "left_stick", "a", "b", "x", "y", "l", "r", "zl", "zr", "plus", "minus", "r3"
        }) {
            float x = prefs.getFloat("pad_" + key + "_x", -1f);
            // -1 marks a key that was never saved.
            if (x < 0) continue;
            float y = prefs.getFloat("pad_" + key + "_y", 0f);
            // Fallbacks apply when only some fields exist: y 0, size 72 dp, alpha DEFAULT_ALPHA.
            float size = prefs.getFloat("pad_" + key + "_size", 72f);
            int a = prefs.getInt("pad_" + key + "_alpha", DEFAULT_ALPHA);
            padLayout.put(key, new int[] {
                Math.round(x * density), Math.round(y * density),
                Math.round(size * density), a
            });
        }
    }

    /**
     * Physical keys stay active even when the touch pad is hidden.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent e) {
        // Back is swallowed.
        if (code == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // During a clip the key only ends the clip and is not passed to the game.
        if (!cutsceneDone) {
            // Any key skips a running cutscene.
            endCutscene("key");
            return true;
        }
        // Only keys with a button bit are consumed; the rest go to the default handling.
        long button = maskForKey(code);
        if (button != 0) {
            // Port -1 means every gamepad port is taken; the key is consumed but sent nowhere.
            int port = npadForEvent(e);
            if (port >= 0) nativeSetButton(port, button, true);
            return true;
        }
        return super.onKeyDown(code, e);
    }

    /** Npad port for an input device; 0 when there is none. */
    private int npadForEvent(InputDevice dev) {
        // A null device maps to the touch port.
        return dev == null ? TOUCH_ID : npadForDevice(dev.getId());
    }

    /** Resolves the npad for a key source; non-gamepad keys go to port 0. */
    private int npadForEvent(KeyEvent e) {
        // Keys from keyboards or other non-gamepad sources share npad 0 with the touch controls.
        if (!e.isFromSource(InputDevice.SOURCE_GAMEPAD)
            && !e.isFromSource(InputDevice.SOURCE_JOYSTICK)) return TOUCH_ID;
        return npadForDevice(e.getDeviceId());
    }

    // --- Physical gamepads ---------------------------------------------------

    @Override
    public boolean onKeyUp(int code, KeyEvent e) {
        // Release path matching onKeyDown, without the back and cutscene checks.
        long button = maskForKey(code);
        if (button != 0) {
            int port = npadForEvent(e);
            if (port >= 0) nativeSetButton(port, button, false);
            return true;
        }
        return super.onKeyUp(code, e);
    }

    /** Joystick axes and the D-pad hat from physical gamepads. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        // Only joystick MOVE events carry axes, and each one sends both sticks and the hat.
        if ((e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            && e.getAction() == MotionEvent.ACTION_MOVE) {
            // The first motion from a new device also allocates its port.
            int port = npadForDevice(e.getDeviceId());
            if (port < 0) return true;
            // Left stick -> stick 0 (Y flipped: Android down = +Y).
            nativeSetStick(port, 0, deadzone(e.getAxisValue(MotionEvent.AXIS_X)),
                -deadzone(e.getAxisValue(MotionEvent.AXIS_Y)));

            // Right stick (Z/RZ) -> stick 1, Y flipped the same way.
            nativeSetStick(port, 1, deadzone(e.getAxisValue(MotionEvent.AXIS_Z)),
                -deadzone(e.getAxisValue(MotionEvent.AXIS_RZ)));

            // D-pad as a HAT (AXIS_HAT_X/Y: -1 left / 1 right, -1 up / 1 down).
            float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
            // Hat values beyond ±0.5 count as pressed.
            long hat = 0;
            if (hx < -0.5f) hat |= BUTTON_DLEFT;
            if (hx > 0.5f) hat |= BUTTON_DRIGHT;
            if (hy < -0.5f) hat |= BUTTON_DUP;
            if (hy > 0.5f) hat |= BUTTON_DDOWN;
            // Release the directions that are no longer held, then press the current ones.
            nativeSetButton(port, ~hat & (BUTTON_DLEFT | BUTTON_DRIGHT
                | BUTTON_DUP | BUTTON_DDOWN), false);
            // Example: hat x -1, y 0 gives 4096 (left), so 57344 (right, up, down) is released and
            // 4096 pressed.
            if (hat != 0) nativeSetButton(port, hat, true);
            return true;
        }
        return super.onGenericMotionEvent(e);
    }

    /** Returns an existing slot or allocates the next free Player1-Player8 port. */
    private int npadForDevice(int deviceId) {
        // A known device keeps its port.
        int existing = gamepadSlots.indexOfKey(deviceId);
        if (existing >= 0) return gamepadSlots.valueAt(existing);
        boolean[] used = new boolean[MAX_GAMEPADS];
        used[TOUCH_ID] = true; // npad 0 is reserved for touch/keyboard
        for (int i = 0; i < gamepadSlots.size(); i++) {
            int npad = gamepadSlots.valueAt(i);
            if (npad >= 0 && npad < MAX_GAMEPADS) used[npad] = true;
        }
        // The lowest free port wins, so the first gamepad gets npad 1, the second npad 2, and a
        // port freed by releaseGamepad is handed out again.
        for (int npad = 0; npad < MAX_GAMEPADS; npad++) {
            if (used[npad]) continue;
            gamepadSlots.put(deviceId, npad);
            nativeSetPadConnected(npad, true);
            Log.i(TAG, "gamepad " + deviceId + " -> npad " + npad);
            return npad;
        }
        // With npad 0 reserved, at most 7 gamepads get ports; further devices get -1 and their
        // input is dropped.
        Log.w(TAG, "no free Npad slot for gamepad " + deviceId);
        return -1;
    }

    /**
     * Forgets the device and disconnects its port; unknown ids are ignored.
     */
    private void releaseGamepad(int deviceId) {
        int index = gamepadSlots.indexOfKey(deviceId);
        if (index < 0) return;
        int npad = gamepadSlots.valueAt(index);
        gamepadSlots.removeAt(index);
        nativeSetPadConnected(npad, false);
        Log.i(TAG, "gamepad " + deviceId + " released npad " + npad);
    }

    private InputManager.InputDeviceListener inputDeviceListener;

    private void watchInputDevices() {
        InputManager manager =
            (InputManager) getSystemService(Context.INPUT_SERVICE);
        if (manager == null) return;
        // A null handler delivers callbacks on the calling thread's looper, here the main thread.
        // Only removal is acted on, since ports are handed out lazily by npadForDevice.
        manager.registerInputDeviceListener(inputDeviceListener =
            new InputManager.InputDeviceListener() {
                @Override public void onInputDeviceAdded(int deviceId) {}
                @Override public void onInputDeviceChanged(int deviceId) {}
                @Override public void onInputDeviceRemoved(int deviceId) {
                    releaseGamepad(deviceId);
                }
            }, null);
    }

    /** Maps gamepad key codes to Switch button bits; other keys map to 0. */
    private static long maskForKey(int keyCode) {
        // The same mask serves key down and key up, so presses and releases pair up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:      return BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_B:      return BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X:      return BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_Y:      return BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_L1:     return BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1:     return BUTTON_R;
            case KeyEvent.KEYCODE_BUTTON_L2:     return BUTTON_ZL;
            case KeyEvent.KEYCODE_BUTTON_R2:     return BUTTON_ZR;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return BUTTON_LSTICK;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return BUTTON_RSTICK;
            case KeyEvent.KEYCODE_BUTTON_START:  return BUTTON_PLUS;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return BUTTON_MINUS;
            // D-pad often arrives as DPAD_* key events on real pads.
            case KeyEvent.KEYCODE_DPAD_LEFT:     return BUTTON_DLEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:    return BUTTON_DRIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:       return BUTTON_DUP;
            case KeyEvent.KEYCODE_DPAD_DOWN:     return BUTTON_DDOWN;
            default:                             return 0;
        }
    }

    /**
     * Values within ±0.18 read as 0; others pass through unscaled, so 0.2 stays 0.2.
     */
    private static float deadzone(float v) {
        return Math.abs(v) < 0.18f ? 0f : v;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A closed screen stops hearing about devices, so it frees no port of its successor.
        InputManager manager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        if (manager != null) manager.unregisterInputDeviceListener(inputDeviceListener);
        endCutscene("destroy");   // releases a waiting cutscene before teardown
        // The native side drops the surface last.
        nativeSetSurface(null);
    }

    // Implemented in the otxo_loader native library.
    private static native void nativeSetActivity(MainActivity activity);
    /**
     * null detaches the surface, as in surfaceDestroyed and onDestroy.
     */
    private static native void nativeSetSurface(Surface surface);
    private static native void nativeSetPaused(boolean paused);
    private static native void nativeSetTouch(int pointerId, float x, float y, boolean down);
    /**
     * pad is an npad port 0..7; button may hold several bits at once, all set or cleared together.
     */
    private static native void nativeSetButton(int pad, long button, boolean down);
    /**
     * stick 0 is left and 1 is right; x and y run -1..1 with up positive.
     */
    private static native void nativeSetStick(int pad, int stick, float x, float y);
    private static native void nativeSetPadConnected(int npad, boolean connected);

    private static native boolean nativeIsRunning();
    /**
     * Arguments are absolute paths: the module file, the extracted romfs folder and the save
     * folder.
     */
    private static native boolean nativeStart(String module, String romfs, String save);

    /**
     * Splash tile: background art, title, credit with the Telegram button, and a status line.
     */
    private class SplashView extends View {
        /** Duration of each reveal animation. */
        private static final float ANIM_MS = 560f;
        /**
         * Bitmap filtering is on for the background; drawTelegram turns it off for the logo.
         */
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF dst = new RectF();
        /**
         * Hit area of the logo, updated on each draw and read by onTouchEvent.
         */
        private final RectF teleRect = new RectF();
        /**
         * Open time; all reveal and zoom timings count from it.
         */
        private final long t0 = SystemClock.uptimeMillis();
        private Bitmap bg;
        private Bitmap tele;
        private Bitmap teleDown;
        private boolean telePressed;
        private String status = "";

        /**
         * Status line along the bottom edge; "" hides it.
         */
        void setStatus(String message) {
            status = message;
            invalidate();
        }

        /** Releases the splash bitmaps after the view is detached. */
        void releaseBitmaps() {
            // Each bitmap is recycled once, and the fields are nulled so onDraw falls back to
            // black.
            for (Bitmap b : new Bitmap[] { bg, tele, teleDown }) {
                if (b != null && !b.isRecycled()) b.recycle();
            }
            bg = tele = teleDown = null;
        }

        SplashView(Context ctx) {
            super(ctx);
            // The title, labels and status all use this pixel font.
            text.setTypeface(pixelFont());
            text.setTextAlign(Paint.Align.CENTER);
            text.setSubpixelText(false);     // keep the pixel font crisp
            bg = BitmapFactory.decodeResource(getResources(), R.drawable.splash_bg);
            tele = BitmapFactory.decodeResource(getResources(), R.drawable.tele);
            teleDown = BitmapFactory.decodeResource(getResources(), R.drawable.tele_pressed);
            // Clickable so touches on the splash never reach the controls beneath.
            setClickable(true);
        }

        /** easeOutCubic — quick in, gentle settle. */
        private float ease(float p) {
            // Cubic ease-out: p = 0.5 gives 1 - 0.125 = 0.875.
            if (p <= 0f) return 0f;
            if (p >= 1f) return 1f;
            float inv = 1f - p;
            return 1f - inv * inv * inv;
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float ms = SystemClock.uptimeMillis() - t0;

            paint.setFilterBitmap(true);

            // Recycled art is never drawn; the splash turns black instead.
            if (bg != null && !bg.isRecycled()) {
                // Center-crop with a slow zoom of up to +5% over the splash time.
                float scale = ease(Math.min(1f, ms / SPLASH_MILLIS)) * 0.05f + 1f;
                // Cover scaling: the larger of the two ratios fills the view and the overflow is
                // cropped evenly. Example: 1920x1080 art in a 2400x1080 view scales by 1.25 times
                // the zoom factor.
                float s = Math.max(w / (float) bg.getWidth(),
                    h / (float) bg.getHeight()) * scale;
                float dw = bg.getWidth() * s, dh = bg.getHeight() * s;
                dst.set((w - dw) * .5f, (h - dh) * .5f,
                    (w + dw) * .5f, (h + dh) * .5f);
                canvas.drawBitmap(bg, null, dst, paint);
            } else {
                canvas.drawColor(0xFF000000);
            }

            // Top and bottom are darkened so the text keeps contrast on the art.
            paint.setShader(new LinearGradient(0, 0, 0, h,
                new int[] { 0x99000000, 0x00000000, 0x00000000, 0xAA000000 },
                new float[] { 0f, 0.24f, 0.60f, 1f },
                Shader.TileMode.CLAMP));
            // Gradient: 60% black at the top fading out by 24%, clear down to 60%, then about 67%
            // black at the bottom.
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            // Staged reveals (ms since open): title, rule, telegram logo, handle.
            final long[] delays = { 60, 300, 540, 760 };
            // Each stage runs ANIM_MS from its delay. Example: at 340 ms the title is at (340 -
            // 60) / 560 = 0.5, and the last stage ends at 760 + 560 = 1,320 ms.
            float[] progress = new float[delays.length];
            boolean animating = false;
            for (int i = 0; i < delays.length; i++) {
                float p = (ms - delays[i]) / ANIM_MS;
                progress[i] = p < 0f ? 0f : (p > 1f ? 1f : p);
                if (progress[i] < 1f) animating = true;
            }
            // Schedules a frame-by-frame redraw only while a stage is still running.
            if (animating) postInvalidateOnAnimation();

            float cx = w * .5f;
            // Title size is the smaller of 10.5% of the height and 8.5% of the width.
            float titleTextSize = Math.min(h * 0.105f, w * 0.085f);
            float titleTop = h * 0.155f;

            // --- Title ----------------

            if (progress[0] > 0f) {
                float p = ease(progress[0]);
                text.setStyle(Paint.Style.FILL);
                text.setTextSize(titleTextSize);
                text.setTextAlign(Paint.Align.CENTER);
                text.setColor(0xFFFFFFFF);
                text.setAlpha(Math.round(255 * p));
                text.setShadowLayer(titleTextSize * 0.24f, 0, 0, 0xE6FF2020);
                Paint.FontMetrics fm = text.getFontMetrics();
                // Baseline offset that centres the text on the translated origin.
                float tb = -(fm.ascent + fm.descent) * .5f;
                int save = canvas.save();
                // Rise 0.35 em while easing in; scale 0.9 -> 1.0.
                canvas.translate(cx, titleTop + (1f - p) * titleTextSize * 0.35f);
                // Scale runs from 0.9 at start to 1.0 when done.
                float s = 0.9f + 0.1f * p;
                canvas.scale(s, s);
                canvas.drawText("OTXO", 0f, tb, text);
                canvas.restoreToCount(save);
                text.clearShadowLayer();

                // -- Hairline draws outward from center ---------------------

                float ruleLen = text.measureText("OTXO") * 0.92f;
                // The rule grows from nothing to 92% of the title width, centred just below the
                // title.
                if (progress[1] > 0f) {
                    float rule = ruleLen * ease(progress[1]);
                    float ruleY = titleTop + titleTextSize * 0.72f;
                    float ruleH = Math.max(2f, h * 0.0055f);
                    paint.setShader(null);
                    paint.setColor(0xFFE02B2B);
                    paint.setAlpha(Math.round(210 * ease(progress[1])));
                    canvas.drawRoundRect(
                        new RectF(cx - rule * .5f, ruleY,
                            cx + rule * .5f, ruleY + ruleH),
                        ruleH * .5f, ruleH * .5f, paint);
                    paint.setAlpha(255);
                }
            }

            // --- Telegram block, in the lower band ----

            float labelBig = h * 0.04f;             // headline above the logo
            float labelSmall = h * 0.05f;          // handle under the logo
            // The logo is a whole multiple of 64 px, at least 64. Example: h 1080 gives 113.4 / 64
            // = 1.77, rounded to 2, so 128 px; h 720 gives 64 px.
            float logo = Math.max(1, Math.round(h * 0.105f / 64f)) * 64f;

            text.setTextSize(labelBig);
            Paint.FontMetrics fm = text.getFontMetrics();
            // Line heights of both label sizes, measured before the block is laid out.
            float labelBigH = fm.descent - fm.ascent;
            text.setTextSize(labelSmall);
            fm = text.getFontMetrics();
            float labelSmallH = fm.descent - fm.ascent;

            float gap1 = h * 0.03f;       // headline ↔ logo
            float gap2 = h * 0.026f;             // logo ↔ handle
            // Headline, gap, logo, gap, handle stacked; the stack is centred on 58.5% of the
            // height.
            float blockH = labelBigH + gap1 + logo + gap2 + labelSmallH;
            // The block is centred at 58.5% of the height.
            float blockTop = h * 0.585f - blockH * .5f;

            // -- Dark glow behind the block, fading in with the rule --------
            if (progress[1] > 0f) {
                float glowR = Math.max(w, h) * 0.42f;
                // The gradient is rebuilt only when its centre or radius change, so ordinary
                // animation frames reuse it.
                if (shade == null || shadeCx != cx
                    || shadeCy != h * 0.585f || shadeR != glowR) {
                    shadeCx = cx;
                    shadeCy = h * 0.585f;
                    shadeR = glowR;
                    shade = new RadialGradient(
                        cx, h * 0.585f, glowR,
                        new int[] {
                            0x99000000,
                        0x55000000, 0x00000000 },
                        new float[] { 0f, 0.55f, 1f },
                        Shader.TileMode.CLAMP);
                }
                paint.setShader(shade);
                paint.setAlpha(Math.round(255 * ease(progress[1])));
                canvas.drawCircle(cx, h * 0.585f, glowR, paint);
                paint.setShader(null);
                paint.setAlpha(255);
            }

            // Headline centre lies half a line below the block top.
            float headTop = blockTop + labelBigH * .5f;
            drawLabel(canvas, "PORT MADE BY", cx, headTop,
                labelBig, 0xFFE4DCCD, progress[1]);

            // -- Telegram logo lands center-block ---------------------------

            float logoTop = blockTop + labelBigH + gap1;
            float logoCy = logoTop + logo * .5f;
            drawTelegram(canvas, cx, logoCy, logo, progress[2]);
            // The hit area matches the logo's full size, ignoring the entrance and pressed
            // scaling.
            teleRect.set(cx - logo * .5f, logoCy - logo * .5f,
                cx + logo * .5f, logoCy + logo * .5f);

            // -- Handle lands under the logo, last ------------

            float handleTop = logoTop + logo + gap2;
            drawLabel(canvas, "portmaker", cx, handleTop + labelSmallH * .5f,
                labelSmall, 0xFFFFFFFF, progress[3]);

            // -- Live load status along the bottom edge ---------------------

            if (!status.isEmpty()) {
                text.setStyle(Paint.Style.FILL);
                text.setTextSize(h * 0.024f);
                text.setColor(0xFFD6CDBB);
                text.setAlpha(220);
                // Drawn 4.5% of the height above the bottom edge.
                canvas.drawText(status, cx, h - h * 0.045f, text);
            }
        }

        private void drawLabel(Canvas canvas, String str, float cx, float cy,
                               float sizePx, int color, float progress) {
            // A stage not yet started draws nothing.
            if (progress <= 0f) return;
            float p = ease(progress);
            text.setTextSize(sizePx);
            text.setStyle(Paint.Style.FILL);
            text.setColor(color);
            text.setAlpha(Math.round(255 * p));
            // Soft drop shadow scaled to the text size.
            text.setShadowLayer(sizePx * 0.11f, 0, sizePx * 0.045f, 0xCC000000);
            Paint.FontMetrics fm = text.getFontMetrics();
            float baseline = -(fm.ascent + fm.descent) * .5f;
            float s = 0.9f + 0.1f * p;
            int save = canvas.save();
            // Rises half the text size into place while scaling from 0.9 to 1.
            canvas.translate(cx, cy + (1f - p) * sizePx * 0.5f);
            canvas.scale(s, s);
            canvas.drawText(str, 0f, baseline, text);
            canvas.restoreToCount(save);
            text.clearShadowLayer();
        }

        /** Cached radial glow and the values it was built for. */
        private Shader shade;
        private float shadeCx, shadeCy, shadeR;

        private void drawTelegram(Canvas canvas, float cx, float cy,
                                  float px, float progress) {
            if (progress <= 0f) return;
            float p = ease(progress);
            // Pressed art shows only while the finger is down inside the logo.
            Bitmap logo = telePressed && teleDown != null ? teleDown : tele;
            float s = 0.9f + 0.1f * p;          // same rise/scale as the labels
            // A pressed logo shrinks by a further 6%.
            if (telePressed) s *= 0.94f;
            if (logo != null && !logo.isRecycled()) {
                // Sized to px times the entrance scale; dst is square, sized from the bitmap width
                // alone.
                float scale = px * s / logo.getWidth();
                float r = logo.getWidth() * scale * .5f;
                dst.set(cx - r, cy - r, cx + r, cy + r);
                paint.setFilterBitmap(false);
                paint.setAlpha(Math.round(255 * p));
                canvas.drawBitmap(logo, null, dst, paint);
                paint.setFilterBitmap(true);
                paint.setAlpha(255);
            }
        }

        // Only the telegram logo itself is a button; rest of the tile swallows touches.
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Hit test against the logo rect from the last draw.
            boolean on = teleRect.contains(e.getX(), e.getY());
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press that starts outside the logo can never open the link.
                    telePressed = on;
                    invalidate();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Sliding in or out of the logo updates the pressed look.
                    if (telePressed != on) {
                        telePressed = on;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Opens the link only when the finger went down on the logo and lifts on it.
                    boolean tap = telePressed && on;
                    telePressed = false;
                    invalidate();
                    if (tap) openTelegram();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    telePressed = false;
                    invalidate();
                    return true;
                default:
                    return true;
            }
        }

    }
}
