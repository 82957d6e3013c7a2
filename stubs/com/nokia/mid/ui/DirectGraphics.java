/*
 * Replacement for Nokia's UI API interface com.nokia.mid.ui.DirectGraphics, which no
 * package registry serves. Only the members the game calls: pixels in the 444 and 4444
 * formats and a filled polygon in an ARGB colour, drawn on the wrapped MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws 0xAARRGGBB pixels as an image, so that the host blends the alpha and clips. */
    private void draw(int[] rgb, int x, int y, int width, int height, boolean alpha) {
        graphics.drawImage(Image.createRGBImage(rgb, width, height, alpha), x, y, Graphics.LEFT | Graphics.TOP);
    }

    /** Widens a 4-bit channel to 8 bits. */
    private static int widen(int nibble) {
        return (nibble & 0xF) * 0x11;
    }

    /**
     * Draws width x height pixels read from pixels at offset, scanlength apart, at (x, y).
     * 444 pixels are opaque RGB; 4444 pixels carry alpha, drawn when transparency is set.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        // Only the part inside the clip is drawn, as on the phone.
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        boolean alpha = format == TYPE_USHORT_4444_ARGB && transparency;
        int w = right - left;
        int[] rgb = new int[w * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            for (int col = left; col < right; col++) {
                // The manipulation argument is ignored here. Nokia's DirectGraphics flips or
                // rotates the pixels by it.
                int p = pixels[offset + (row - y) * scanlength + col - x];
                int a = alpha ? widen(p >> 12) : 0xFF;
                rgb[(row - top) * w + col - left] = a << 24 | widen(p >> 8) << 16 | widen(p >> 4) << 8 | widen(p);
            }
        }
        draw(rgb, left, top, w, bottom - top, alpha);
    }

    /** Fills the polygon of nPoints corners with the colour 0xAARRGGBB, alpha included. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        if (nPoints < 3) {
            return;
        }
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        left = Math.max(left, graphics.getClipX());
        top = Math.max(top, graphics.getClipY());
        right = Math.min(right, graphics.getClipX() + graphics.getClipWidth() - 1);
        bottom = Math.min(bottom, graphics.getClipY() + graphics.getClipHeight() - 1);
        if (left > right || top > bottom) {
            return;
        }
        int width = right - left + 1;
        int[] rgb = new int[width * (bottom - top + 1)];
        // Even-odd scanline fill through the centre of each pixel row.
        int[] crossings = new int[nPoints];
        for (int y = top; y <= bottom; y++) {
            int count = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int y1 = yPoints[yOffset + i], y2 = yPoints[yOffset + j];
                if ((y1 <= y) != (y2 <= y)) {
                    int x1 = xPoints[xOffset + i], x2 = xPoints[xOffset + j];
                    crossings[count++] = x1 + (int) ((long) (y - y1) * (x2 - x1) / (y2 - y1));
                }
            }
            java.util.Arrays.sort(crossings, 0, count);
            for (int k = 0; k + 1 < count; k += 2) {
                int from = Math.max(crossings[k], left), to = Math.min(crossings[k + 1], right);
                for (int x = from; x <= to; x++) {
                    rgb[(y - top) * width + x - left] = argbColor;
                }
            }
        }
        draw(rgb, left, top, width, bottom - top + 1, true);
    }
}
