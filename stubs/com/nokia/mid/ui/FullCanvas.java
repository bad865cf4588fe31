/*
 * Stand-in for the Nokia UI API's FullCanvas, the phone's own class, which no package registry
 * serves. It is a plain MIDP 2.0 Canvas that switches itself to full-screen mode in its
 * constructor, so that subclasses see the whole screen size while their fields initialise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
