import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The enemies, beams, obstacles, zones and spawners of the shipped mode-1 missions, played with the keys. */
@RunWith(Emulator.class)
public class EnemyTest {

    /**
     * Set by playAt.
     */
    static Hero hero;

    @Before
    public void backToMainMenu() throws InterruptedException {
        Game.leaveMission();
    }

    /** The mission played with the hero put down at (x, y) and left to settle. */
    static void playAt(int level, int x, int y) throws InterruptedException {
        MissionTest.play(level, MissionTest.MP5);
        hero = MissionTest.hero;
        // Positions are 8.8 fixed point: pixel 380 is 380 << 8 = 97280.
        hero.posX = x << 8;
        hero.posY = y << 8;
        // Gives the game 400 ms of frames at the new place before the test looks.
        Thread.sleep(400);
    }

    /** The live actor placed as the scene's actor id, or null while it is not active. */
    static GameActor actor(int id) {
        // Walks the active list from firstActive through nextActor; a negative index ends it.
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
            if (GameCanvas.actors[i].actorId == id) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    static GameActor waitForActor(final int id) throws InterruptedException {
        Game.waitFor("actor " + id, new Game.Condition() {
            public boolean met() {
                return actor(id) != null;
            }
        });
        return actor(id);
    }

    /** Waits for the actor to be in the action, or with in false to have left it. */
    static void waitForAction(String what, final GameActor actor, final int action, final boolean in)
            throws InterruptedException {
        Game.waitFor(what, new Game.Condition() {
            public boolean met() {
                return (actor.actionId == action) == in;
            }
        });
    }

    static void waitForHurt(final int health) throws InterruptedException {
        Game.waitFor("the hero hurt", new Game.Condition() {
            public boolean met() {
                return hero.statValues[0] < health;
            }
        });
    }

    /**
     * The hero turned toward the enemy fires (or strikes, at close range) until it dies; the kill
     * is counted, and a shot kill scores 100.
     */
    static void shootDead(final GameActor enemy) throws InterruptedException {
        int shotKills = GameCanvas.stats[1], blows = GameCanvas.stats[3], score = GameCanvas.score;
        // At most 40 bursts of fire before the assert: with the pause after each hold that is
        // about 18 seconds.
        for (int i = 0; i < 40 && enemy.statValues[0] > 0; i++) {
            // Turning is a short tap toward the enemy, so the following fire goes its way.
            if (!hero.isFacing(enemy)) {
                int key = enemy.posX < hero.posX ? Game.LEFT : Game.RIGHT;
                Game.canvas().keyPressed(key);
                Thread.sleep(80);
                Game.canvas().keyReleased(key);
            }
            Game.hold(MissionTest.FIRE, 300);
        }
        assertTrue("dead", enemy.statValues[0] <= 0);
        assertTrue("kills", GameCanvas.stats[1] > shotKills || GameCanvas.stats[3] > blows);
        // Only a shot kill must add 100; a kill by a blow leaves the score unchecked.
        assertTrue("score", GameCanvas.stats[1] == shotKills || GameCanvas.score >= score + 100);
    }

    // ---- level 5: one of each soldier class ----

    @Test
    public void theGunmanPatrolsShootsCallsHelpAndDies() throws Exception {
        playAt(5, 380, 255);
        final GameActor gunman = waitForActor(5);
        int x = gunman.posX;
        Game.waitFor("the gunman to see the hero", new Game.Condition() {
            public boolean met() {
                return gunman.currentState != 0;
            }
        });
        // A smaller posX means the patrol walked left before it noticed the hero.
        assertTrue("patrolled", gunman.posX < x);
        // 300 is the hero's starting health, as the searchlight test asserts.
        waitForHurt(300);
        Game.waitFor("reinforcements", new Game.Condition() {
            public boolean met() {
                for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
                    // Only class 13 actors with a negative actorId count, so the scene's placed
                    // actors (positive ids) do not.
                    if (GameCanvas.actors[i].classId == 13 && GameCanvas.actors[i].actorId < 0) {
                        return true;
                    }
                }
                return false;
            }
        });
        shootDead(gunman);
    }

    @Test
    public void theHunterLungesStrikesAndDies() throws Exception {
        playAt(5, 500, 255);
        // the charger further on would blow them both up
        waitForActor(7).despawn(false);
        final GameActor hunter = waitForActor(6);
        waitForAction("the lunge", hunter, 13, true);
        waitForAction("the landing", hunter, 13, false);
        // Within 30 pixels of the hero, written as 30 << 8 in the 8.8 units.
        assertTrue("lunged at the hero", Math.abs(hunter.posX - hero.posX) < 30 << 8);
        waitForHurt(300);
        shootDead(hunter);
    }

