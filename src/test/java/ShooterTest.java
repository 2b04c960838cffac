import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The fifth mission, the shooting gallery (mode 2), with a pistol in the sidearm slot. */
@RunWith(Emulator.class)
public class ShooterTest {

    static final int FIRE = 53;

    /** A target of the current wave that can still be shot, or null. */
    static ShooterUnit target() {
        // groupSlots holds the wave's ids, negative when empty; actorSlots maps an id to an actor
        // slot, negative for none.
        for (int i = 0; i < GameCanvas.groupSlots.length; i++) {
            short id = GameCanvas.groupSlots[i];
            if (id >= 0 && GameCanvas.actorSlots[id] >= 0) {
                GameActor actor = GameCanvas.actors[GameCanvas.actorSlots[id]];
                if (actor.currentState < 4 && actor.currentState >= 2) {
                    return (ShooterUnit) actor;
                }
            }
        }
        return null;
    }

    static GameActor pickup() {
        // Walks the active list from firstActive through nextActor until it turns negative; class
        // 36 is the pickup.
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
            if (GameCanvas.actors[i].classId == 36) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    /** Puts the crosshair's shot box on the top of the target's body: a head shot. */
    static void aimAt(GameActor target) {
        short[] body = new short[4], shot = new short[4];
        target.getBones(1, body);
        GameCanvas.player.getBones(2, shot);
        // Centres the shot box on the body box across; boxes are in pixels, positions keep 8
        // fraction bits.
        GameCanvas.player.posX += (body[0] + body[2] - shot[0] - shot[2]) / 2 << 8;
        // The shot's top goes 2 pixels below the body's top, inside the top third, the head.
        GameCanvas.player.posY += (body[1] + 2 - shot[1]) << 8;
    }

    @Test
    public void shotsLowerTheTargetsAndClearingTheLastWaveWins() throws Exception {
        // after a side-scrolling mission left with the hero far to the right
        MissionTest.play(0, MissionTest.MP5);
        // A hero left at x 600 must not drag where the crosshair starts out of the view.
        MissionTest.hero.posX = 600 << 8;
        Game.leaveMission();
        Game.startMission(4, new short[] {-1, 0, 22, -1});
        assertEquals(2, GameCanvas.gameMode);
        int x = GameCanvas.player.posX >> 8;
        // The view is taken to span 240 pixels from camx.
        assertTrue("the crosshair starts in view", x > GameCanvas.camx && x < GameCanvas.camx + 240);
        // Index 17 holds the pistol's loaded rounds.
        int loaded = GameCanvas.player.statValues[17];

        // Before it fires, a unit plays its burst action (one frame of 4 ticks) unitParams[3]
        // times.
        final ShooterUnit[] unit = new ShooterUnit[1];
        Game.waitFor("a burst", new Game.Condition() {
            public boolean met() {
                unit[0] = target();
                return unit[0] != null && unit[0].currentState == 2;
            }
        });
        int start = GameCanvas.frameClock;
        Game.waitFor("the burst's end", new Game.Condition() {
            public boolean met() {
                return unit[0].currentState != 2;
            }
        });
        // With unitParams[3] of 3, for example, the burst lasts at least 12 frames.
        assertTrue(GameCanvas.frameClock - start >= unit[0].unitParams[3] * 4);

        // The crosshair over the first-aid pickup heals.
        Game.waitFor("the pickup", new Game.Condition() {
            public boolean met() {
                return pickup() != null;
            }
        });
        // Health below full, so the pickup's heal shows.
        GameCanvas.player.statValues[0] = 100;
        aimAt(pickup());
        Game.waitFor("the pickup", new Game.Condition() {
            public boolean met() {
                return GameCanvas.player.statValues[0] > 100;
            }
        });

        Game.waitFor("a target", new Game.Condition() {
            public boolean met() {
                return target() != null;
            }
        });
        ShooterUnit first = target();
        int health = first.getHealth();
        aimAt(first);
        Game.press(FIRE);
        // A head shot: three times the pistol's damage of 18.
        assertEquals(health - 3 * 18, first.getHealth());
        assertEquals(loaded - 1, GameCanvas.player.statValues[17]);
        // The pistol waits (3 + 1) * 300 ms between shots: a second press at once does not fire.
        Game.press(FIRE);
        assertEquals(loaded - 1, GameCanvas.player.statValues[17]);

        // 0 throws a grenade at the wave: every target still standing goes down.
        Game.waitFor("another target", new Game.Condition() {
            public boolean met() {
                return target() != null;
            }
        });
        final ShooterUnit second = target();
        Game.press(48);
        Game.waitFor("the grenade's blast", new Game.Condition() {
            public boolean met() {
                return second.getHealth() <= 0;
            }
        });
        assertEquals(5, GameCanvas.player.statValues[13]);

        Game.waitFor("the last wave cleared", new Game.Condition() {
            public boolean met() {
                // Aims at each target in turn and holds FIRE, letting go while none is up.
                ShooterUnit unit = target();
                if (unit != null) {
                    aimAt(unit);
                    Game.canvas().keyPressed(FIRE);
                } else {
                    Game.canvas().keyReleased(FIRE);
                }
                return GameCanvas.state == GameCanvas.STATE_RESULT;
            }
        });
        Game.canvas().keyReleased(FIRE);
        assertFalse(((Boolean) Game.menuField("missionLost")).booleanValue());
        // At least 6 targets neutralised across the waves.
        assertTrue(GameCanvas.getNeutralisedCount() >= 6);
    }
}
