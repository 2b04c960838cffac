/*
 * Drives Input's static key state the way the canvas does: down and up set or clear one key's mask
 * bit in Input.keyState and hand the whole state to updateKeys, then each poll ends a frame, after
 * which isPressed, isHeld and isDoubleTapped report on it. A press shows for one poll only, while
 * held lasts until a release is polled.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Input as the canvas feeds it: press and release update keyState, then the frame polls. */
public class InputTest {

    private static void down(int keyCode) {
        // OR keeps the bits of keys already down, so updateKeys gets the full state and not just
        // this key.
        Input.keyState |= Input.getKeyMask(keyCode);
        Input.updateKeys(Input.keyState);
    }

    private static void up(int keyCode) {
        Input.keyState &= ~Input.getKeyMask(keyCode);
        Input.updateKeys(Input.keyState);
    }

    @Before
    public void reset() {
        // Input's fields are static and outlive a test, so a clear and a poll start each test from
        // an empty frame.
        Input.clear();
        Input.poll();
    }

    @Test
    public void aPressIsSeenInOneFrameOnly() {
        down(53);
        Input.poll();
        assertTrue(Input.isPressed(16384));
        Input.poll();
        assertFalse(Input.isPressed(16384));
    }

    @Test
    public void aTapBetweenTwoFramesIsStillSeen() {
        down(-1);
        // Press and release both land before the poll, yet the next frame still reports the key as
        // pressed and held.
        up(-1);
        Input.poll();
        assertTrue(Input.isPressed(1));
        assertTrue(Input.isHeld(1));
    }

    @Test
    public void aHeldKeyStaysHeldUntilReleased() {
        down(52);
        Input.poll();
        Input.poll();
        assertTrue(Input.isHeld(4));
        assertFalse(Input.isPressed(4));
        up(52);
        Input.poll();
        assertFalse(Input.isHeld(4));
    }

    @Test
    public void clearDropsAPendingPress() {
        down(-7);
        Input.clear();
        Input.poll();
        assertFalse(Input.isPressed(8192));
        assertFalse(Input.anyKeyPressed());
    }

    @Test
    public void aSecondPressSoonAfterIsADoubleTap() {
        down(54);
        up(54);
        Input.poll();
        assertFalse(Input.isDoubleTapped(8));
        Input.poll();
        down(54);
        Input.poll();
        assertTrue(Input.isDoubleTapped(8));
    }
}
