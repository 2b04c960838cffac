/*
 * Loads each shipped mission through the game's own readers, inside the emulator's class loader,
 * and checks the map size, the scene flags, that every actor with an animation finds it loaded
 * with a non-empty action, and that each level has an actor counted as an end. A second test reads
 * the whole animation file through a stream capped at 100 bytes per read and expects 165 actions
 * per record and nothing left over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The shipped data, read by the game's own readers as a mission load reads it. */
@RunWith(Emulator.class)
public class DataTest {

    /**
     * Attribute n of an actor: sceneOffsets gives where the actor's attributes start in sceneData.
     */
    private static short attr(int actor, int n) {
        return GameCanvas.sceneData[GameCanvas.sceneOffsets[actor] + n];
    }

    @Test
    public void everyMissionsMapAnimationsAndActorsLoad() throws Exception {
        // loadSceneFile is private, so it is reached by reflection.
        Method loadSceneFile = GameCanvas.class.getDeclaredMethod("loadSceneFile", int.class);
        loadSceneFile.setAccessible(true);
        assertEquals(6, GameCanvas.sceneTotal);
        for (int level = 0; level < 6; level++) {
            // Each level starts from an unloaded scene, so nothing from the one before is counted.
            GameCanvas.unloadScene(true);
            TileMapRenderer.loadMap(level);
            assertTrue(TileMapRenderer.mapPixelWidth >= 240 && TileMapRenderer.mapPixelHeight >= 284);
            GameCanvas.loadAnimations(level, -1);
            loadSceneFile.invoke(null, level);
            assertEquals(level == 4 ? 2 : 1, GameCanvas.sceneFlags);
            assertEquals(level == 4 ? 1 : 0, attr(0, 0));
            int ends = 0;
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                int classId = attr(i, 0);
                // Class 78, or class 33 in action 10, counts as a way to end the level.
                ends += classId == 78 || classId == 33 && attr(i, 7) == 10 ? 1 : 0;
                // A negative entry means the class has no animation to check.
                int animation = GameCanvas.suitFlags[classId];
                if (animation >= 0) {
                    assertNotNull("level " + level + " actor " + i, GameCanvas.animations[animation]);
                    assertTrue(GameCanvas.animations[animation].actionCounts[attr(i, 7)] > 0);
                }
            }
            assertTrue("level " + level + " can be won", ends > 0);
        }
        GameCanvas.unloadScene(true);
    }

    /** A stream that hands on its bytes in pieces, as one from a phone's jar does, is read whole. */
    @Test
    public void theAnimationsReadWholeFromAStreamThatDeliversInPieces() throws Exception {
        DataInputStream in = new DataInputStream(new FilterInputStream(
                GameCanvas.class.getClassLoader().getResourceAsStream("bin/animation.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Every read hands back at most 100 bytes, so a reader that took one short read as
                // the whole would fail here.
                return super.read(b, off, Math.min(len, 100));
            }
        });
        int count = in.readShort();
        // The count+1 ints ahead of the records are skipped unread.
        for (int i = 0; i <= count; i++) {
            in.readInt();
        }
        for (int i = 0; i < count; i++) {
            assertEquals(165, Animation.read(in).actionCounts.length);
        }
        assertEquals(-1, in.read());
    }
}
