/*
 * Chooses exit from the main menu: the right soft key cancels the confirmation and the game keeps
 * running; selecting again and confirming with the left soft key ends the MIDlet, seen by its
 * context vanishing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(Emulator.class)
public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Game.chooseFromMainMenu(5);
        assertTrue(Game.dialog("exitConfirm"));
        Game.press(Game.RIGHT_SOFT);
        assertEquals(false, Game.dialog("exitConfirm"));
        assertTrue(GameCanvas.running);

        Game.press(Game.SELECT);
        // Not released: the MIDlet is gone before a release could arrive.
        Game.canvas().keyPressed(Game.LEFT_SOFT);
        Game.waitFor("the MIDlet to end", new Game.Condition() {
            public boolean met() {
                return MIDletBridge.getMIDletContext(CMIDlet.instance) == null;
            }
        });
    }
}
