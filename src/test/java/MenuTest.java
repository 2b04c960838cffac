/*
 * Plays the main menu's entries with the keys on the game running in the emulator and checks the
 * statics of GameCanvas and GameMenu and the record stores they persist to. Each test starts on
 * the main menu; the game save sits in record 1 of "RMS_GAME" and the settings in record 1 of
 * "RMS_CONFIG". These stores outlive a test, so tests that need no save delete it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The main menu's jobs, played with the keys from the main menu of the running game. */
@RunWith(Emulator.class)
public class MenuTest {

    /**
     * Six -1 entries: the levelScores that a new game's defaults produce.
     */
    private static final byte[] NOT_RATED = {-1, -1, -1, -1, -1, -1};

    @Before
    public void backToMainMenu() throws InterruptedException {
        Game.toMainMenu();
    }

    /**
     * Sets score, the first level's rating and the equipment, with armour alone in the fourth slot
     * and -1 in the other three, then writes them to record 1 of the save store.
     */
    private static void saveGame(int score, int rating, int armour) {
        GameCanvas.score = score;
        GameMenu.levelScores[0] = (byte) rating;
        GameMenu.loadEquipment(new short[] {-1, -1, -1, (short) armour});
        GameCanvas.saveRecord("RMS_GAME", 1);
    }

    @Test
    public void newGameStartsFromTheDefaultsAndAsksBeforeDroppingASave() throws Exception {
        // With no save present, New Game skips its warning and starts at once.
        GameCanvas.deleteRecord("RMS_GAME");
        Game.chooseFromMainMenu(0);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 1);
        // The defaults: 3000 points, no level rated, an empty first weapon slot.
        assertEquals(3000, GameCanvas.score);
        assertArrayEquals(NOT_RATED, GameMenu.levelScores);
        assertEquals(-1, GameMenu.weaponSlot1);

        // A save exists and an item was bought: the warning comes first, right soft cancels it.
        GameMenu.weaponUnlocks[2] = (short) 32768;
        saveGame(500, 4, 26);
        Game.toMainMenu();
        Game.chooseFromMainMenu(0);
        assertTrue(Game.dialog("confirmNewGame"));
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.dialog("confirmNewGame"));
        // Cancelling leaves the cursor on row 0 and the save in place.
        assertEquals(0, Game.menu());
        assertTrue(GameCanvas.loadSaveSlots()[0]);

        // Yes deletes the save and starts again from the defaults, unlocks included.
        Game.press(Game.SELECT);
        assertTrue(Game.dialog("confirmNewGame"));
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 1);
        assertFalse(GameCanvas.loadSaveSlots()[0]);
        assertEquals(3000, GameCanvas.score);
        assertArrayEquals(NOT_RATED, GameMenu.levelScores);
        // The unlock table goes back to its defaults, so the 32768 written into entry 2 above is
        // replaced by the default 2.
        assertArrayEquals(GameMenu.defaultWeaponUnlocks, GameMenu.weaponUnlocks);
        assertEquals(2, GameMenu.defaultWeaponUnlocks[2]);
    }

    @Test
    public void continueRestoresTheSaveOrSaysThereIsNone() throws Exception {
        // Without a save, Continue opens the warning instead of loading anything.
        GameCanvas.deleteRecord("RMS_GAME");
        Game.chooseFromMainMenu(1);
        assertTrue(Game.dialog("notSavedWarning"));
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.dialog("notSavedWarning"));

        saveGame(1234, 3, 27);
        GameCanvas.resetProgress();
        // resetProgress drops the slot 4 value to 0, so the 60 read after loading can only come
        // from the restored armour 27.
        assertEquals(0, GameMenu.getSlot4Value());
        // The cursor stayed on Continue (row 1), so SELECT now loads the save written just above.
        Game.press(Game.SELECT);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 1);
        assertEquals(1234, GameCanvas.score);
        assertEquals(3, GameMenu.levelScores[0]);
        assertEquals(27, GameMenu.weaponSlot4);
        assertEquals(60, GameMenu.getSlot4Value());
    }

    @Test
    public void settingsAreSavedOnConfirmAndLeftAloneOnBack() throws Exception {
        Game.chooseFromMainMenu(2);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 4);
        // The settings cursor opens on row 1.
        assertEquals(1, Game.cursor("settingsPager"));
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        // The keys above end with difficulty 2 and vibration on, and SELECT confirms and stores
        // them.
        Game.press(Game.SELECT);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 0);
        assertEquals(2, GameCanvas.difficulty);
        assertTrue(GameCanvas.isVibrationEnabled);

        // What a restart reads back.
        GameCanvas.difficulty = 0;
        GameCanvas.isVibrationEnabled = false;
        assertTrue(GameCanvas.loadRecord("RMS_CONFIG", 1));
        assertEquals(2, GameCanvas.difficulty);
        assertTrue(GameCanvas.isVibrationEnabled);

        Game.chooseFromMainMenu(2);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        // Right soft backs out, so the changes made with DOWN and LEFT are neither applied nor
        // saved.
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 0);
        assertEquals(2, GameCanvas.difficulty);
        RecordStore config = RecordStore.openRecordStore("RMS_CONFIG", false);
        // Byte 9 of the ten-byte config record still holds the difficulty 2 saved earlier.
        assertEquals(2, config.getRecord(1)[9]);
        config.closeRecordStore();
    }

    @Test
    public void helpAndAboutShowTheirTextAndGoBack() throws Exception {
        // Rows 3 and 4 open screens 5 and 6, and right soft returns from each to screen 0.
        Game.chooseFromMainMenu(3);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 5);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 0);

        Game.chooseFromMainMenu(4);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 6);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 0);
    }
}
