import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Drives the running game as a player would: keys, and waiting for what the screen shows. */
public class Game {

    public interface Condition {
        boolean met();
    }

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    /** The screen GameMenu shows (the top of its stack). */
    public static int menu() {
        try {
            Field field = GameMenu.class.getDeclaredField("curState");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (canvas state " + GameCanvas.state + ", menu " + menu() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the screen: the canvas state and the menu on top. */
    public static void waitForScreen(final int state, final int menu) throws InterruptedException {
        waitFor("canvas state " + state + " with menu " + menu, new Condition() {
            public boolean met() {
                return GameCanvas.state == state && menu() == menu;
            }
        });
    }

    /** A short key press: down for two frames, then up. */
    public static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        Thread.sleep(150);
        canvas().keyReleased(keyCode);
        Thread.sleep(150);
    }
}
