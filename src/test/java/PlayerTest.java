/*
 * Tests two crosshair rules without the emulator: which third of a target's box a shot box falls
 * in, and how a reload moves rounds from spare to loaded. Boxes are {left, top, right, bottom}.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The crosshair's rules: which part of a target a shot hits, and reloading. */
public class PlayerTest {

    @Test
    public void theHitPartIsTheThirdOfTheTargetsHeight() {
        short[] shot = {10, 0, 14, 4};
        // The target is 90 tall, so its thirds are 0-30, 30-60 and 60-90; shots at y 0, 40 and 80
        // fall in parts 0, 1 and 2.
        assertEquals(0, MathUtil.findOverlapPart(new short[] {0, 0, 30, 90}, shot));
        shot[1] = 40;
        shot[3] = 44;
        assertEquals(1, MathUtil.findOverlapPart(new short[] {0, 0, 30, 90}, shot));
        shot[1] = 80;
        shot[3] = 84;
        assertEquals(2, MathUtil.findOverlapPart(new short[] {0, 0, 30, 90}, shot));
        shot[0] = 40;
        shot[2] = 44;
        // At x 40-44 the shot misses the 0-30 wide target, giving -1.
        assertEquals(-1, MathUtil.findOverlapPart(new short[] {0, 0, 30, 90}, shot));
    }

    /**
     * A Player built by hand with 18 stats: capacity 30 in slot 6, the loaded rounds in slot 16
     * and the spare rounds in slot 7.
     */
    private static Player playerWith(int loaded, int spare) {
        Player player = new Player();
        player.aStats = new int[18];
        player.aStats[4] = 8;
        player.aStats[6] = 30;
        player.aStats[16] = loaded;
        player.aStats[7] = spare;
        return player;
    }

    @Test
    public void aReloadTopsUpTheClipFromTheSpareRounds() {
        Player player = playerWith(25, 40);
        // 30 - 25 = 5 rounds move from spare to loaded: 30 loaded and 35 spare.
        player.reloadWeapon();
        assertEquals(30, player.aStats[16]);
        assertEquals(35, player.aStats[7]);
    }

    @Test
    public void aReloadWithFewSpareRoundsLoadsThemAll() {
        Player player = playerWith(25, 3);
        // Only 3 spare rounds, so all of them load: 28 loaded and 0 spare.
        player.reloadWeapon();
        assertEquals(28, player.aStats[16]);
        assertEquals(0, player.aStats[7]);
    }
}
