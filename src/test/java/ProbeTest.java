import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class ProbeTest {
    static void p(String s) {
        Hero h = GameCanvas.playerHero;
        System.out.println("PROBE " + s + " st=" + GameCanvas.state + " menu=" + Game.menu() + (h == null ? "" : " x=" + (h.posX >> 8) + " y=" + (h.posY >> 8)
            + " f=" + h.facing + " act=" + h.actionId + " hp=" + h.statValues[0] + "/" + h.statValues[1] + " mag=" + h.statValues[11] + " res=" + h.statValues[10] + " slots=" + h.statValues[12] + " w=" + h.statValues[13] + " gren=" + h.statValues[5] + " item6=" + h.statValues[6])
            + " score=" + GameCanvas.score + " kills=" + GameCanvas.stats[1] + "," + GameCanvas.stats[3]);
    }
    static void hold(int key, int ms) throws Exception {
        Game.canvas().keyPressed(key); Thread.sleep(ms); Game.canvas().keyReleased(key); Thread.sleep(100);
    }
    @Test
    public void probe() throws Exception {
        Game.toMainMenu();
        Game.chooseFromMainMenu(0);
        Game.waitForScreen(GameCanvas.STATE_LEVEL_TRANSITION, 1);
        java.util.List<String> cfg = java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/tmp/probe/cfg.txt"));
        int level = Integer.parseInt(cfg.get(0));
        for (int i = 0; i < 6; i++) GameMenu.levelScores[i] = 3;
        for (int i = 0; i < level; i++) Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        Game.waitForScreen(GameCanvas.STATE_LEVEL_TRANSITION, 10);
        for (int i = 0; i < 4; i++) Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitFor("game", new Game.Condition() { public boolean met() { return GameCanvas.state == 4; } });
        Thread.sleep(500);
        p("start");
        String script = cfg.get(1);
        for (String tok : script.split(" ")) {
            if (tok.length() == 0) continue;
            String[] kv = tok.split(":");
            int ms = kv.length > 1 ? Integer.parseInt(kv[1]) : 150;
            if (kv[0].equals("w")) Thread.sleep(ms);
            else if (kv[0].equals("L")) hold(Game.LEFT, ms);
            else if (kv[0].equals("R")) hold(Game.RIGHT, ms);
            else if (kv[0].equals("U")) hold(Game.UP, ms);
            else if (kv[0].equals("D")) hold(Game.DOWN, ms);
            else if (kv[0].equals("S")) hold(Game.SELECT, ms);
            else if (kv[0].equals("LS")) hold(Game.LEFT_SOFT, ms);
            else if (kv[0].equals("RS")) hold(Game.RIGHT_SOFT, ms);
            else if (kv[0].equals("star")) hold(42, ms);
            else hold(48 + Integer.parseInt(kv[0]), ms);
            p(tok);
        }
    }
}
