/*
 * Stand-in for the Nokia UI API, written for this project from the game's calls.
 * It is not the maker's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
