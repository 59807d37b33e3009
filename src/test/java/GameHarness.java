import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's device in the test's own JVM, as its Headless start does, and drives
 * the game's canvas frame by frame on an off-screen image, with key codes as the phone sends them.
 */
public abstract class GameHarness {
    protected static final int NONE = 268435455;
    /**
     * Static, so the device is set up once per JVM and shared by every test class that extends
     * this one.
     */
    private static boolean ready;
    protected GameCanvas canvas;
    protected Image screen;

    private static synchronized void setUpDevice() {
        if (ready) {
            return;
        }
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A one-slot holder: the display is built from the context and the context must return it,
        // so the display is filled in afterwards.
        final DeviceDisplay[] device = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return device[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Class.getResourceAsStream resolves the name, and a name starting with / is looked up
            // from the class path root.
            public java.io.InputStream getResourceAsStream(String name) {
                return GameHarness.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Until this line runs, getDeviceDisplay returns null.
        device[0] = new J2SEDeviceDisplay(context);
        // With --rms memory, record stores stay in memory, so nothing is written to disk and a
        // record lasts only as long as the JVM.
        new Common(context).initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set last, so if initParams throws, the next test runs the whole setup again.
        ready = true;
    }

    /** A new game from its first loading frame to the title, with no saved record. */
    @Before
    public void startGame() {
        setUpDevice();
        try {
            // The memory store lasts as long as the JVM, so a record left by an earlier test would
            // carry over. The exception thrown when no record exists is ignored.
            RecordStore.deleteRecordStore("tdymj3d_v4");
        } catch (Exception none) {
        }
        restart();
    }

    /** Starts the game again as the phone would, keeping the record store. */
    protected void restart() {
        // A new JVM starts with these at 0; the loading steps count on it.
        CardGameScreen.frames = 0;
        CardGameScreen.currentState = 0;
        this.canvas = new GameCanvas();
        this.screen = Image.createImage(240, 320);
        // Fails the test unless state 71, the title, comes within 60 frames.
        runUntil(71, 60);
    }

    protected void frame() {
        // One paint is one frame, and these calls are the only way the tests move the game
        // forward.
        this.canvas.paint(this.screen.getGraphics());
    }

    protected void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** One press: down for a frame, released on the next. */
    protected void press(int key) {
        this.canvas.keyPressed(key);
        // The key stays down across one paint before it is released.
        frame();
        this.canvas.keyReleased(key);
        frame();
    }

    protected void runUntil(int state, int limit) {
        for (int i = 0; i < limit; i++) {
            // The state is checked before each frame, so a state already reached returns at once;
            // after limit frames without it, the test fails.
            if (CardGameScreen.currentState == state) {
                return;
            }
            frame();
        }
        fail("state " + state + " not reached; at " + CardGameScreen.currentState);
    }

    /** Plays until state is reached with seat 1 on turn, passing on every claim prompt. */
    protected void untilMyTurn(boolean drawn) {
        for (int i = 0; i < 3000; i++) {
            // drawn chooses whether seat 1 must already hold a drawn tile (drawnTile > 0) or must
            // not.
            if (CardGameScreen.currentState == 32 && BitOps.currentSeat == 1 && (BitOps.drawnTile > 0) == drawn) {
                return;
            }
            if (CardGameScreen.currentState == 34) {
                press(-6);
            } else {
                frame();
            }
        }
        fail("the player's turn never came; at state " + CardGameScreen.currentState);
    }

    /** Sets a seat's rows to the tiles given as two hex digits a code. */
    protected void give(int seat, String codes) throws Exception {
        long[] rows = scene().hands[seat].rows;
        rows[0] = rows[1] = rows[2] = rows[3] = 0L;
        for (int i = 0; i < codes.length(); i += 2) {
            int code = Integer.parseInt(codes.substring(i, i + 2), 16);
            // The high hex digit picks the row and the low digit is the value, so "31" adds one
            // tile of value 1 to rows[3].
            rows[code >> 4] = BitOps.addTile(rows[code >> 4], code);
        }
        if (seat == 1) {
            // Only the player's seat also goes through BitOps.refreshHand.
            BitOps.refreshHand(rows);
        }
    }

    /** Puts a copy of code at index to of the wall by a swap, so the wall keeps every tile. */
    protected static void moveWallTile(int code, int to) throws Exception {
        byte[] wall = (byte[]) field(BitOps.class, "wall", null);
        int k = 0;
        // Takes the first match from index 0. A code that is not in the wall runs k past the end
        // and throws ArrayIndexOutOfBoundsException.
        while (wall[k] != code) {
            k++;
        }
        wall[k] = wall[to];
        wall[to] = (byte) code;
    }

    protected BattleScene scene() throws Exception {
        return (BattleScene) field(CardGameScreen.class, "scene", game());
    }

    protected CardGameScreen game() throws Exception {
        return (CardGameScreen) field(GameCanvas.class, "stage", this.canvas);
    }

    protected static Object field(Class type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // owner is null for a static field.
        return f.get(owner);
    }
}
