import javax.microedition.lcdui.Font;

/**
 * Shared tables: tangent breakpoints and cosine/sine of a 256-step circle, scaled by 4096
 * (MathUtil), and the hint texts that tutorial actors show (Enemy.updateHint).
 */
public class Resources {

    /** tan(k * 2pi/256) * 4096 for k = 0..32, ascending; index 32 is 45 degrees. */
    public static final short[] breakpoints = new short[33];
    /** cos and sin of k * 2pi/256, times 4096, for k = 0..64 (a quarter circle). */
    public static final short[] cosTable = new short[65];
    public static final short[] sinTable = new short[65];

    static {
        for (int k = 0; k <= 64; k++) {
            double a = k * Math.PI / 128;
            if (k <= 32) {
                // Only 0-45 degrees are tabulated, where tan stays within 0..4096; tan grows
                // without bound toward 64.
                breakpoints[k] = (short) Math.floor(4096 * Math.tan(a) + 0.5);
            }
            // Index 64 is 90 degrees: cos rounds to 0 and sin is 4096.
            cosTable[k] = (short) Math.floor(4096 * Math.cos(a) + 0.5);
            sinTable[k] = (short) Math.floor(4096 * Math.sin(a) + 0.5);
        }
    }

    /** Hint texts, indexed by a tutorial actor's string attribute; the controls of the help screen. */
    public static final String[] dialogStrings = {
            "2 - nha\u0309y"
    };
    public static final Font dialogFont = Fonts.smallFont;
}
