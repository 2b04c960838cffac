/*
 * Starts the fifth mission, sets the crosshair's health to zero, and checks that the result screen
 * then reports the mission as lost.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ShooterDeathTest {

    @Test
    public void enemyFireAtZeroHealthLosesTheMission() throws Exception {
        Game.toMainMenu();
        Game.startMission(4, new short[] {-1, 0, -1, -1});
        GameCanvas.player.statValues[0] = 0;
        Game.waitForScreen(GameCanvas.STATE_RESULT, 14);
        assertTrue(((Boolean) Game.menuField("missionLost")).booleanValue());
    }
}
