/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only what the game
 * calls: drawImage with the rotate/flip manipulations, and polygons in an ARGB colour whose alpha
 * is honoured, all done on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * In this stub DirectGraphics is a class with a package-private constructor, whereas in the Nokia
 * UI API it is an interface whose instances come from DirectUtils.
 */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** The manipulations the game uses (Nokia turns counter-clockwise) and their MIDP transforms. */
    private static final int[] MANIPULATIONS = {0, 90, 180, 270, 8192, 16384, 8282, 8462};
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT270};

    /**
     * A manipulation outside these eight values draws the image untransformed in this stub. This
     * includes both flips together, or a flip with a rotation not listed. Nokia's DirectGraphics
     * applies any such combination.
     */
    private static int toTransform(int manipulation) {
        for (int i = 0; i < MANIPULATIONS.length; i++) {
            if (MANIPULATIONS[i] == manipulation) {
                return TRANSFORMS[i];
            }
        }
        return Sprite.TRANS_NONE;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        paint(xs, xOff, ys, yOff, n, argb, true);
    }

    public void drawPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        paint(xs, xOff, ys, yOff, n, argb, false);
    }

    private void paint(int[] xs, int xOff, int[] ys, int yOff, int n, int argb, boolean fill) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOff + i]);
            maxX = Math.max(maxX, xs[xOff + i]);
            minY = Math.min(minY, ys[yOff + i]);
            maxY = Math.max(maxY, ys[yOff + i]);
        }
        // Only the part inside the clip is rasterised.
        int left = Math.max(minX, g.getClipX()), top = Math.max(minY, g.getClipY());
        int right = Math.min(maxX + 1, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(maxY + 1, g.getClipY() + g.getClipHeight());
        int w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                int x = left + px, y = top + py;
                if (fill ? inside(xs, xOff, ys, yOff, n, x, y) : onEdge(xs, xOff, ys, yOff, n, x, y)) {
                    rgb[py * w + px] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    /** Even-odd rule, sampled at the pixel's centre. */
    private static boolean inside(int[] xs, int xOff, int[] ys, int yOff, int n, int x, int y) {
        boolean in = false;
        double cx = x + 0.5, cy = y + 0.5;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
            if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    private static boolean onEdge(int[] xs, int xOff, int[] ys, int yOff, int n, int x, int y) {
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int x0 = xs[xOff + j], y0 = ys[yOff + j], x1 = xs[xOff + i], y1 = ys[yOff + i];
            if (x < Math.min(x0, x1) || x > Math.max(x0, x1) || y < Math.min(y0, y1) || y > Math.max(y0, y1)) {
                continue;
            }
            int dx = x1 - x0, dy = y1 - y0;
            long cross = (long) (x - x0) * dy - (long) (y - y0) * dx;
            if (Math.abs(cross) * 2 <= Math.max(Math.abs(dx), Math.abs(dy))) {
                return true;
            }
        }
        return false;
    }
}
