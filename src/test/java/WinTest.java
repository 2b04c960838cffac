import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Side-scrolling missions won (the first after ending it once from the pause menu), the rewards
 * that follow, and the credits after the sixth.
 */
@RunWith(Emulator.class)
public class WinTest {

    /**
     * Presses fire while that menu shows, at most 30 times, so a stuck menu fails the later checks
     * instead of hanging.
     */
    static void skipMessages(int menu) throws InterruptedException {
        for (int i = 0; i < 30 && Game.menu() == menu; i++) {
            Game.press(MissionTest.FIRE);
        }
    }

    static int stackTop() {
        return ((Integer) Game.menuField("stateStackTop")).intValue();
    }

    @Test
    public void exitsWinTheRewardsStoreTheRatingAndTheSixthEndsInTheCredits() throws Exception {
        // Cleared first so the saved flag checked below can only come from this run.
        GameCanvas.deleteRecord("RMS_GAME");
        Game.toMainMenu();
        // ended once from the pause menu, then started again from level select
        MissionTest.play(1, MissionTest.MP5);
        Game.press(Game.LEFT_SOFT);
        Game.waitForScreen(GameCanvas.STATE_PAUSE_MENU, 7);
        MissionTest.pauseMenu(1);
        Game.press(MissionTest.FIRE);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 1);
        Game.startFromLevelSelect(1, MissionTest.MP5);
        MissionTest.ready();
        Hero hero = MissionTest.hero;
        // Positions carry 8 fraction bits, as the >> 8 further down reads them back: 790 << 8 =
        // 202240.
        hero.posX = 790 << 8;
        // Up at the exit door once the view has reached it (before that, up jumps).
        Thread.sleep(3000);
        // At most five tries; each waits for the hero before pressing up and stops once the state
        // is 45.
        for (int i = 0; i < 5 && hero.currentState != 45; i++) {
            MissionTest.waitForHero("standing", 0);
            Game.press(Game.UP);
        }
        MissionTest.waitForResult(false);
        assertEquals("the result alone on the menu stack", 0, stackTop());
        Thread.sleep(500);
        Game.press(MissionTest.FIRE);
        Game.waitForScreen(GameCanvas.STATE_REWARDS, 13);
        assertEquals(0, stackTop());
        int rating = ((Integer) Game.menuField("rewardCount")).intValue();
        assertEquals(GameCanvas.computeRating(GameCanvas.computeLevelScore()), rating);
        Game.press(MissionTest.FIRE);
        Game.press(MissionTest.FIRE);
        // Two presses on, the rating is stored for mission 1, the one started above.
        assertEquals(rating, GameMenu.levelScores[1]);
        assertTrue("saved", GameCanvas.loadSaveSlots()[0]);
        skipMessages(13);
        assertEquals(1, Game.menu());

        // The sixth mission: against its raised ground, up, up to catch the ledge and up onto it,
        // then on to the exit (class 33), the credits and the main menu. The seeker's shots would
        // knock the hero back off the edge.
        Game.startFromLevelSelect(5, MissionTest.MP5);
        MissionTest.ready();
        hero = MissionTest.hero;
        hero.posX = 740 << 8;
        EnemyTest.waitForActor(8).despawn(false);
        MissionTest.climbLedge(Game.RIGHT);
        assertEquals(223 << 8, hero.posY);
        MissionTest.walkTo(hero.posX >> 8);
        MissionTest.waitForResult(false);
        Thread.sleep(500);
        skipMessages(14);
        skipMessages(13);
        assertTrue(GameMenu.levelScores[5] > 0);
        // After the sixth win the menu is 15, not 1 as after the first.
        assertEquals(15, Game.menu());
        Game.waitFor("the main menu", new Game.Condition() {
            public boolean met() {
                return Game.menu() == 0;
            }
        });
    }
}
