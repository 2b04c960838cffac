/*
 * Plays side-scrolling missions on the emulated game by pressing keys, then checks hero state,
 * stats, score and the result screen. play starts a mission and waits out its opening curtain; the
 * waitFor helpers poll conditions on the static hero until they hold. Positions are fixed point
 * with 8 fraction bits, so x << 8 is x pixels and y grows downward. hero must be read again after
 * any restart, because the retry makes a new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A side-scrolling mission (mode 1) played with the keys, and the screens after it. */
@RunWith(Emulator.class)
public class MissionTest {

    /**
     * Four equipment slots, where -1 is an empty slot.
     */
    static final short[] MP5 = {8, -1, 22, -1};
    /**
     * Key codes passed straight to the canvas's keyPressed and keyReleased.
     */
    static final int FIRE = 53, RELOAD = 49;

    /**
     * Set by ready; it refers to the hero of the mission most recently started.
     */
    static Hero hero;

    @Before
    public void backToMainMenu() throws InterruptedException {
        // Runs before every test, since each test starts its own mission with play.
        Game.leaveMission();
    }

    /** The mission started from the equipment screen, once its opening curtain (which drops keys) is over. */
    static void play(int level, short[] equipment) throws InterruptedException {
        Game.startMission(level, equipment);
        ready();
    }

    static void ready() throws InterruptedException {
        Game.waitFor("the curtain to open", new Game.Condition() {
            public boolean met() {
                // Keys pressed before the curtain is over are dropped, so nothing is sent until
                // stateTick passes 12.
                return GameCanvas.stateTick > 12;
            }
        });
        hero = GameCanvas.playerHero;
    }

    /** The row of the pause menu chosen. */
    static void pauseMenu(int row) throws InterruptedException {
        // Presses DOWN until the pause menu cursor sits on the row, then FIRE chooses it; the row
        // has to be one the cursor can reach, or the loop never ends.
        while (Game.cursor("pauseMenuPager") != row) {
            Game.press(Game.DOWN);
        }
        Game.press(FIRE);
    }

    static void waitForHero(String what, final int state) throws InterruptedException {
        Game.waitFor(what, new Game.Condition() {
            public boolean met() {
                return hero.currentState == state;
            }
        });
    }

    /** The key held down until the hero is in the given state, then let go. */
    static void holdUntilHero(int key, String what, int state) throws InterruptedException {
        // keyPressed and keyReleased are called directly so the key stays down for the whole wait,
        // which Game.press would not do.
        Game.canvas().keyPressed(key);
        waitForHero(what, state);
        Game.canvas().keyReleased(key);
    }

    /** Walked into a wall with the key, then up, up to catch its ledge and up onto the top. */
    static void climbLedge(int key) throws InterruptedException {
        // States 34, 13 and 0 are the wall, the hanging and standing, as the wait labels name
        // them.
        holdUntilHero(key, "against the wall", 34);
        Game.press(Game.UP);
        Game.press(Game.UP);
        waitForHero("hanging from the ledge", 13);
        Game.press(Game.UP);
        waitForHero("on top", 0);
    }

    /** Waits until the jumping hero is 20 pixels above where the jump began. */
    static void waitForJumpTop() throws InterruptedException {
        Game.waitFor("the jump's top", new Game.Condition() {
            public boolean met() {
                // Up means a smaller posY: with fallStartY at 200 << 8 = 51200, this holds once
                // posY falls below 51200 - 5120 = 46080.
                return hero.posY < hero.fallStartY - (20 << 8);
            }
        });
    }

    static void waitForAction(String what, final int action) throws InterruptedException {
        Game.waitFor(what, new Game.Condition() {
            public boolean met() {
                return hero.actionId == action;
            }
        });
    }

    static void waitForResult(final boolean lost) throws InterruptedException {
        Game.waitForScreen(GameCanvas.STATE_RESULT, 14);
        // missionLost tells a lost result from a won one on the same screen 14.
        assertEquals(lost, Game.dialog("missionLost"));
    }

    /** Walks right into the mission's end; the soldiers' shots may land on the way. */
    static void walkTo(int x) throws InterruptedException {
        // Callers pass the hero's own x, so this mostly holds RIGHT until the game leaves
        // STATE_GAME.
        hero.posX = x << 8;
        Game.canvas().keyPressed(Game.RIGHT);
        Game.waitFor("the end of the mission", new Game.Condition() {
            public boolean met() {
                return GameCanvas.state != GameCanvas.STATE_GAME;
            }
        });
        Game.canvas().keyReleased(Game.RIGHT);
    }

