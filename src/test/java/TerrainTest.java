/*
 * Plays the terrain features of the mode-1 missions with the keys: pushing and pulling a crate,
 * pole, rope, hiding place, ladder and bar in mission 2, and lift, ledge and pool in mission 3.
 * playAt starts a mission through MissionTest and puts the hero at a chosen x; the waits on state,
 * action or position come from MissionTest or from here. Each test starts a fresh mission.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The hero's terrain moves on the shipped mode-1 missions, played with the keys. */
@RunWith(Emulator.class)
public class TerrainTest {

    /**
     * Copied from MissionTest.hero by playAt.
     */
    static Hero hero;

    @Before
    public void backToMainMenu() throws InterruptedException {
        Game.leaveMission();
    }

    /** The mission played with the hero put down at x on the ground and left to settle. */
    static void playAt(int level, int x) throws InterruptedException {
        MissionTest.play(level, MissionTest.MP5);
        hero = MissionTest.hero;
        // x is in pixels and posX in fixed point, so it is shifted left by 8.
        hero.posX = x << 8;
        // Gives the hero time to settle on the ground at its new x before any keys are pressed.
        Thread.sleep(400);
    }

    @Test
    public void walkingIntoTheCratePushesItAndFireNextToItPullsIt() throws Exception {
        playAt(1, 110);
        GameActor crate = hero.target;
        // At x = 110 the hero's target is the crate, classId 2.
        assertEquals(2, crate.classId);
        int x = crate.posX;
        Game.hold(Game.RIGHT, 1200);
        assertTrue("pushed", crate.posX > x + (16 << 8));
        x = crate.posX;
        Game.press(MissionTest.FIRE);
        // FIRE beside the crate grips it (state 26), the hold keeps pulling left, and DOWN lets go
        // back to standing.
        assertEquals(26, hero.currentState);
        Game.hold(Game.LEFT, 800);
        assertTrue("pulled", crate.posX < x - (16 << 8));
        assertEquals(26, hero.currentState);
        Game.press(Game.DOWN);
        assertEquals(0, hero.currentState);
    }

    @Test
    public void aJumpCatchesThePoleUpAndDownClimbItAndItsFootDrops() throws Exception {
        playAt(2, 290);
        Game.press(Game.UP);
        // UP at x = 290 jumps onto the pole, where it holds with action actionLists[23][1].
        MissionTest.waitForAction("the hold on the pole", ActionTable.actionLists[23][1]);
        int y = hero.posY;
        Game.hold(Game.UP, 500);
        // Climbing reduces posY; half a second of UP climbs more than 8 pixels.
        assertTrue("climbed", hero.posY < y - (8 << 8));
        // DOWN held at the pole's foot drops the hero (state 6), who then stands.
        MissionTest.holdUntilHero(Game.DOWN, "the drop at its foot", 6);
        MissionTest.waitForHero("standing", 0);
    }

    @Test
    public void aJumpCatchesTheRopeWhichSwingsAndFireLetsGo() throws Exception {
        playAt(2, 490);
        Game.press(Game.UP);
        // State 24 is the rope; within 300 ms the swing has moved posX.
        MissionTest.waitForHero("the rope", 24);
        int x = hero.posX;
        Thread.sleep(300);
        assertTrue("swinging", hero.posX != x);
        MissionTest.holdUntilHero(MissionTest.FIRE, "the jump off", 5);
    }

    @Test
    public void upOnAHidingPlaceHidesAndDownLeavesIt() throws Exception {
        playAt(2, 730);
        Game.press(Game.UP);
        // UP at x = 730 hides the hero (state 36), and a hit then returns false.
        assertEquals(36, hero.currentState);
        assertTrue(hero.hiding);
        assertTrue(!hero.receiveHit(hero, 40));
        Game.press(Game.DOWN);
        MissionTest.waitForHero("standing", 0);
    }

    static void waitForHeroAt(String what, final int state, final int y, final boolean below)
            throws InterruptedException {
        Game.waitFor(what, new Game.Condition() {
            public boolean met() {
                // y is in pixels: below means posY > y << 8, so with y = 250 it holds once posY
                // exceeds 64000.
                return hero.currentState == state && (below ? hero.posY > y << 8 : hero.posY < y << 8);
            }
        });
    }

    @Test
    public void upClimbsTheLadderBesideThePlatformAndDownClimbsBack() throws Exception {
        playAt(2, 328);
        Game.canvas().keyPressed(Game.UP);
        // Standing above y = 200 is the ladder's top, and standing below y = 250 is its foot.
        waitForHeroAt("standing on the ladder top", 0, 200, false);
        Game.canvas().keyReleased(Game.UP);
        Game.canvas().keyPressed(Game.DOWN);
        waitForHeroAt("standing at the ladder foot", 0, 250, true);
        Game.canvas().keyReleased(Game.DOWN);
    }

