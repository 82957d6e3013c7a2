/*
 * Replacement for Nokia's UI API interface com.nokia.mid.ui.DirectGraphics, which no
 * package registry serves. Only the members the game calls: pixels in the 444 and 4444
 * formats and a filled polygon in an ARGB colour, drawn on the wrapped MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    public static final int TYPE_USHORT_444_RGB = 444;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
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
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int alpha = format == TYPE_USHORT_4444_ARGB && transparency ? widen(p >> 12) : 0xFF;
                rgb[row * width + col] = alpha << 24 | widen(p >> 8) << 16 | widen(p >> 4) << 8 | widen(p);
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, format == TYPE_USHORT_4444_ARGB && transparency);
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
        graphics.drawRGB(rgb, 0, width, left, top, width, bottom - top + 1, true);
    }
}
