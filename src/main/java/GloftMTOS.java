import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the one GameCanvas, which shows itself and starts the
 * frame thread; a later startApp (after pauseApp) only shows it again.
 */
public final class GloftMTOS extends MIDlet {
    /** The canvas, also the PlayerListener that GameCanvas registers on its players. */
    public static GameCanvas canvas;

    protected void startApp() {
        // Only the first startApp builds the canvas, which shows itself; later calls just make it
        // current.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    /**
     * Called by GameCanvas.run once running turns false (the quit dialog), or by the host. It
     * ends the frame loop and the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        // running is cleared before notifyDestroyed so the frame loop stops with the MIDlet.
        GameCanvas.running = false;
        notifyDestroyed();
    }
}
