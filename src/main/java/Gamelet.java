import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game canvas, shows it and runs its thread once.
 */
public final class Gamelet extends MIDlet {
    public static Gamelet instance;
    private GameCanvas canvas;

    public Gamelet() {
        // Static handle to the running MIDlet. A second construction replaces it.
        instance = this;
    }

    /**
     * The canvas is made current on every start, including a resume after a pause.
     */
    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its thread are made only once.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            new Thread(this.canvas).start();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /**
     * Left empty: a pause neither stops the thread nor drops the canvas.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Asks the game thread to stop. Nothing here waits for it to end.
        GameCanvas.requestStop();
    }
}
