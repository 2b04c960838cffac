/*
 * Plays one action of a shared Animation from GameCanvas.animations as a short-lived effect,
 * either at a fixed world point or following a position passed to each draw call plus a pixel
 * offset. Each draw call first advances the two-entry frames state, then draws frames[0] relative
 * to the camera, then counts one loop each time that state is back at zero.
 */
import javax.microedition.lcdui.Graphics;

public class Effect {

    /**
     * State handed to Animation.advance; frames[0] is the frame drawn, and both entries at zero
     * mark the start of a loop.
     */
    public short[] frames = new short[2];
    private short animationIndex = 0;
    private short action = 0;
    private short xPos = -100, yPos = -100;
    private boolean followsActor;
    private int baseFrame = 0;
    private int offsetX = 0, offsetY = 0;
    public int loopsLeft;

    public Effect(short animation, short actionId, short x, short y, int offX, int offY, boolean follow, int loops, int base) {
        animationIndex = animation;
        action = actionId;
        reset();
        xPos = x;
        yPos = y;
        offsetX = offX;
        offsetY = offY;
        followsActor = follow;
        loopsLeft = loops;
        baseFrame = base;
    }

    /**
     * Returns true once the animation has wrapped to frame 0 loopsLeft times. A loopsLeft of 0
     * or less never reaches 0 this way, so such an effect never reports finished.
     */
    public boolean draw(Graphics g, int px, int py) {
        boolean finished = false;
        advanceFrames();
        Animation anim = null;
        try {
            anim = GameCanvas.animations[animationIndex];
            if (followsActor) {
                // px and py are 8.8 fixed point, so >> 8 gives pixels before the offset is added;
                // fixed effects use xPos and yPos, which are already pixels.
                final int xx = (px >> 8) + offsetX;
                final int yy = (py >> 8) + offsetY;
                anim.draw(g, action, frames[0], (xx - GameCanvas.camx), (yy - GameCanvas.camy), false);

            } else {
                anim.draw(g, action, frames[0], (xPos - GameCanvas.camx), (yPos - GameCanvas.camy), false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        anim = null;
        // Checked after advancing, so a wrap to zero in this call counts. Example: with loopsLeft
        // 2, the second wrap returns true.
        if (isFinished()) {
            loopsLeft--;
            if (loopsLeft == 0) {
                finished = true;
            }
        }
        return finished;
    }

    public void reset() {
        clearFrames();
    }

    public final void clearFrames() {
        frames[1] = frames[0] = 0;
    }

    public final boolean isFinished() {
        return (frames[0] == 0 && frames[1] == 0);
    }

    public final void advanceFrames() {
        GameCanvas.animations[animationIndex].advance(action, frames);
    }
}
