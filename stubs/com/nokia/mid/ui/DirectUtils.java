/*
 * Replacement for Nokia's UI API class com.nokia.mid.ui.DirectUtils, which no package
 * registry serves. Only the members the game calls, working on MIDP images and graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Wraps a MIDP Graphics so that Nokia's pixel and polygon calls draw on it. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image of the given size, filled with the colour (0xAARRGGBB). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Alpha is dropped, so the image is opaque; Nokia's keeps the fill's transparency.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