    @Test
    public void aJumpCatchesTheBarAndDownDropsToTheGround() throws Exception {
        playAt(2, 580);
        Thread.sleep(1500);
        // State 19 is hanging from the bar.
        MissionTest.holdUntilHero(Game.UP, "the bar", 19);
        // down once the hold is steady (the charger's hits can interrupt it); once dropped the
        // hero must reach the ground without catching the bar again
        boolean fell = false;
        // Twenty seconds to reach the ground, or the test fails.
        long end = System.currentTimeMillis() + 20000;
        // The loop ends only once the hero is below y = 250, on the ground.
        while (hero.posY <= 250 << 8) {
            assertTrue("reached the ground", System.currentTimeMillis() < end);
            // fell latches once the drop (state 6) has been seen, and after that state 19 would
            // mean the bar was caught again.
            fell |= hero.currentState == 6;
            assertTrue("caught again after the drop", !fell || hero.currentState != 19);
            // DOWN is sent only while the steady hold action actionLists[19][2] is playing and
            // before the drop.
            if (!fell && hero.actionId == ActionTable.actionLists[19][2]) {
                Game.press(Game.DOWN);
            }
            Thread.sleep(10);
        }
    }

    // ---- level 3: the lift, the cliff's ledge and the pool ----

    static void walk(int key, final int x) throws InterruptedException {
        Game.canvas().keyPressed(key);
        Game.waitFor("the hero at " + x, new Game.Condition() {
            public boolean met() {
                // Within 4 pixels counts as arrived, since a walking hero can step past the exact
                // x.
                return Math.abs((hero.posX >> 8) - x) < 4;
            }
        });
        Game.canvas().keyReleased(key);
    }

    @Test
    public void upOnTheLiftRidesToTheClifftopAndDownRidesBack() throws Exception {
        playAt(3, 940);
        // The actor waited for here is the lift, which the later waits read.
        final GameActor lift = EnemyTest.waitForActor(3);
        walk(Game.RIGHT, 998);
        Game.press(Game.UP);
        Game.waitFor("the top", new Game.Condition() {
            public boolean met() {
                // The ride is over when the hero is no longer paused and the lift sits at y = 200.
                return !Hero.paused && lift.posY == 200 << 8;
            }
        });
        walk(Game.RIGHT, 1050);
        // The clifftop is at y = 191; back at the bottom the hero stands at 255 while the lift
        // rests at 264.
        assertEquals(191 << 8, hero.posY);
        walk(Game.LEFT, 1000);
        Game.press(Game.DOWN);
        Game.waitFor("the bottom", new Game.Condition() {
            public boolean met() {
                return !Hero.paused && lift.posY == 264 << 8;
            }
        });
        assertEquals(255 << 8, hero.posY);
    }

    @Test
    public void aJumpAgainstTheCliffCatchesItsLedgeAndUpClimbsOn() throws Exception {
        playAt(3, 1135);
        MissionTest.climbLedge(Game.LEFT);
        // Climbing the ledge brings the hero to the same clifftop height of 191 that the lift
        // reaches.
        assertEquals(191 << 8, hero.posY);
    }

    @Test
    public void theHeroWadesIntoThePoolSinksSwimsAndClimbsOut() throws Exception {
        playAt(3, 1140);
        EnemyTest.waitForActor(7);
        // Walking into the pool puts the hero in state 30, and DOWN then starts swimming with
        // actionLists[30][0].
        MissionTest.holdUntilHero(Game.RIGHT, "wading", 30);
        Game.press(Game.DOWN);
        MissionTest.waitForAction("swimming", ActionTable.actionLists[30][0]);
        int x = hero.posX;
        Game.hold(Game.RIGHT, 500);
        // Half a second of RIGHT swims more than 8 pixels.
        assertTrue("swam", hero.posX > x + (8 << 8));
        Game.press(Game.UP);
        MissionTest.waitForAction("standing in the pool", ActionTable.actionLists[30][7]);
        walk(Game.RIGHT, 1230);
        MissionTest.waitForHero("out on the bank", 0);
    }

    @Test
    public void aDeepFallIntoThePoolSplashesAndTwoTapsOfUpStandTheHeroUp() throws Exception {
        playAt(3, 1140);
        EnemyTest.waitForActor(7);
        // Dropped from y = 150 above the pool, the hero splashes in with action
        // actionLists[30][4].
        hero.posX = 1184 << 8;
        hero.posY = 150 << 8;
        MissionTest.waitForAction("the splash", ActionTable.actionLists[30][4]);
        // Two short UP taps, each 40 ms down and 40 ms up, stand the hero up in the pool.
        for (int i = 0; i < 2; i++) {
            Game.canvas().keyPressed(Game.UP);
            Thread.sleep(40);
            Game.canvas().keyReleased(Game.UP);
            Thread.sleep(40);
        }
        MissionTest.waitForAction("standing in the pool", ActionTable.actionLists[30][7]);
    }
}
