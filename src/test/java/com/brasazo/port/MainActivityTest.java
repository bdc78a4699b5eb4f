/*
 * Robolectric tests that launch MainActivity and check what it hands to the native side, read back
 * from ShadowMainActivity's static fields: start arguments, surface, pause state, and each npad's
 * buttons, sticks and connection flag. Before each test, the game module is copied into a
 * temporary native library folder. launch() builds and resumes a fresh activity, gives the game
 * SurfaceView a created surface and drains the main looper. Work the activity does off the main
 * thread, such as unpacking game data, starting the game or playing a clip, is awaited with
 * waitFor, which advances the main looper clock while sleeping in real time. Controls are found by
 * child index under the root layout, so the index constants must follow the order in which
 * onCreate adds views.
 */
package com.brasazo.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.window.WindowOnBackInvokedDispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import otxo.stubs.ShadowMainActivity;

/** Drives MainActivity as Android launches it; the game side is the loader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Children of the activity's root, in the order onCreate adds them.
    private static final int LEFT_STICK = 1, AIM = 2, FIRST_BUTTON = 3, EDIT = 14, EDIT_BAR = 15;
    /** Touch buttons from FIRST_BUTTON on, and their Switch bits. */
    private static final long[] MASKS = { 2, 1, 8, 4, 256, 512, 64, 128, 32, 2048, 1024 };

    /**
     * The Robolectric application, through which preferences, files folders and app ops are read
     * and set.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private File lib;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FrameLayout root;
    /**
     * Aliases the shadow's static button array. The alias stays valid across tests because reset()
     * clears that array in place with Arrays.fill rather than replacing it. Stick rows, by
     * contrast, are replaced on reset, so tests fetch ShadowMainActivity.sticks only after it has
     * run.
     */
    private final long[] held = ShadowMainActivity.buttons;

    @Before
    public void installOnADevice() throws Exception {
        // Cleared here as well, so each test starts with no npad connected, no button held and no
        // start arguments recorded, whatever ran before.
        ShadowMainActivity.reset();
        ShadowEnvironment.addExternalDir("sdcard");   // the device's primary shared storage
        // The installer's part: the game module in the app's native library folder.
        lib = Files.createTempDirectory("lib").toFile();
        // The source path is relative to the working directory, so the tests must run from the
        // folder that holds stubs/lib.
        Files.copy(new File("stubs/lib/libotxogame.so").toPath(), new File(lib, "libotxogame.so").toPath());
        // The activity looks for libotxogame.so under nativeLibraryDir. Pointing that at the
        // temporary folder lets a test delete the file to reach the missing-module path.
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    /** Builds and resumes the activity and creates its game surface. */
    private void launch() {
        // setup() runs create, start, resume and makes the window visible, so views have real
        // sizes when layout params are checked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The content view's single child is the root FrameLayout that holds the game surface, the
        // controls and the overlays.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Child 0 is the game SurfaceView. It gets a surface whose getSurface() is null, which is
        // all most tests need.
        createSurface((SurfaceView) root.getChildAt(0), null);
        // Runs what onCreate and surfaceCreated posted to the main looper before the test starts
        // asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void createSurface(SurfaceView view, Surface surface) {
        FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        // This holder reports exactly the Surface passed in, possibly null, so a test can check
        // that this same object reaches nativeSetSurface.
        FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                return surface;
            }
        };
        // Iterates over a snapshot, so a callback that adds or removes callbacks during
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback cb : List.copyOf(fake.getCallbacks())) cb.surfaceCreated(holder);
    }

    private static void destroySurface(SurfaceView view) {
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Every registered callback hears the destruction. The tests then expect the native
            // surface to be cleared, or a playing clip to end.
            cb.surfaceDestroyed(view.getHolder());
        }
    }

    /** The user's all-files access setting. */
    private void allFilesAccess(boolean granted) {
        // Set for the app's own uid and package name. A refusal is stored as MODE_IGNORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
            app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Launches with all-files access and waits for nativeStart. */
    private void launchGame() throws InterruptedException {
        allFilesAccess(true);
        launch();
        // module is written by nativeStart, so a non-null value means the activity has tried to
        // start the game.
        waitFor(() -> ShadowMainActivity.module != null);
    }

    /** Runs the main looper, 100 ms at a time, while other threads work, until cond holds. */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        waitFor(100, cond);
    }

    /** The same, step ms at a time: 0 runs only what is due, and leaves the timers where they are. */
    private static void waitFor(long step, BooleanSupplier cond) throws InterruptedException {
        // At most 1000 rounds: with the default 100 ms step, the looper clock can move up to 100 s
        // before the final assert fails the test. The 5 ms real sleep gives background threads
        // time to progress between looper runs.
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            idle(step);
            Thread.sleep(5);
        }
        assertTrue(cond.getAsBoolean());
    }

    private static void idle(long ms) {
        // idleFor runs every task due up to now plus ms and moves the clock that far. With 0, it
        // only runs tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private File romfs() {
        // Game data is unpacked under the app's internal files folder. The marker file
        // .extracted_v5 inside it shows that an unpack finished.
        return new File(app.getFilesDir(), "romfs");
    }

    private static File documents() {
        // The public Documents folder on the external storage added in setup. The save folder and
        // the crash log go under OTXO there.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    private View child(int i) {
        return root.getChildAt(i);
    }

    private static boolean touch(View v, int action, float x, float y) {
        // A single-pointer event at time 0, with x and y local to v. The return value shows
        // whether v consumed the touch, which the hidden-pad test relies on.
        return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tapEditBar(String text) {
        ViewGroup bar = (ViewGroup) child(EDIT_BAR);
        // Clicks every bar button whose label equals text. A label not on the bar clicks nothing.
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView b = (TextView) bar.getChildAt(i);
            if (b.getText().toString().equals(text)) b.performClick();
        }
    }

    private FrameLayout.LayoutParams params(int i) {
        return (FrameLayout.LayoutParams) child(i).getLayoutParams();
    }

    private SharedPreferences prefs() {
        // The same preferences file the activity uses for the pad layout and its saved flag.
        return app.getSharedPreferences("otxo_port", Context.MODE_PRIVATE);
    }

    private static String toast() {
        // String.valueOf turns "no toast yet" into the string "null". startsWith inside waitFor
        // can then run without a NullPointerException.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static boolean logged(String text) {
        // Only lines logged under the OTXO tag are searched, for a substring.
        return ShadowLog.getLogsForTag("OTXO").stream().anyMatch(l -> l.msg.contains(text));
    }

    // --- 1, 2: launch and splash ----------------------------------------------------------------

    @Test
    public void launchStartsTheGameOnceTheSplashIsDone() throws Exception {
        allFilesAccess(true);
        launch();
        // The splash is the last child added, so it sits on top of the controls.
        View splash = root.getChildAt(root.getChildCount() - 1);
        // Step 0 waits for the unpack without moving the clock, so the 5900 ms below are counted
        // from launch.
        waitFor(0, () -> new File(romfs(), ".extracted_v5").isFile());
        idle(5900);
        // At 5900 ms the splash still holds the start back: nativeStart has not been called and
        // the splash is still attached.
        assertNull(ShadowMainActivity.module);
        assertSame(root, splash.getParent());
        waitFor(() -> ShadowMainActivity.module != null);
        // The splash is detached once the game has started.
        assertNull(splash.getParent());
        // Each argument is an absolute path. Since all-files access is granted, saves go to
        // Documents/OTXO/save.
        assertEquals(new File(lib, "libotxogame.so").getPath(), ShadowMainActivity.module);
        assertEquals(romfs().getAbsolutePath(), ShadowMainActivity.romfs);
        assertTrue(new File(romfs(), "game.cfg").isFile());
        assertTrue(new File(romfs(), "movie/intro.mp4").isFile());
        assertEquals(new File(documents(), "OTXO/save").getAbsolutePath(), ShadowMainActivity.save);
        assertTrue(ShadowMainActivity.running);
        assertSame(activity, ShadowMainActivity.activity);
    }

    @Test
    public void splashLogoOpensTheChannelOnlyWhenLiftedOnIt() {
        launch();
        View splash = root.getChildAt(root.getChildCount() - 1);
        // The splash is drawn once into an offscreen bitmap of its own size before any tap, as it
        // would be on screen first.
        splash.draw(new Canvas(Bitmap.createBitmap(
            splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = splash.getWidth() / 2f, y = 0;
        Intent opened = null;
        // Taps down the horizontal centre in 4 px steps until a tap starts an activity. The loop
        // adds 4 after the hit, so y ends one step past it, and the step back below returns to the
        // hit.
        for (; opened == null && y < splash.getHeight(); y += 4) {
            touch(splash, MotionEvent.ACTION_DOWN, x, y);
            touch(splash, MotionEvent.ACTION_UP, x, y);
            opened = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://t.me/portmaker", opened.getDataString());
        // Sliding off the logo before lifting cancels the tap.
        y -= 4;
        touch(splash, MotionEvent.ACTION_DOWN, x, y);
        // Moves to (1, 1), well away from the logo, before lifting.
        touch(splash, MotionEvent.ACTION_MOVE, 1, 1);
        touch(splash, MotionEvent.ACTION_UP, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With nothing to open the link, its address is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touch(splash, MotionEvent.ACTION_DOWN, x, y);
        touch(splash, MotionEvent.ACTION_UP, x, y);
        assertEquals("https://t.me/portmaker", toast());
    }

    // --- 3: game data ---------------------------------------------------------------------------

    @Test
    public void gameDataIsUnpackedOverAStalePayloadAndSkippedNextLaunch() throws Exception {
        // A romfs folder left by an earlier payload: the unpack must remove old.bin but keep
        // prefs.json.
        romfs().mkdirs();
        Files.writeString(new File(romfs(), "old.bin").toPath(), "old");
        Files.writeString(new File(romfs(), "prefs.json").toPath(), "{}");
        launch();
        waitFor(() -> new File(romfs(), ".extracted_v5").isFile());
        assertFalse(new File(romfs(), "old.bin").exists());
        assertTrue(new File(romfs(), "prefs.json").isFile());
        // The count matches the two payload files checked here, game.cfg and movie/intro.mp4.
        assertTrue(logged("extracting 2 files"));
        assertTrue(new File(romfs(), "movie/intro.mp4").isFile());
        // Deleting a payload file before relaunching shows that the second launch trusts the
        // marker and does not unpack again, because game.cfg stays missing.
        new File(romfs(), "game.cfg").delete();
        launchGame();
        assertTrue(logged("romfs already extracted"));
        assertFalse(new File(romfs(), "game.cfg").exists());
    }

    @Test
    public void failedUnpackShowsAToastAndNeverStarts() throws Exception {
        app.getFilesDir().mkdirs();
        // A plain file at the romfs path stops the folder from being created, so the unpack fails.
        Files.writeString(romfs().toPath(), "a file where the romfs folder goes");
        allFilesAccess(true);
        launch();
        waitFor(() -> toast().startsWith("Could not unpack game data"));
        // 8000 ms is well past the splash wait that a normal launch needs, yet nativeStart is
        // never reached.
        idle(8000);
        assertNull(ShadowMainActivity.module);
        assertFalse(new File(romfs(), ".extracted_v5").exists());
    }

    // --- 4, 5, 6: save folder, storage access, module -------------------------------------------

    @Test
    public void documentsSaveFolderTakesAppStorageAndLegacySaves() throws Exception {
        // The app-specific external save folder, which serves as the fallback when Documents
        // cannot be used.
        File local = new File(app.getExternalFilesDir(null), "save");
        local.mkdirs();
        Files.writeString(new File(local, "slot1.sav").toPath(), "app storage");
        romfs().mkdirs();
        // A save left inside romfs by an older layout.
        Files.writeString(new File(romfs(), "save.json").toPath(), "legacy");
        launchGame();
        File doc = new File(documents(), "OTXO/save");
        assertEquals(doc.getAbsolutePath(), ShadowMainActivity.save);
        assertEquals("app storage", Files.readString(new File(doc, "slot1.sav").toPath()));
        assertEquals("legacy", Files.readString(new File(doc, "save.json").toPath()));
        // The legacy save is moved rather than copied, and the write probe is removed after it
        // succeeds.
        assertFalse(new File(romfs(), "save.json").exists());
        assertFalse(new File(doc, ".write_test").exists());
    }

    @Test
    public void unwritableDocumentsFallsBackToAppStorageWithTheirSaves() throws Exception {
        File doc = new File(documents(), "OTXO/save");
        // A directory with the probe's name makes the probe write fail. The activity must then
        // fall back, copying the Documents saves with it.
        new File(doc, ".write_test").mkdirs();   // the write probe cannot be written
        Files.writeString(new File(doc, "slot2.sav").toPath(), "documents");
        launchGame();
        File local = new File(app.getExternalFilesDir(null), "save");
        assertEquals(local.getAbsolutePath(), ShadowMainActivity.save);
        assertEquals("documents", Files.readString(new File(local, "slot2.sav").toPath()));
    }

    /** Launches without all-files access and waits for the save-folder dialog. */
    private AlertDialog saveFolderDialog() throws InterruptedException {
        // Reset because this helper runs several times in one test, and each caller waits for
        // module to become non-null again.
        ShadowMainActivity.reset();
        // Remembers the latest dialog, so a dialog left by an earlier launch in the same test is
        // not taken for the new one.
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save folder", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void withoutAllFilesAccessTheDialogGrantsOrKeepsAppStorage() throws Exception {
        allFilesAccess(false);
        // Granting opens the all-files access settings page for this package and holds the start
        // back until the user returns.
        saveFolderDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.brasazo.port", settings.getDataString());
        assertNull(ShadowMainActivity.module);
        // Coming back from settings, through pause then resume, starts the game even though the
        // mode is still refused.
        controller.pause().resume();
        waitFor(() -> ShadowMainActivity.module != null);

        // Declining keeps app storage and starts the game at once.
        saveFolderDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> ShadowMainActivity.module != null);

        // No settings screen to send the user to: the game starts at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        saveFolderDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowMainActivity.module != null);
    }

    @Test
    public void missingModuleShowsAToastAndNeverStarts() throws Exception {
        new File(lib, "libotxogame.so").delete();
        allFilesAccess(true);
        launch();
        // The toast names the full path where the module was expected.
        waitFor(() -> toast().startsWith("Game module missing: " + lib + "/libotxogame.so"));
        assertNull(ShadowMainActivity.module);
    }

    // --- 7, 15, 18: cutscenes, pause, surfaces --------------------------------------------------

    private final AtomicReference<Boolean> clipResult = new AtomicReference<>();
    /**
     * Captured from the create listener, because the activity builds the MediaPlayer itself.
     */
    private MediaPlayer player;
    private SurfaceView clipView;

    /** Plays the stand-in clip from a game thread of its own, as the native side does. */
    private Thread playClip() throws InterruptedException {
        String path = new File(romfs(), "movie/intro.mp4").getAbsolutePath();
        // ShadowMediaPlayer needs media info for a data source before it can prepare it. Here that
        // is a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
            new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        clipResult.set(null);
        // playCutscene blocks its caller until the clip ends and returns whether it played, so it
        // runs on a thread of its own.
        Thread game = new Thread(() -> clipResult.set(activity.playCutscene("movie/intro.mp4")));
        game.start();
        // Step 0 keeps the clock still while waiting. The skip label is the top child, and the
        // clip's SurfaceView lies right under it.
        waitFor(0, () -> root.getChildAt(root.getChildCount() - 1) instanceof TextView
            && "TAP TO SKIP".equals(((TextView) root.getChildAt(root.getChildCount() - 1)).getText()));
        clipView = (SurfaceView) root.getChildAt(root.getChildCount() - 2);
        // The clip view gets its surface and 100 ms of looper time, and the player must be playing
        // by then.
        createSurface(clipView, null);
        idle(100);
        assertTrue(player.isPlaying());
        return game;
    }

    private void assertClipEnded(Thread game) throws InterruptedException {
        // The join is bounded at 5 s. If the thread is still blocked, the result is still null and
        // the assert below fails.
        game.join(5000);
        assertEquals(Boolean.TRUE, clipResult.get());
        // The clip view is detached from the root once playback ends.
        assertNull(clipView.getParent());
    }

    @Test
    public void cutscenePlaysToTheEndThenTapsBTwice() throws Exception {
        launchGame();
        // An unknown clip returns false on the calling thread without showing anything.
        assertFalse(activity.playCutscene("movie/none.mp4"));
        Thread game = playClip();
        // 4000 ms is still short of the 5000 ms duration. The completion is then fired directly.
        idle(4000);
        assertTrue(player.isPlaying());
        shadowOf(player).invokeCompletionListener();
        assertClipEnded(game);
        idle(750);
        // After the clip ends, bit 2 (the first touch button's mask) is pressed on npad 0 by 750
        // ms and released within 100 ms. It is pressed again by 1850 ms and released by 1950 ms.
        assertEquals(2, held[0]);
        idle(100);
        assertEquals(0, held[0]);
        idle(1000);
        assertEquals(2, held[0]);
        idle(100);
        assertEquals(0, held[0]);
    }

    @Test
    public void cutsceneEndsOnTapKeyErrorAndLostSurface() throws Exception {
        launchGame();
        Thread game = playClip();
        touch(clipView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(clipView, MotionEvent.ACTION_UP, 5, 5);
        assertClipEnded(game);
        game = playClip();
        // The key goes to the activity rather than the clip view, and a plain keyboard key is
        // enough to skip.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertClipEnded(game);
        game = playClip();
        // A player error also ends the clip, and playCutscene still returns true.
        shadowOf(player).invokeErrorListener(1, 0);
        assertClipEnded(game);
        game = playClip();
        destroySurface(clipView);
        // A short idle lets the main looper act on the lost clip surface before the join.
        idle(10);
        assertClipEnded(game);
    }

    @Test
    public void bNudgeGoesToTheGamepadOrARevivedPortWhileThePadIsHidden() throws Exception {
        launchGame();
        child(EDIT).performClick();
        // Hiding the pad disconnects npad 0.
        tapEditBar("HIDE PAD");
        // Device 7 takes npad 1 and holds bit 4 there.
        gamepadKey(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X);
        Thread game = playClip();
        shadowOf(player).invokeCompletionListener();
        assertClipEnded(game);
        idle(750);
        // The nudge adds bit 2 on npad 1 on top of the held bit 4, and npad 0 stays untouched.
        assertEquals(4 | 2, held[1]);
        assertEquals(0, held[0]);
        // 1700 ms lets both presses finish before the gamepad is unplugged.
        idle(1700);
        removeDevice(7);

        game = playClip();
        shadowOf(player).invokeCompletionListener();
        assertClipEnded(game);
        idle(750);
        // With no gamepad and the pad hidden, npad 0 is connected just for the nudge, then
        // disconnected once the presses are done.
        assertTrue(ShadowMainActivity.connected[0]);
        assertEquals(2, held[0]);
        idle(1700);
        assertFalse(ShadowMainActivity.connected[0]);
    }

    @Test
    public void pauseAndResumeReachTheGameAndTheClip() throws Exception {
        launchGame();
        Thread game = playClip();
        // Pausing the activity both reaches the native side and pauses the clip. Resuming restarts
        // both.
        controller.pause();
        assertTrue(ShadowMainActivity.paused);
        assertFalse(player.isPlaying());
        controller.resume();
        assertFalse(ShadowMainActivity.paused);
        assertTrue(player.isPlaying());
        // Destroying the activity ends a playing clip, and playCutscene still reports true.
        controller.pause().stop().destroy();
        assertClipEnded(game);
    }

    @Test
    public void gameSurfaceGoesToTheNativeSideUntilDestroyed() {
        launch();
        SurfaceView game = (SurfaceView) child(0);
        // A distinct Surface object, so identity shows the activity passes on exactly what the
        // holder reports.
        Surface surface = new Surface();
        createSurface(game, surface);
        assertSame(surface, ShadowMainActivity.surface);
        destroySurface(game);
        assertNull(ShadowMainActivity.surface);
        createSurface(game, surface);
        // Destroying the activity clears the native surface even without surfaceDestroyed.
        controller.pause().stop().destroy();
        assertNull(ShadowMainActivity.surface);
    }

    // --- 8, 9, 10: touch controls ---------------------------------------------------------------

    @Test
    public void touchButtonsPressAndReleaseOnNpadZero() {
        launch();
        // While button i is down, npad 0 holds exactly MASKS[i] and nothing else. Releasing it
        // clears npad 0 again.
        for (int i = 0; i < MASKS.length; i++) {
            View b = child(FIRST_BUTTON + i);
            touch(b, MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals(MASKS[i], held[0]);
            touch(b, MotionEvent.ACTION_UP, 1, 1);
            assertEquals(0, held[0]);
        }
    }

    @Test
    public void leftStickIsClampedWithUpPositiveAndCentresOnRelease() {
        launch();
        View stick = child(LEFT_STICK);
        // The full deflection radius is 46% of the half width. A move right by travel/2 and up by
        // travel/4 reads (0.5, 0.25), because screen y grows downward while the stick reports up
        // as positive.
        float c = stick.getWidth() / 2f, travel = c * 0.46f;
        float[] s = ShadowMainActivity.sticks[0][0];
        touch(stick, MotionEvent.ACTION_DOWN, c, c);
        touch(stick, MotionEvent.ACTION_MOVE, c + travel / 2, c - travel / 4);
        assertEquals(0.5f, s[0], 1e-4);
        assertEquals(0.25f, s[1], 1e-4);
        // Three times the radius straight down is clamped to (0, -1).
        touch(stick, MotionEvent.ACTION_MOVE, c, c + 3 * travel);
        assertEquals(0f, s[0], 1e-4);
        assertEquals(-1f, s[1], 1e-4);
        // Lifting the finger centres the stick, even from a clamped position.
        touch(stick, MotionEvent.ACTION_UP, c, c + 3 * travel);
        assertEquals(0f, s[1], 0f);
    }

    @Test
    public void aimPadOnTheRightAnchorsWhereTouchedWithADeadzone() {
        launch();
        FrameLayout.LayoutParams lp = params(AIM);
        // The aim pad spans from 46% of the root width to its right edge.
        assertEquals(Math.round(root.getWidth() * 0.46f), lp.leftMargin);
        assertEquals(root.getWidth(), lp.leftMargin + lp.width);
        View aim = child(AIM);
        float r = 52;   // dp(52) at density 1 is above 10% of the height
        float[] s = ShadowMainActivity.sticks[0][1];
        // The first touch point, not the view centre, anchors the pad.
        touch(aim, MotionEvent.ACTION_DOWN, 100, 200);
        // An x offset of 0.1 r falls in the deadzone and reads 0, while 0.5 r up still reads
        // exactly 0.5.
        touch(aim, MotionEvent.ACTION_MOVE, 100 + r * 0.1f, 200 - r * 0.5f);
        assertEquals(0f, s[0], 0f);
        assertEquals(0.5f, s[1], 1e-4);
        // Three radii to the right is clamped to 1.
        touch(aim, MotionEvent.ACTION_MOVE, 100 + 3 * r, 200);
        assertEquals(1f, s[0], 1e-4);
        // Lifting anywhere resets both axes.
        touch(aim, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(0f, s[0], 0f);
        assertEquals(0f, s[1], 0f);
    }

    // --- 11, 12, 17: layout editor, hidden pad, screen size -------------------------------------

    @Test
    public void controlsAndGameSurfaceFollowTheScreenSize() {
        launch();
        int w = root.getWidth(), h = root.getHeight();
        assertEquals(w, child(0).getLayoutParams().width);
        assertEquals(h, child(0).getLayoutParams().height);
        // Density 1: margin 20, A 72 x 79 in the bottom-right corner, the stick 180 bottom-left.
        FrameLayout.LayoutParams a = params(FIRST_BUTTON + 1);
        assertEquals(w - 20 - 72, a.leftMargin);
        assertEquals(h - 20 - 79, a.topMargin);
        assertEquals(79, a.height);
        assertEquals(h - 20 - 180, params(LEFT_STICK).topMargin);
    }

    @Test
    public void editorMovesResizesFadesSavesAndResets() throws Exception {
        launch();
        View a = child(FIRST_BUTTON + 1);
        int left = params(FIRST_BUTTON + 1).leftMargin, top = params(FIRST_BUTTON + 1).topMargin;
        child(EDIT).performClick();
        // In edit mode the button reads DONE and the edit bar is shown.
        assertEquals("DONE", ((TextView) child(EDIT)).getText().toString());
        assertEquals(View.VISIBLE, child(EDIT_BAR).getVisibility());
        tapEditBar("SIZE-");
        // Size and alpha steps need a selected control; with none selected, a toast asks for one.
        assertEquals("Tap a control first", toast());
        // Dragging from (10, 10) to (0, 15) moves the button 10 px left and 5 px down, and also
        // selects it.
        touch(a, MotionEvent.ACTION_DOWN, 10, 10);
        touch(a, MotionEvent.ACTION_MOVE, 0, 15);
        touch(a, MotionEvent.ACTION_UP, 0, 15);
        // In edit mode, touching a button never presses it.
        assertEquals(0, held[0]);
        assertEquals(left - 10, params(FIRST_BUTTON + 1).leftMargin);
        assertEquals(top + 5, params(FIRST_BUTTON + 1).topMargin);
        tapEditBar("SIZE+");
        // One SIZE+ step adds 6 px at density 1: 72 becomes 78.
        assertEquals(78, params(FIRST_BUTTON + 1).width);
        for (int i = 0; i < 30; i++) tapEditBar("SIZE+");
        // Button width is capped at 160 and floored at 36.
        assertEquals(160, params(FIRST_BUTTON + 1).width);
        for (int i = 0; i < 30; i++) tapEditBar("SIZE-");
        assertEquals(36, params(FIRST_BUTTON + 1).width);
        tapEditBar("ALPHA-");
        // After one step down and twenty up, alpha is capped at 255, which the saved preference
        // shows.
        for (int i = 0; i < 20; i++) tapEditBar("ALPHA+");
        View stick = child(LEFT_STICK);
        int stickTop = params(LEFT_STICK).topMargin;
        // Touching the stick selects it instead. Dragging it up 10 px raises its top margin by 10.
        touch(stick, MotionEvent.ACTION_DOWN, 50, 50);
        touch(stick, MotionEvent.ACTION_MOVE, 50, 40);
        assertEquals(stickTop - 10, params(LEFT_STICK).topMargin);
        for (int i = 0; i < 30; i++) tapEditBar("SIZE+");
        // The stick's size is capped at 300.
        assertEquals(300, params(LEFT_STICK).width);
        tapEditBar("SAVE");
        assertEquals(4, prefs().getInt("pad_layout_version", 0));
        assertEquals(255, prefs().getInt("pad_a_alpha", 0));
        // Positions are saved in dp, which equals px at density 1.
        assertEquals(left - 10, prefs().getFloat("pad_a_x", 0), 0f);

        // A relaunch restores the saved place and size.
        launch();
        assertEquals(left - 10, params(FIRST_BUTTON + 1).leftMargin);
        assertEquals(36, params(FIRST_BUTTON + 1).width);
        child(EDIT).performClick();
        // RESET restores the default layout and drops the saved flag.
        tapEditBar("RESET");
        assertEquals(left, params(FIRST_BUTTON + 1).leftMargin);
        assertFalse(prefs().contains("pad_layout_saved"));
    }

    @Test
    public void savedLayoutIsReadInDpOnlyUnderVersionFourAndPerKey() {
        // Saved at 10 dp: an x for "a" only, and a stick size without a place.
        prefs().edit().putBoolean("pad_layout_saved", true).putInt("pad_layout_version", 3)
            .putFloat("pad_a_x", 10).putFloat("pad_a_y", 12).putFloat("pad_a_size", 40)
            .putFloat("pad_left_stick_size", 90).commit();
        // Under version 3 the saved values are ignored, so A keeps its default place.
        launch();
        int defaultLeft = params(FIRST_BUTTON + 1).leftMargin;
        assertEquals(root.getWidth() - 20 - 72, defaultLeft);
        prefs().edit().putInt("pad_layout_version", 4).commit();
        // The new qualifiers apply to activities built afterwards.
        RuntimeEnvironment.setQualifiers("xhdpi");   // density 2
        launch();
        // At density 2, x 10 dp gives 20 px, y 12 dp gives 24 px and size 40 dp gives 80 px.
        assertEquals(20, params(FIRST_BUTTON + 1).leftMargin);
        assertEquals(24, params(FIRST_BUTTON + 1).topMargin);
        assertEquals(80, params(FIRST_BUTTON + 1).width);
        // The lone stick size of 90 is not applied: 360 is the default 180 dp at density 2.
        assertEquals(360, params(LEFT_STICK).width);
    }

    @Test
    public void hidingThePadReleasesInputAndSurvivesARelaunch() {
        launch();
        // A button and the stick are both held when the pad is hidden.
        touch(child(FIRST_BUTTON + 1), MotionEvent.ACTION_DOWN, 1, 1);
        View stick = child(LEFT_STICK);
        touch(stick, MotionEvent.ACTION_DOWN, 0, 0);
        child(EDIT).performClick();
        tapEditBar("HIDE PAD");
        // Hiding releases the held button, centres the stick and disconnects npad 0.
        assertEquals(0, held[0]);
        assertEquals(0f, ShadowMainActivity.sticks[0][0][0], 0f);
        assertFalse(ShadowMainActivity.connected[0]);
        assertEquals("PAD", ((TextView) child(EDIT)).getText().toString());
        assertEquals(View.GONE, child(FIRST_BUTTON).getVisibility());
        assertEquals(View.GONE, stick.getVisibility());
        assertEquals(View.GONE, child(EDIT_BAR).getVisibility());

        launch();
        assertEquals("PAD", ((TextView) child(EDIT)).getText().toString());
        // A hidden button does not consume the touch and presses nothing.
        assertFalse(touch(child(FIRST_BUTTON), MotionEvent.ACTION_DOWN, 1, 1));
        assertEquals(0, held[0]);
        // Tapping PAD shows the controls again and reconnects npad 0.
        child(EDIT).performClick();
        assertTrue(ShadowMainActivity.connected[0]);
        assertEquals(View.VISIBLE, child(AIM).getVisibility());
        assertEquals("EDIT", ((TextView) child(EDIT)).getText().toString());
    }

    // --- 13, 14: gamepads and back --------------------------------------------------------------

    private void gamepadKey(int device, int action, int code) {
        // Gives the key a device id and the gamepad source, so the activity maps it to that
        // device's npad.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, 0, 0, device, 0, 0,
            InputDevice.SOURCE_GAMEPAD));
    }

    private void gamepadAxes(int device, float x, float y, float z, float rz, float hatX) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_X, x);
        pc.setAxisValue(MotionEvent.AXIS_Y, y);
        pc.setAxisValue(MotionEvent.AXIS_Z, z);
        pc.setAxisValue(MotionEvent.AXIS_RZ, rz);
        pc.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        // A one-pointer move carrying all five axes, with the device id and the joystick source.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] { pp }, new MotionEvent.PointerCoords[] { pc },
            0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** Unplugs a device through the listener the activity registered. */
    private static void removeDevice(int device) {
        // Reads private platform fields: each registered entry wraps the activity's
        // InputDeviceListener in mListener, and the removal is delivered straight to it.
        List<?> delegates = ReflectionHelpers.getField(InputManagerGlobal.getInstance(),
            "mInputDeviceListeners");
        for (Object d : delegates) {
            ((InputManager.InputDeviceListener) ReflectionHelpers.getField(d, "mListener"))
                .onInputDeviceRemoved(device);
        }
    }

    @Test
    public void gamepadsGetTheirOwnNpadsWithKeysAxesAndHat() {
        launch();
        // The first gamepad takes npad 1, since npad 0 belongs to the touch pad and the keyboard.
        gamepadKey(21, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(ShadowMainActivity.connected[1]);
        assertEquals(1, held[1]);
        gamepadKey(21, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(0, held[1]);
        // x 0.5 passes through, y 0.1 and z -0.17 read 0, rz 1 reads -1 on the right stick's y,
        // and hat x -1 sets 4096.
        gamepadAxes(21, 0.5f, 0.1f, -0.17f, 1f, -1f);
        float[][] s = ShadowMainActivity.sticks[1];
        assertEquals(0.5f, s[0][0], 0f);
        assertEquals(0f, s[0][1], 0f);
        assertEquals(0f, s[1][0], 0f);
        assertEquals(-1f, s[1][1], 0f);
        assertEquals(4096, held[1]);
        // Hat x 1 swaps that bit for 16384 alone, and the zeroed axes clear the sticks.
        gamepadAxes(21, 0, 0, 0, 0, 1f);
        assertEquals(16384, held[1]);
        // A keyboard key shares npad 0 with the touch pad.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(8192, held[0]);
    }

    @Test
    public void npadsGoLowestFreeFirstAndAnEighthPadIsDropped() {
        launch();
        // Devices 11 to 17 take npads 1 to 7 in order.
        for (int device = 11; device <= 17; device++) {
            gamepadKey(device, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        }
        for (int npad = 1; npad <= 7; npad++) assertEquals(2, held[npad]);
        // An eighth gamepad finds no free npad: its key and axes change nothing, npad 0 included.
        gamepadKey(18, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        gamepadAxes(18, 1, 1, 1, 1, 1);
        for (int npad = 0; npad <= 7; npad++) assertEquals(npad == 0 ? 0 : 2, held[npad]);
        // Unplugging device 13 frees npad 3.
        removeDevice(13);
        assertFalse(ShadowMainActivity.connected[3]);
        // Device 18's next key takes the lowest free npad, 3.
        gamepadKey(18, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y);
        assertTrue(ShadowMainActivity.connected[3]);
        assertEquals(8, held[3] & 8);
    }

    @Test
    public void backIsSwallowedEveryWay() {
        launch();
        // Back is tried three ways: the key itself, onBackPressed, and the callback found through
        // the platform's private mActualDispatcher field.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        WindowOnBackInvokedDispatcher window = ReflectionHelpers.getField(
            activity.getOnBackInvokedDispatcher(), "mActualDispatcher");
        window.getTopCallback().onBackInvoked();
        assertFalse(activity.isFinishing());
    }

    // --- 16: crash log --------------------------------------------------------------------------

    @Test
    public void crashesAreAppendedToTheLogThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // A handler installed before launch, so the activity's logger has something to pass each
        // crash on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            launch();
            // Launch replaced the default handler with the activity's logger.
            Thread.UncaughtExceptionHandler logger = Thread.getDefaultUncaughtExceptionHandler();
            RuntimeException crash = new RuntimeException("first crash");
            logger.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn.get());
            // A second crash is appended to the same log, after the first.
            logger.uncaughtException(Thread.currentThread(), new IllegalStateException("second"));
            String log = Files.readString(new File(documents(), "OTXO/crash_log.txt").toPath(),
                StandardCharsets.UTF_8);
            assertTrue(log.startsWith("OTXO crash "));
            assertTrue(log.contains("first crash") && log.contains("second"));
            // Documents unusable: the log goes to app storage.
            new File(documents(), "OTXO/crash_log.txt").delete();
            new File(documents(), "OTXO").delete();
            // A file named OTXO stops the folder from being created, so the log falls back to app
            // storage.
            Files.writeString(new File(documents(), "OTXO").toPath(), "not a folder");
            logger.uncaughtException(Thread.currentThread(), crash);
            assertTrue(Files.readString(new File(app.getExternalFilesDir(null), "crash_log.txt")
                .toPath()).contains("first crash"));
        } finally {
            // Restored so that later tests do not keep this activity's logger.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
