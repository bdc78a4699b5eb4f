/*
 * Records, in static fields, what MainActivity's native methods receive, so tests can read the
 * surface, pause flag, start arguments and each npad's buttons, sticks and connection flag.
 * nativeStart only checks that the module file is non-empty and that the romfs path is a folder.
 */
package otxo.stubs;

import android.view.Surface;

import com.brasazo.port.MainActivity;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native loader libotxo_loader, which is not rebuilt here: a Robolectric shadow
 * of MainActivity for the natives the class calls. It keeps what the game would see of them.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    public static final int NPADS = 8;
    public static final boolean[] connected = new boolean[NPADS];
    /** Held Switch button bits per npad. */
    public static final long[] buttons = new long[NPADS];
    /** [npad][stick][x, y]. */
    public static final float[][][] sticks = new float[NPADS][2][2];
    public static boolean paused;
    public static Surface surface;
    public static MainActivity activity;
    /** Set from the app's start thread. */
    public static volatile String module, romfs, save;
    public static volatile boolean running;

    /** Clears what the game saw; the tests call it before each test. */
    @Resetter
    public static void reset() {
        java.util.Arrays.fill(connected, false);
        java.util.Arrays.fill(buttons, 0L);
        for (int i = 0; i < NPADS; i++) sticks[i] = new float[2][2];
        paused = running = false;
        surface = null;
        activity = null;
        module = romfs = save = null;
    }

    @Implementation
    protected static void nativeSetActivity(MainActivity a) {
        activity = a;
    }

    @Implementation
    protected static void nativeSetSurface(Surface s) {
        surface = s;
    }

    @Implementation
    protected static void nativeSetPaused(boolean p) {
        paused = p;
    }

    @Implementation
    protected static void nativeSetButton(int pad, long button, boolean down) {
        buttons[pad] = down ? buttons[pad] | button : buttons[pad] & ~button;
    }

    @Implementation
    protected static void nativeSetStick(int pad, int stick, float x, float y) {
        sticks[pad][stick][0] = x;
        sticks[pad][stick][1] = y;
    }

    @Implementation
    protected static void nativeSetPadConnected(int npad, boolean c) {
        connected[npad] = c;
    }

    /** Loads the module and starts the game: refused unless the module and romfs are there. */
    @Implementation
    protected static boolean nativeStart(String mod, String romfsDir, String saveDir) {
        module = mod;
        romfs = romfsDir;
        save = saveDir;
        File m = new File(mod);
        running = m.isFile() && m.length() > 0 && new File(romfsDir).isDirectory();
        return running;
    }
}
