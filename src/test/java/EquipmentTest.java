/*
 * Walks the menus as a player from a new game: paging and locking on level select, entering the
 * equipment screen and backing out, then buying, equipping, and being refused in the shop.
 * GameMenu's fields (cursors, dialogs, pendingAction, unlocks) are read to see what the screen
 * shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Level select, equipment and shop, from a new game. */
@RunWith(Emulator.class)
public class EquipmentTest {

    /**
     * Menu ids on GameMenu's stack; 0 is the main menu.
     */
    private static final int LEVEL_SELECT = 1, EQUIPMENT = 10, SHOP = 11;

    @Before
    public void backToMainMenu() throws InterruptedException {
        Game.toMainMenu();
    }

    private static void screen(int menu) throws InterruptedException {
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, menu);
    }

    @Test
    public void levelSelectOpensAMissionOnceTheOneBeforeIsWon() throws Exception {
        Game.chooseFromMainMenu(0);
        screen(LEVEL_SELECT);
        // Level 1 is still locked, so selecting it shows the locked dialog instead of opening the
        // mission.
        assertEquals(0, Game.cursor("levelPager"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.cursor("levelPager"));
        Game.press(Game.SELECT);
        assertTrue(Game.dialog("levelLockedShown"));
        Game.press(Game.RIGHT_SOFT);
        assertFalse(Game.dialog("levelLockedShown"));
        // Two steps left from level 1 reach level 5, so the pager wraps past level 0.
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(5, Game.cursor("levelPager"));

        // A score for mission 0 marks it won; two steps right then go 5, 0, 1.
        GameMenu.levelScores[0] = 2;
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        screen(EQUIPMENT);
        assertEquals(1, ((Integer) Game.menuField("currentLevelId")).intValue());
        // Each right soft press steps back one screen: equipment, level select, main menu.
        Game.press(Game.RIGHT_SOFT);
        screen(LEVEL_SELECT);
        Game.press(Game.RIGHT_SOFT);
        screen(0);
    }

    @Test
    public void theShopSellsForTheScoreAndEquipsWhatIsOwned() throws Exception {
        Game.chooseFromMainMenu(0);
        screen(LEVEL_SELECT);
        Game.press(Game.SELECT);
        screen(EQUIPMENT);
        Game.press(Game.SELECT);
        screen(SHOP);
        // Weapons buyable at the start: items 8 (1500) and 9 (1250).
        short[][] offers = (short[][]) Game.menuField("equipOffers");
        assertEquals(2, offers.length);
        assertEquals(8, offers[0][0]);
        Game.press(Game.SELECT);
        // pendingAction 2 asks to confirm the purchase; the second select buys item 8.
        assertEquals(2, ((Byte) Game.menuField("pendingAction")).intValue());
        Game.press(Game.SELECT);
        assertEquals(1500, GameCanvas.score);
        // An unlock value of 2 is read here as owned; item 9 stays at 1, not owned.
        assertEquals(2, GameMenu.decodeUnlock(GameMenu.weaponUnlocks, 8)[0]);

        // Owned now: the next confirm equips it into the weapon slot.
        Game.press(Game.SELECT);
        assertEquals(3, ((Byte) Game.menuField("pendingAction")).intValue());
        Game.press(Game.SELECT);
        screen(EQUIPMENT);
        assertEquals(8, GameMenu.weaponSlot1);

        // Too little money: the dialog says so and nothing is bought.
        GameCanvas.score = 1000;
        Game.press(Game.UP);
        Game.press(Game.SELECT);
        screen(SHOP);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        // Item 9 costs 1250, more than the 1000 left, so pendingAction 1 is the too-little-money
        // dialog.
        assertEquals(1, ((Byte) Game.menuField("pendingAction")).intValue());
        Game.press(Game.SELECT);
        assertEquals(1000, GameCanvas.score);
        assertEquals(1, GameMenu.decodeUnlock(GameMenu.weaponUnlocks, 9)[0]);
    }
}
