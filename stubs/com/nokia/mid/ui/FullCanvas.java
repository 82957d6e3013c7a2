/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package
 * registry serves: a Canvas that takes the whole screen. Only what the game uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
