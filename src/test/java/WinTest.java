import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Side-scrolling missions won, the rewards that follow, and the credits after the sixth. */
@RunWith(Emulator.class)
public class WinTest {

    static void skipMessages(int menu) throws InterruptedException {
        for (int i = 0; i < 30 && Game.menu() == menu; i++) {
            Game.press(MissionTest.FIRE);
        }
    }

    @Test
    public void exitsWinTheRewardsStoreTheRatingAndTheSixthEndsInTheCredits() throws Exception {
        GameCanvas.deleteRecord("RMS_GAME");
        Game.toMainMenu();
        MissionTest.play(1, MissionTest.MP5);
        Hero hero = MissionTest.hero;
        hero.posX = 790 << 8;
        // Up at the exit door once the view has reached it (before that, up jumps).
        Thread.sleep(3000);
        for (int i = 0; i < 5 && hero.facing != 45; i++) {
            MissionTest.waitForHero("standing", 0);
            Game.press(Game.UP);
        }
        MissionTest.waitForResult(false);
        Thread.sleep(500);
        Game.press(MissionTest.FIRE);
        Game.waitForScreen(GameCanvas.STATE_SHOP, 13);
        int rating = ((Integer) Game.menuField("rewardCount")).intValue();
        assertEquals(GameCanvas.computeLevelBonus(GameCanvas.incLevelScore()), rating);
        Game.press(MissionTest.FIRE);
        Game.press(MissionTest.FIRE);
        assertEquals(rating, GameMenu.levelScores[1]);
        assertTrue("saved", GameCanvas.loadSaveSlots()[0]);
        skipMessages(13);
        assertEquals(1, Game.menu());

        // The sixth mission's exit (class 33), then the credits and the main menu.
        Game.startFromLevelSelect(5, MissionTest.MP5);
        MissionTest.ready();
        MissionTest.walkTo(900);
        MissionTest.waitForResult(false);
        Thread.sleep(500);
        skipMessages(14);
        skipMessages(13);
        assertTrue(GameMenu.levelScores[5] > 0);
        assertEquals(15, Game.menu());
        Game.waitFor("the main menu", new Game.Condition() {
            public boolean met() {
                return Game.menu() == 0;
            }
        });
    }
}