    @Test
    public void theChargerRunsAtTheHeroAndExplodes() throws Exception {
        playAt(5, 610, 255);
        final GameActor charger = waitForActor(7);
        waitForAction("the charge", charger, 9, true);
        int kills = GameCanvas.stats[1];
        Game.waitFor("the blast", new Game.Condition() {
            public boolean met() {
                // currentState 4 is taken as the blast.
                return charger.currentState == 4;
            }
        });
        final int health = hero.statValues[0];
        Game.waitFor("the hero hurt by 20", new Game.Condition() {
            public boolean met() {
                return hero.statValues[0] <= health - 20;
            }
        });
        // A charger that blows itself up adds no shot kill.
        assertEquals(kills, GameCanvas.stats[1]);
    }

    @Test
    public void theChargerShotDeadCounts() throws Exception {
        // left of the charger's area: its charge blows up at the edge, short of the hero, after
        // time enough for the shots; the hunter is taken out of the line of fire
        playAt(5, 520, 255);
        waitForActor(6).despawn(false);
        shootDead(waitForActor(7));
    }

    @Test
    public void theSeekerAimsDownAtTheHeroBelowAndDies() throws Exception {
        playAt(5, 750, 255);
        final GameActor seeker = waitForActor(8);
        waitForAction("a shot aimed down", seeker, 13, true);
        waitForHurt(300);
        // no shot within the fire interval after one (attribute 30: 90 steps of 3, two seconds)
        waitForAction("a shot", seeker, 13, true);
        waitForAction("the shot's end", seeker, 13, false);
        // The 1.5 seconds lie inside the two-second interval, so any action 13 here fails the
        // test.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            assertTrue("a shot within the interval", seeker.actionId != 13);
            Thread.sleep(10);
        }
        // up on the seeker's platform, where the hero's shots reach it
        hero.posX = seeker.posX + (seeker.posX < 808 << 8 ? 36 << 8 : -36 << 8);
        hero.posY = seeker.posY;
        Thread.sleep(300);
        shootDead(seeker);
    }

    @Test
    public void aFallOfMoreThan192PixelsKills() throws Exception {
        playAt(5, 140, 47);
        // Still at y 47 after 400 ms, so the hero stands on something there before walking off.
        assertEquals(47 << 8, hero.posY);
        MissionTest.holdUntilHero(Game.RIGHT, "dying", 11);
        MissionTest.waitForResult(true);
    }

    // ---- level 3: lights, the camera zone and the spawner ----

    @Test
    public void theSearchlightRaisesTheAlarmAndTheBeamHurts() throws Exception {
        playAt(3, 200, 255);
        Game.waitFor("the alarm", new Game.Condition() {
            public boolean met() {
                return GameCanvas.threatCount > 0;
            }
        });
        // Being seen raises the alarm but costs no health.
        assertEquals(300, hero.statValues[0]);
        hero.posX = 340 << 8;
        waitForHurt(300);
        // One hit of the beam costs exactly 10.
        assertEquals(290, hero.statValues[0]);
    }

    @Test
    public void theCameraZoneKeepsTheViewFromScrollingBack() throws Exception {
        playAt(3, 480, 255);
        waitForActor(2);
        Thread.sleep(300);
        int camx = GameCanvas.camx;
        Game.hold(Game.LEFT, 2000);
        // Two seconds of walking left never scroll the view back, and the hero stays at or right
        // of its left edge.
        assertTrue(GameCanvas.camx >= camx);
        assertTrue(hero.posX >> 8 >= camx);
    }

    @Test
    public void theSpawnerReleasesItsSoldiersOneByOne() throws Exception {
        playAt(3, 600, 255);
        waitForActor(4);
        // Soldier 6 is not out yet when soldier 4 is, so the soldiers come one at a time.
        assertEquals(null, actor(6));
        waitForActor(5);
        waitForActor(6);
    }

    // ---- level 2: the toppling obstacle ----

    @Test
    public void theObstacleShotDownFallsOnTheHunter() throws Exception {
        playAt(2, 420, 255);
        final GameActor obstacle = waitForActor(1);
        final GameActor hunter = waitForActor(4);
        // Fires until the obstacle leaves action 0, at most 20 bursts.
        for (int i = 0; i < 20 && obstacle.actionId == 0; i++) {
            Game.hold(MissionTest.FIRE, 300);
        }
        waitForAction("the fall", obstacle, 2, true);
        // The hunter must already be dead as soon as action 2 begins.
        assertTrue(hunter.statValues[0] <= 0);
    }

    @Test
    public void theObstacleToppledByHandFallsAwayAndIsWalkedOver() throws Exception {
        playAt(2, 445, 255);
        final GameActor obstacle = waitForActor(1);
        Thread.sleep(300);
        Game.press(MissionTest.FIRE);
        // At this range fire puts the hero in state 46 rather than shooting.
        assertEquals(46, hero.currentState);
        waitForAction("the fall", obstacle, 2, true);
        Game.canvas().keyPressed(Game.RIGHT);
        Game.waitFor("the hero past it", new Game.Condition() {
            public boolean met() {
                return hero.posX > 540 << 8;
            }
        });
        Game.canvas().keyReleased(Game.RIGHT);
    }
}
