/*
 * Checks MathUtil's angle and trigonometry against fixed cases: angleOf turns a vector into one of
 * 256 steps, and cosScaled and sinScaled multiply a length by the cosine or sine of a step. A
 * quarter turn is 64 steps, with 0 along +x and 64 along +y.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Angles and sines on the Resources tables: a circle of 256 steps, y pointing down, scale 4096. */
public class MathUtilTest {

    @BeforeClass
    public static void device() throws Exception {
        // The emulator is started once for the class before any table-based call runs.
        Emulator.start();
    }

    @Test
    public void axesAndDiagonals() {
        assertEquals(0, MathUtil.angleOf(10, 0));
        assertEquals(64, MathUtil.angleOf(0, 10));
        assertEquals(128, MathUtil.angleOf(-10, 0));
        assertEquals(192, MathUtil.angleOf(0, -10));
        // The diagonal (7, 7) is half a quarter turn, 64 / 2 = 32 steps; the next three asserts
        // are its mirror images.
        assertEquals(32, MathUtil.angleOf(7, 7));
        assertEquals(96, MathUtil.angleOf(-7, 7));
        assertEquals(160, MathUtil.angleOf(-7, -7));
        assertEquals(224, MathUtil.angleOf(7, -7));
    }

    @Test
    public void nearestStepOfASmallAngle() {
        // tan of 1 step is 101/4096; 1/40 is nearer to it than to 0 or 2 steps.
        assertEquals(1, MathUtil.angleOf(40, 1));
        // The mirror of the case above: -1 step wraps round to 256 - 1 = 255.
        assertEquals(255, MathUtil.angleOf(40, -1));
    }

    @Test
    public void cosineAndSineOnTheQuarters() {
        assertEquals(100, MathUtil.cosScaled(100, 0));
        assertEquals(0, MathUtil.sinScaled(100, 0));
        assertEquals(100, MathUtil.sinScaled(100, 64));
        assertEquals(-100, MathUtil.cosScaled(100, 128));
        assertEquals(-100, MathUtil.sinScaled(100, 192));
        // 100 times cos 45° is about 70.7; the result 70 shows the fraction is dropped, not
        // rounded up.
        assertEquals(70, MathUtil.cosScaled(100, 32));
    }

    @Test
    public void anglesAbove64And128FoldIntoTheTable() {
        // 98 = 128 - 30, so the cosine changes sign and the sine keeps it; 226 = 256 - 30, so the
        // sine changes sign and the cosine keeps it.
        assertEquals(-MathUtil.cosScaled(1000, 30), MathUtil.cosScaled(1000, 98));
        assertEquals(MathUtil.sinScaled(1000, 30), MathUtil.sinScaled(1000, 98));
        assertEquals(-MathUtil.sinScaled(1000, 30), MathUtil.sinScaled(1000, 226));
        assertEquals(MathUtil.cosScaled(1000, 30), MathUtil.cosScaled(1000, 226));
    }
}
