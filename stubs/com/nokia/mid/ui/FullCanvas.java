package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the device's Nokia UI API (not the real library): FullCanvas is a plain MIDP
 * Canvas that switches itself to full-screen mode, so the game gets the whole 128x128 screen.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
