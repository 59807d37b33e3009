/*
 * Runs the game's frame loop, key state, audio playback, random numbers and saved settings, all
 * through static state that other classes read and call. A thread repaints about every 70 ms, and
 * each paint either shows the paused screen, steps a splash-screen state machine, or updates and
 * renders the CardGameScreen once state goes negative. Key callbacks only record codes, which
 * paint consumes and resets to 268435455 after each frame. Music is kept in one static slot so
 * pausing can stop a looping track and replay it later. The save buffer is 23 bytes held in a
 * record store, and loadRecord must run before any save field is read or written.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Key code seen in the previous game frame, copied from currentKey before it is reset.
     */
    public static int lastKey;
    public static int pressedKey;
    public static int releasedKey;
    /**
     * Counts game frames since the last key press; keyPressed sets it back to 0.
     */
    public static int idleFrames;
    private static int currentKey;
    private CardGameScreen stage;
    private static boolean stopped;
    private static boolean paused;
    /**
     * Splash steps run 0, 10, 1, 20, 2, then -100; any negative value means the game is running.
     */
    private int state = 0;
    public static Graphics graphics;
    private Image splashImage;
    private Image spriteImage;
    private static SoundPlayer music;
    private static boolean musicActive;
    private static boolean musicPending;
    public static int volume = 80;
    private static Random random;
    private static byte[] saveData;

    public GameCanvas() {
        this.stage = new CardGameScreen(this);
        lastKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        currentKey = 268435455;
        idleFrames = 0;
        stopped = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void requestStop() {
        stopped = true;
    }

    /**
     * Busy-waits with yields until 70 ms after the frame start, so each frame takes at least that
     * long even when repaint returns at once.
     */
    public final synchronized void run() {
        long t;
        try {
            while (!stopped) {
                t = System.currentTimeMillis() + 70;
                repaint();
                while (t > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception unused) {
        }
        // Reached both after requestStop and after any exception in the loop, so either one ends
        // the MIDlet.
        Gamelet.instance.notifyDestroyed();
    }

    public final void showNotify() {
    }

    /**
     * Marks music as pending so the next game frame replays it.
     */
    public final void hideNotify() {
        paused = true;
        musicPending = true;
        if (musicActive) {
            // keep the current track so it can be restarted after resuming
            SoundPlayer track = music;
            // stopMusic clears both the track and musicActive, so they are restored afterwards for
            // resumeMusic to find.
            stopMusic();
            music = track;
            musicActive = true;
        }
    }

    public final void keyPressed(int code) {
        currentKey = code;
        pressedKey = code;
        idleFrames = 0;
    }

    public final void keyReleased(int code) {
        releasedKey = code;
    }

    /**
     * The clip is reset to the full 240x320 screen each frame because drawClipped narrows it.
     */
    public final void paint(Graphics g) {
        graphics = g;
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(smallFont);
        // While paused, input is discarded each frame and only key code -6 clears the pause.
        if (paused) {
            CardGameScreen.drawPaused();
            if (currentKey == -6) {
                paused = false;
            }
            currentKey = 268435455;
            releasedKey = 268435455;
            pressedKey = 268435455;
            return;
        }
        if (this.state < 0) {
            this.stage.update();
            // Replays a looping track interrupted by hideNotify; it does nothing unless
            // musicPending is still set.
            resumeMusic();
            lastKey = currentKey;
            currentKey = 268435455;
            this.stage.render(graphics);
            idleFrames++;
            // pressedKey stays set while a key is held and is only cleared once a release has been
            // seen.
            if (releasedKey != 268435455) {
                releasedKey = 268435455;
                pressedKey = 268435455;
            }
            return;
        }
        // Splash errors are swallowed, so a failed step is simply tried again on the next paint.
        try {
            updateState();
        } catch (Exception unused) {
        }
        currentKey = 268435455;
    }

    private void updateState() throws Exception {
        // Both images are loaded once on the first splash frame and dropped again when the game
        // starts.
        if (this.splashImage == null) {
            Archive lb = new Archive('l', 0, 0);
            this.splashImage = lb.readImage();
            this.spriteImage = lb.readImage();
            lb.close();
        }
        fillScreen(16777215);
        switch (this.state) {
            case 0:
                graphics.drawImage(this.splashImage, 120, 160, 3);
                this.state = 10;
                return;
            case 1:
                // Shows the splash for about 11 frames: timer starts at 10 and the switch happens
                // once it drops below 0.
                CardGameScreen.timer--;
                if (CardGameScreen.timer < 0) {
                    this.state = 20;
                    drawClipped(this.spriteImage, 32, 177, 0, 0, 97, 71);
                    drawClipped(this.spriteImage, 142, 72, 97, 0, 66, 71);
                    return;
                }
                graphics.drawImage(this.splashImage, 120, 160, 3);
                return;
            case 2:
                drawClipped(this.spriteImage, 32, 177, 0, 0, 97, 71);
                drawClipped(this.spriteImage, 142, 72, 97, 0, 66, 71);
                // Keeps drawing the second screen until CardGameScreen.frames reaches 10, then
                // frees the images before the game mode starts.
                CardGameScreen.frames++;
                if (CardGameScreen.frames == 10) {
                    this.splashImage = null;
                    this.spriteImage = null;
                    System.gc();
                    CardGameScreen.startMode(71);
                    this.state = -100;
                    return;
                }
                return;
            case 10:
                graphics.drawImage(this.splashImage, 120, 160, 3);
                CardGameScreen.timer = 10;
                this.stage.init();
                this.state = 1;
                return;
            case 20:
                drawClipped(this.spriteImage, 32, 177, 0, 0, 97, 71);
                drawClipped(this.spriteImage, 142, 72, 97, 0, 66, 71);
                this.stage.begin();
                this.state = 2;
                return;
            default:
                return;
        }
    }

    public static void fillScreen(int c) {
        graphics.setColor(c);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Shows only the w by h region at (srcX, srcY) of the image at screen position (x, y) by
     * shifting the image and clipping to the target rectangle.
     */
    private static void drawClipped(Image i, int x, int y, int srcX, int srcY, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(i, x - srcX, y - srcY, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawSprite(Image i, int x, int y, int n) {
        graphics.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), n, x, y, 20);
    }

    public static void drawMirrored(Image i, int x, int y, int n) {
        graphics.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), Sprite.TRANS_MIRROR, x, y, n);
    }

    public static void drawFlipped(Image i, int x, int y, int n) {
        graphics.drawRegion(i, 0, 0, i.getWidth(), i.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, n);
    }

    /**
     * On success the track becomes resumable: musicActive is set and musicPending cleared, so
     * resumeMusic will not restart it again.
     */
    public static void playLooping(SoundPlayer p) {
        if (volume == 0) {
            return;
        }
        stopMusic();
        try {
            if (p == null) {
                return;
            }
            if (p.prepare() && p.playLoop()) {
                music = p;
                musicActive = true;
                musicPending = false;
            }
        } catch (Exception ignored) {
        }
    }

    private static void resumeMusic() {
        if (volume != 0 && music != null && musicActive && musicPending) {
            playLooping(music);
        }
    }

    /**
     * musicActive stays false here, so a one-shot sound is never replayed after a pause.
     */
    public static void playOnce(SoundPlayer p) {
        if (volume == 0) {
            return;
        }
        stopMusic();
        try {
            if (p == null) {
                return;
            }
            if (p.prepare() && p.playOnce()) {
                music = p;
            }
        } catch (Exception ignored) {
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.stop();
            } catch (Exception unused) {
            }
            music = null;
        }
        musicActive = false;
    }

    /**
     * The result is in min..max inclusive; for example randomRange(2, 5) takes a value modulo 4,
     * giving 0..3, then adds 2.
     */
    public static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
    }

    public static int nextPositive() {
        return Math.abs(random.nextInt());
    }

    /**
     * The mask bounds the result; a mask of 7 gives 0..7.
     */
    public static int randomMasked(int mask) {
        return Math.abs(random.nextInt()) & mask;
    }

    /**
     * With wraps the value goes back to 0 at limit, otherwise it stays at limit - 1; for example
     * (4, 5, true) gives 0 and (4, 5, false) gives 4.
     */
    public static int wrapIncrement(int x, int limit, boolean wraps) {
        int x2 = x + 1;
        if (x2 >= limit) {
            return wraps ? 0 : limit - 1;
        }
        return x2;
    }

    /**
     * For example (0, 5, true) gives 4 and (0, 5, false) gives 0.
     */
    public static int wrapDecrement(int x, int limit, boolean wraps) {
        int x2 = x - 1;
        if (x2 < 0) {
            return wraps ? limit - 1 : 0;
        }
        return x2;
    }

    /**
     * Overwrites record 1, which loadRecord adds on first run; any failure is silently ignored.
     */
    public static void saveRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("tdymj3d_v4", true);
            if (rs == null) {
                return;
            }
            rs.setRecord(1, saveData, 0, saveData.length);
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public static void loadRecord() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("tdymj3d_v4", true);
            if (rs == null) {
                return;
            }
            // An empty store gets a fresh 23-byte zeroed record, so later reads of a new save
            // return zeros.
            if (rs.getNumRecords() == 0) {
                saveData = null;
                saveData = new byte[23];
                rs.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = null;
                saveData = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the offset bits of q are used here; the width in the low 4 bits is ignored.
     */
    public static byte readSaveByte(int q) {
        int idx = q >> 4;
        if (idx < 23) {
            return saveData[idx];
        }
        return 0;
    }

    // q packs the byte offset in its upper bits and the field width in bytes in its low 4 bits
    public static int readSaveBits(int q, int n) {
        // For example q = 0x52 with n = 1 gives width 2 and offset 5, so bytes 7 and 8 are read as
        // a little-endian value.
        int width = q & 0xF;
        int idx = q >> 4;
        // Only the start of the field is bounds-checked; the loop below stops at byte 23, so a
        // field running past the end is cut short.
        if (idx + (n * width) >= 23) {
            return 0;
        }
        int result = 0;
        int k = idx + (n * width);
        int j = 0;
        while (k < 23 && j < width) {
            result |= (saveData[k] & 255) << (j << 3);
            j++;
            k++;
        }
        return result;
    }

    public static void writeSaveByte(byte b, int q) {
        int idx = q >> 4;
        if (idx < 23) {
            saveData[idx] = b;
        }
    }

    /**
     * Writes the low width bytes of v in little-endian order at the same position readSaveBits
     * uses; higher bytes of v are dropped.
     */
    public static void writeSaveBits(int v, int q, int n) {
        int width = q & 0xF;
        int idx = q >> 4;
        if (idx + (n * width) >= 23) {
            return;
        }
        int k = idx + (n * width);
        int j = 0;
        while (k < 23 && j < width) {
            saveData[k] = (byte) (v & 255);
            v >>= 8;
            j++;
            k++;
        }
    }
}
