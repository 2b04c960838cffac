/*
 * Shared bold system fonts in three sizes plus small-font metrics: lineHeight is one less than the
 * small font's height, charWidth is the width of "W", and centeredY is the baseline position minus
 * half of lineHeight.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final int lineHeight = smallFont.getHeight() - 1;
    public static final int charWidth = smallFont.stringWidth("W");
    private static final int baseline = smallFont.getBaselinePosition();
    public static final int centeredY = baseline - (lineHeight >> 1);

}
