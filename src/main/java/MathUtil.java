import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MathUtil {
	public static Random random = new Random();

	// Loads /bin/<name>.png, or returns null if it cannot be loaded
	public static final Image loadImage(String name, boolean bool) {
		Image image = null;
		try {
			image = Image.createImage(new StringBuffer().append("/bin/").append(name).append(".png").toString());
		} catch (Exception e) {
		}
		return image;
	}
	
	/*
	 * Random number between min and max, inclusive.
	 * */
	public static int randomRange(int min, int max) {
		// Requires max >= min. The span is max-min+1, so randomRange(3,5) gives 3, 4 or 5.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/*
	 * Angle of the vector (x, y) on a circle of 256 steps.
	 * */
	public static int angleOf(int x, int y) {
		 // Handle the degenerate case
		if (x == 0 && y == 0) {
			return 0;
		}
		int absX = (x < 0) ? -x : x, absY = (y < 0) ? -y : y;
		int octantAngle = (absX >= absY)
				? lookupNearestIndex((absY << 12) / absX)
				: 64 - lookupNearestIndex((absX << 12) / absY);
		 // Map the angle from the first octant onto the full circle
		if (x >= 0) {
			return (y >= 0) ? octantAngle : 256 - octantAngle;
		}
		else {
			return (y >= 0) ? 128 - octantAngle : 128 + octantAngle;
		}
	}

	/*
	 * Binary search for the table index whose value is nearest to the argument.
	 * */
	public static int lookupNearestIndex(int value) {
		// Searches indices 0..32 of Resources.breakpoints, which must be ascending. It ends with
		// low and high around value and picks the closer one.
		int low = 0, high = 32, i = 16, q = 16;
		
		do {
			q >>= 1;
			if (Resources.breakpoints[i] > value) {
				high = i;
				i -= q;
			}
			else {
				low = i;
				i += q;
			}
		} while (q > 0);
		return ((Resources.breakpoints[high] - value) < (value - Resources.breakpoints[low]))
				? high : low;
	}

	/**
	 * Returns value times the table entry, scaled by 4096. The angle (0..255 steps) is folded into
	 * 0..64, and the sign is negative strictly between 64 and 192.
	 */
	public static int cosScaled(int value, int angle) {
		int idx = angle;
		if (idx >= 128) {
			idx = 256 - idx;
		}
		if (idx > 64) {
			idx = 128 - idx;
		}
		int n = (value * Resources.cosTable[idx]) >> 12;
		return (angle > 64 && angle < 192) ? -n : n;
	}
	
	/**
	 * Same folding as cosScaled. The sign is negative only above 128.
	 */
	public static int sinScaled(int value, int angle) {
		int idx = angle;
		if (idx >= 128) {
			idx = 256 - idx;
		}
		if (idx > 64) {
			idx = 128 - idx;
		}
		int n = (value * Resources.sinTable[idx]) >> 12;
		return (angle <= 128) ? n : -n;
	}

	/**
	 * Parabolic approximation in degrees with a peak of 8100 (90 squared) and no division. cosine ==
	 * 0 shifts the curve by 90 degrees.
	 */
	public static int approxCos(int cosine, int degree) {
		int factor = 1;

		while (degree > 360) {
			degree -= 360;
		}
		if (degree >= 180) {
			degree -= 180;
			factor = -1;
		}

		if (degree > 90) {
			degree = 180 - degree;
			// cos(180-x) = -cos(x)
			if (cosine == 1) {
				factor *= -1;
			}
		}

		if (cosine == 0) {
			degree = 90 - degree;
		}
		return factor * (8100 - degree * degree);
	}

	/*
	 * Approximate vector length without a square root.
	 * */
	public static int approxLength(int dx, int dy) {
		int absX = (dx >= 0) ? dx : -dx, absY = (dy >= 0)
				? dy : -dy;
		int min = ((absX > absY) ? absY : absX);
		// Gives max + 3/8 of min. For example, (3,4) gives 6, because the shifts truncate.
		return (absX + absY - (min >> 1) - (min >> 2) + (min >> 3));
	}

	/**
	 * Rectangles are {left, top, right, bottom}. Edges are exclusive, and a zero-width rectangle
	 * never intersects.
	 */
	public static boolean intersects(short[] a, short[] b) {
		return a[0] != a[2] && b[0] != b[2]
				&& a[0] < b[2] && a[2] > b[0]
				&& a[1] < b[3] && a[3] > b[1];
	}

	public static final void translateRect(short[] rect, int x, int y) {
		rect[0] += x;
		rect[2] += x;
		rect[1] += y;
		rect[3] += y;
	}

	/**
	 * Edges are inclusive here, unlike intersects.
	 */
	public static boolean containsPoint(short[] rect, int x, int y) {
		return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
	}

	public static final void fillRectDirect(Graphics g, int x, int y, int w, int h, int color) {
		int[] xx = new int[] {x, x+w, x+w, x};
		int[] yy = new int[] {y, y, y+h, y+h};
		DirectGraphics g2 = DirectUtils.getDirectGraphics(g);
		g2.fillPolygon(xx, 0, yy, 0, 4, color);
	}

	/*
	 * Which third (0 top, 1 middle, 2 bottom) of the first rectangle overlaps
	 * the second, or -1 if they do not intersect. Modifies the first rectangle.
	 * */
	public static int findOverlapPart(short[] rect, short[] other) {
		int result = -1;

		if (!intersects(rect, other))
			result = -1;
		else {
			final short top = rect[1];
			final short bottom = rect[3];
			// For example, top 0 and bottom 30 give pad 10, so the thirds are 0..10 and 10..20,
			// and the rest counts as 2.
			int pad = (bottom - top) / 3;
			rect[3] = (short) (top + pad);
			if (intersects(rect, other)) {
				result = 0;
			} else {
				rect[1] = (short) (top + pad);
				rect[3] = (short) (top + (pad * 2));
				if (intersects(rect, other)) {
					result = 1;
				} else {
					result = 2;
				}
			}
		}

		return result;
	}
}
