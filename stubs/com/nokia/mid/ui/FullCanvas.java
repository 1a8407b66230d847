/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves. Only what the game
 * uses: a Canvas that takes the whole screen. It is compiled for the build and the tests, and
 * stands beside MicroEmulator when the game runs, not inside the suite jar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub declares no key constants and accepts addCommand and
 * setCommandListener, which the real class rejects with IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