    @Test
    public void theHeroWalksJumpsCrouchesAndShootsTheSoldierDead() throws Exception {
        play(0, MP5);
        // A mission starts with full health, 300.
        assertEquals(300, hero.statValues[0]);
        int x = hero.posX, ground = hero.posY;
        Game.hold(Game.RIGHT, 700);
        // 700 ms of RIGHT moves the hero more than 20 pixels.
        assertTrue("walked", hero.posX > x + (20 << 8));
        waitForHero("standing", 0);

        Game.press(Game.UP);
        // UP enters the jump, state 5, right away, and the landing brings the hero back to the
        // same ground height.
        assertEquals(5, hero.currentState);
        waitForJumpTop();
        waitForHero("landing", 0);
        assertEquals(ground, hero.posY);

        Game.press(Game.DOWN);
        // DOWN crouches (state 4) and UP stands the hero back up.
        assertEquals(4, hero.currentState);
        Game.press(Game.UP);
        waitForHero("standing", 0);

        Game.canvas().keyPressed(Game.RIGHT);
        Game.waitFor("the soldier in range", new Game.Condition() {
            public boolean met() {
                // Walking stops once the soldier is in range past x = 180, or when a hit puts the
                // hero into state 10, the hit reaction.
                return hero.posX > 180 << 8 || hero.currentState == 10;
            }
        });
        Game.canvas().keyReleased(Game.RIGHT);
        // At most 30 bursts of 300 ms each, stopping as soon as the kill count reaches 1.
        for (int i = 0; i < 30 && GameCanvas.stats[1] == 0; i++) {
            Game.hold(FIRE, 300);
        }
        assertEquals("kills", 1, GameCanvas.stats[1]);
        assertEquals(3100, GameCanvas.score);
        // The magazine has dropped below its full 30.
        assertTrue(hero.statValues[11] < 30);
    }

    @Test
    public void afterTheShootingGalleryTheSoldierStillFires() throws Exception {
        // a target's shot at the crosshair in mission 5 alerts the soldiers for a few frames, not
        // for good
        play(4, new short[] {-1, 0, 22, -1});
        // Saved in a final local so the anonymous Condition can compare against it.
        final int health = GameCanvas.player.statValues[0];
        Game.waitFor("a target's shot", new Game.Condition() {
            public boolean met() {
                return GameCanvas.player.statValues[0] < health;
            }
        });
        Game.leaveMission();
        // Back in the first mission, the soldier's fire still lowers the hero's health.
        play(0, MP5);
        Game.canvas().keyPressed(Game.RIGHT);
        Game.waitFor("the soldier's shots", new Game.Condition() {
            public boolean met() {
                return hero.statValues[0] < 300;
            }
        });
        Game.canvas().keyReleased(Game.RIGHT);
    }

