import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Drives the running game as a player would: keys, and waiting for what the screen shows. */
public class Game {

    public interface Condition {
        boolean met();
    }

    /**
     * The codes that Input.getKeyMask maps to the arrows, select and the soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7;

    public static GameCanvas canvas() {
        // The canvas is whatever the MIDlet's Display currently shows.
        return (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    /** The screen GameMenu shows (the top of its stack). */
    public static int menu() {
        return ((Integer) menuField("curState")).intValue();
    }

    /** A field of GameMenu's that the player sees on the screen (a dialog, a cursor, a list). */
    public static Object menuField(String name) {
        try {
            Field field = GameMenu.class.getDeclaredField(name);
            field.setAccessible(true);
            // get(null) reads a static field, so only static fields of GameMenu work here.
            return field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean dialog(String name) {
        return ((Boolean) menuField(name)).booleanValue();
    }

    /** The cursor of one of GameMenu's lists. */
    public static int cursor(String pager) {
        // A pager's first byte is its cursor.
        return ((byte[]) menuField(pager))[0];
    }

    /** Back to the main menu from wherever the menus are. */
    public static void toMainMenu() throws InterruptedException {
        waitFor("the menus", new Condition() {
            public boolean met() {
                return GameCanvas.state == GameCanvas.STATE_MAIN_MENU;
            }
        });
        if (menu() != 0) {
            // Puts the main menu on top from any menu screen.
            GameMenu.pushState(0);
        }
        waitForScreen(GameCanvas.STATE_MAIN_MENU, 0);
    }

    /**
     * From the main menu: a new game with the missions before the given one won and the given
     * equipment, then that mission started from the equipment screen; returns once it is played.
     */
    public static void startMission(int level, short[] equipment) throws InterruptedException {
        chooseFromMainMenu(0);
        waitForScreen(GameCanvas.STATE_MAIN_MENU, 1);
        startFromLevelSelect(level, equipment);
    }

    /** From level select (which follows a mission's rewards in the canvas state that hosted them). */
    public static void startFromLevelSelect(int level, short[] equipment) throws InterruptedException {
        for (int i = 0; i < level; i++) {
            // Marks each earlier mission won; the entries from level on are left as they are.
            GameMenu.levelScores[i] = 1;
        }
        GameMenu.loadEquipment(equipment);
        while (cursor("levelPager") != level) {
            press(RIGHT);
        }
        press(SELECT);
        waitFor("the equipment screen", new Condition() {
            public boolean met() {
                return menu() == 10;
            }
        });
        // Row 4 of the equipment screen starts the mission.
        while (cursor("menuPager") != 4) {
            press(UP);
        }
        press(SELECT);
        waitFor("the mission", new Condition() {
            public boolean met() {
                return GameCanvas.state == GameCanvas.STATE_GAME;
            }
        });
    }

    /**
     * Out of a mission left running (pause, end mission, yes) or a failed one (right soft), then
     * to the main menu.
     */
    public static void leaveMission() throws InterruptedException {
        if (GameCanvas.state == GameCanvas.STATE_GAME) {
            press(LEFT_SOFT);
            // Row 1 of the pause menu ends the mission; the two selects choose it and then answer
            // yes.
            while (cursor("pauseMenuPager") != 1) {
                press(DOWN);
            }
            press(SELECT);
            press(SELECT);
        } else if (GameCanvas.state == GameCanvas.STATE_RESULT) {
            press(RIGHT_SOFT);
        }
        toMainMenu();
    }

    /** From the main menu, the item at the given row chosen. */
    public static void chooseFromMainMenu(int row) throws InterruptedException {
        waitForScreen(GameCanvas.STATE_MAIN_MENU, 0);
        // After six downs without reaching the row, the test fails rather than looping on.
        for (int i = 0; cursor("optionPager") != row; i++) {
            if (i == 6) {
                fail("the main menu's cursor does not move");
            }
            press(DOWN);
        }
        press(SELECT);
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        // Allows 30 seconds per wait, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                // The message names the canvas state and menu reached, to show where the game
                // stopped.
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

    /** A key held down for the given time, then let go. */
    public static void hold(int keyCode, int millis) throws InterruptedException {
        canvas().keyPressed(keyCode);
        Thread.sleep(millis);
        canvas().keyReleased(keyCode);
        // The pause keeps the next key from landing in the same frame as this release.
        Thread.sleep(150);
    }

    /** A short key press: down for two frames, then up. */
    public static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        Thread.sleep(150);
        // Released and then idle, so two presses in a row fall in different frames; Input would
        // latch presses that land in one frame as a single press.
        canvas().keyReleased(keyCode);
        Thread.sleep(150);
    }
}
