import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game canvas and shows it. GameCanvas quits through destroyApp and
 * notifyDestroyed, and uses the instance for the Display (vibration).
 */
public class CMIDlet extends MIDlet {

    /**
     * Set in the constructor; GameCanvas and the tests reach the MIDlet and its Display through
     * it.
     */
    public static CMIDlet instance;
    private GameCanvas canvas;

    public CMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the canvas is built once and then shown again.
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