    @Test
    public void dyingLosesRetryRestartsAndRightSoftLeaves() throws Exception {
        play(0, MP5);
        // One health point left, so the first hit from a soldier is fatal.
        hero.statValues[0] = 1;
        walkTo(hero.posX >> 8);
        // State 11 is dying.
        assertEquals(11, hero.currentState);
        waitForResult(true);
        Thread.sleep(500);
        // FIRE on the lost result starts the same mission again.
        Game.press(FIRE);
        Game.waitFor("the mission again", new Game.Condition() {
            public boolean met() {
                return GameCanvas.state == GameCanvas.STATE_GAME;
            }
        });
        // The retry made a new hero, so the old reference no longer tracks it.
        hero = GameCanvas.playerHero;
        // The retried hero is back at x = 48 with full health.
        assertEquals(48 << 8, hero.posX);
        assertEquals(300, hero.statValues[0]);

        hero.statValues[0] = 1;
        Thread.sleep(1000);
        walkTo(hero.posX >> 8);
        waitForResult(true);
        Thread.sleep(500);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 1);
        // After leaving, the main menu stack holds nothing but the level select screen.
        assertEquals("level select alone on the menu stack", 0, WinTest.stackTop());
    }

    @Test
    public void leftSoftPausesRightSoftShowsTheBriefing() throws Exception {
        play(0, MP5);
        // Right soft switches to the briefing and, pressed again, back to the game.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(GameCanvas.STATE_BRIEFING, GameCanvas.state);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(GameCanvas.STATE_GAME, GameCanvas.state);

        Game.press(Game.LEFT_SOFT);
        // Left soft opens the pause menu on screen 7; row 0 resumes, rows 2 and 3 open screens 4
        // and 5, and row 1 asks before leaving.
        Game.waitForScreen(GameCanvas.STATE_PAUSE_MENU, 7);
        pauseMenu(0);
        Game.waitForScreen(GameCanvas.STATE_GAME, -1);
        Game.press(Game.LEFT_SOFT);
        pauseMenu(2);
        Game.waitForScreen(GameCanvas.STATE_PAUSE_MENU, 4);
        Game.press(Game.RIGHT_SOFT);
        pauseMenu(3);
        Game.waitForScreen(GameCanvas.STATE_PAUSE_MENU, 5);
        Game.press(Game.RIGHT_SOFT);
        pauseMenu(1);
        assertTrue(Game.dialog("exitDialogOpen"));
        Game.press(FIRE);
        Game.waitForScreen(GameCanvas.STATE_MAIN_MENU, 1);
    }

    @Test
    public void aHitCostsItsDamageExceptWhileRollingAndTheLastOneKills() throws Exception {
        play(0, MP5);
        Game.press(Game.DOWN);
        // DOWN followed by holding 55 starts the roll, which is action actionLists[4][1] once it
        // has ticked.
        Game.canvas().keyPressed(55);
        Game.waitFor("the roll", new Game.Condition() {
            public boolean met() {
                return hero.actionId == ActionTable.actionLists[4][1] && hero.ticks > 0;
            }
        });
        // During the roll receiveHit returns false and health stays at 300.
        assertFalse(hero.receiveHit(hero, 40));
        assertEquals(300, hero.statValues[0]);
        Game.canvas().keyReleased(55);
        waitForAction("the roll's end", ActionTable.actionLists[4][0]);
        Game.press(Game.UP);
        waitForHero("standing", 0);

        // Standing, the same hit lands: 300 - 40 = 260.
        assertTrue(hero.receiveHit(hero, 40));
        assertEquals(260, hero.statValues[0]);
        waitForHero("the hit's reaction", 10);
        // 260 damage takes the remaining 260 to 0, and the hero dies.
        hero.receiveHit(hero, 260);
        waitForHero("dying", 11);
        waitForResult(true);
    }

    @Test
    public void aHeroKilledInAJumpFallsToTheGroundAndTheMissionIsLost() throws Exception {
        play(0, MP5);
        int ground = hero.posY;
        Game.press(Game.UP);
        waitForJumpTop();
        assertTrue(hero.receiveHit(hero, 300));
        waitForHero("dying", 11);
        waitForResult(true);
        assertEquals(ground, hero.posY);
    }

    @Test
    public void shotsEmptyTheMagazineAndReloadingRefillsItFromTheReserve() throws Exception {
        play(0, MP5);
        // statValues[11] is the magazine (30) and statValues[10] the reserve (90).
        assertEquals(30, hero.statValues[11]);
        assertEquals(90, hero.statValues[10]);
        Game.press(FIRE);
        Thread.sleep(500);
        // A single 500 ms burst; however many rounds it fired are counted here.
        int fired = 30 - hero.statValues[11];
        assertTrue(fired > 0);
        Game.press(RELOAD);
        Game.waitFor("the reload", new Game.Condition() {
            public boolean met() {
                return hero.statValues[11] == 30;
            }
        });
        // Reloading takes the fired rounds from the reserve: firing 3 leaves 90 - 3 = 87.
        assertEquals(90 - fired, hero.statValues[10]);

        // With an empty reserve, the last round is fired and reloading leaves the magazine at 0.
        hero.statValues[10] = 0;
        hero.statValues[11] = 1;
        Game.press(FIRE);
        Thread.sleep(500);
        assertEquals(0, hero.statValues[11]);
        Game.press(RELOAD);
        assertEquals(0, hero.statValues[11]);
    }

    @Test
    public void theRatingAddsTimeHealthKillsAndDifficultyInFifths() throws Exception {
        play(0, MP5);
        // Zero elapsed time gives the full time share; stats[4] = 0 gives the no-damage share.
        GameCanvas.elapsedTime = 0;
        GameCanvas.stats[1] = 2;
        GameCanvas.stats[3] = 1;
        GameCanvas.stats[4] = 0;
        // 10 for time, 40 for full health, 4 for kills (melee ones count double), 10 for no damage
        assertEquals(64, GameCanvas.computeLevelScore());
        // A score of 64 is rated 4.
        assertEquals(4, GameCanvas.computeRating(64));
        hero.statValues[0] = 150;
        // Elapsed 3 * 60000 / 70 + 1 = 2572 lowers the time share from 10 to 7, and 150 of 300
        // health halves the 40 to 20.
        GameCanvas.elapsedTime = 3 * 60000 / 70 + 1;
        assertEquals(7 + 20 + 4 + 10, GameCanvas.computeLevelScore());
        // Ratings are clamped: -5 still rates 1 and 200 rates 5.
        assertEquals(1, GameCanvas.computeRating(-5));
        assertEquals(5, GameCanvas.computeRating(200));
    }
}
