import javax.microedition.lcdui.Canvas;

/**
 * Key state of the game. The canvas keeps keyState (the keys held down) and calls updateKeys after
 * every press and release; the frame calls poll once, and the screens then ask for the keys
 * newly pressed in this frame (isPressed) or held down (isHeld).
 */
public class Input {

    /** Keys held down, one bit per key. */
    public static int keyState;

    /** Presses seen since the last poll, and those latched for the current frame. */
    private static int pendingPresses;
    private static int pressed;
    private static int lastState;

    /** Second press of a key within DOUBLE_TAP_FRAMES frames of the first. */
    private static final int DOUBLE_TAP_FRAMES = 6;
    private static int doubleTapped;
    private static int lastPressed;
    private static int lastPressFrame;
    private static int frame;

    /**
     * 2/up 1, 8/down 2, 4/left 4, 6/right 8, 0 16, 1 32, 3 64, 7 256, 9 512, * 1024, # 2048, left
     * soft 4096, right soft 8192, 5/select 16384.
     */
    public static int getKeyMask(int keyCode) {
        // Bit 128 is never returned.
        switch (keyCode) {
            case -1: case Canvas.KEY_NUM2: return 1;
            case -2: case Canvas.KEY_NUM8: return 2;
            case -3: case Canvas.KEY_NUM4: return 4;
            case -4: case Canvas.KEY_NUM6: return 8;
            case Canvas.KEY_NUM0: return 16;
            case Canvas.KEY_NUM1: return 32;
            case Canvas.KEY_NUM3: return 64;
            case Canvas.KEY_NUM7: return 256;
            case Canvas.KEY_NUM9: return 512;
            case Canvas.KEY_STAR: return 1024;
            case Canvas.KEY_POUND: return 2048;
            case -6: return 4096;
            case -7: return 8192;
            case -5: case Canvas.KEY_NUM5: return 16384;
            default: return 0;
        }
    }

    public static synchronized void updateKeys(int state) {
        // Only keys that went from up to down are added. OR-ing keeps a press that is released
        // before the next poll, so a quick tap is not lost.
        pendingPresses |= state & ~lastState;
        lastState = state;
    }

    public static synchronized void poll() {
        frame++;
        // Latched once per frame, so every screen sees the same presses during that frame.
        pressed = pendingPresses;
        pendingPresses = 0;
        doubleTapped = 0;
        if (pressed != 0) {
            // Example: a first press at frame 10 and a second at 16 count as a double tap; a
            // second at 17 does not.
            if (frame - lastPressFrame <= DOUBLE_TAP_FRAMES) {
                doubleTapped = pressed & lastPressed;
            }
            // Any press restarts the window, even a press of another key.
            lastPressed = pressed;
            lastPressFrame = frame;
        }
    }

    /** Forgets the pending presses and the held keys. */
    public static synchronized void clear() {
        pendingPresses = 0;
        pressed = 0;
        doubleTapped = 0;
        keyState = 0;
        // With lastState zero, the next updateKeys counts every key still held as a new press.
        lastState = 0;
    }

    /** A key of the mask went down since the last frame. */
    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** A key of the mask is down now (or was tapped since the last frame). */
    public static boolean isHeld(int mask) {
        // Including pressed keeps a tap that was released before this frame.
        return ((keyState | pressed) & mask) != 0;
    }

    public static boolean isDoubleTapped(int mask) {
        return (doubleTapped & mask) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressed != 0;
    }

    public static boolean anyHeld() {
        return keyState != 0;
    }
}
