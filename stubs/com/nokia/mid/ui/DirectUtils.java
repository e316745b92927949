package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the device's Nokia UI API (not the real library): makes filled mutable images
 * and wraps a MIDP Graphics in a DirectGraphics.
 */
public class DirectUtils {

  private DirectUtils() {
  }

  /**
   * A mutable image filled with the RGB part of argb. A MIDP mutable image is always opaque, so
   * the alpha part is ignored.
   */
  public static Image createImage(int width, int height, int argb) {
    // The real class keeps the alpha.
    Image img = Image.createImage(width, height);
    Graphics g = img.getGraphics();
    g.setColor(argb & 0xFFFFFF);
    g.fillRect(0, 0, width, height);
    return img;
  }

  public static DirectGraphics getDirectGraphics(Graphics g) {
    return new DirectGraphics(g);
  }
}
