/*
 * Checks that the game reaches the main menu after starting up and that the config record it has
 * written is ten bytes long.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StartTest {

    @Test
    public void startsThroughTheLogoToTheMainMenu() throws Exception {
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 0);
        RecordStore config = RecordStore.openRecordStore("RMS_CONFIG", false);
        assertEquals(10, config.getRecord(1).length);
        config.closeRecordStore();
    }
}
