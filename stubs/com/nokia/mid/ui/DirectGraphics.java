package com.nokia.mid.ui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the device's Nokia UI API (not the real library): draws and reads ARGB4444
 * pixels through a MIDP Graphics. drawPixels converts to ARGB8888, applies the flips and the
 * rotation, keeps only the part inside the Graphics clip and draws it as an RGB image (MIDP
 * drawImage, which blends alpha and honours translate and clip). getPixels reads the mutable
 * image behind the Graphics, reached through the emulator's public getImage() method.
 */
public class DirectGraphics {

  public static final int FLIP_HORIZONTAL = 0x2000;
  public static final int FLIP_VERTICAL = 0x4000;
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_180 = 180;
  public static final int ROTATE_270 = 270;
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * Fixed here; the real class reports the device's format.
   */
  public int getNativePixelFormat() {
    return TYPE_USHORT_4444_ARGB;
  }

  /** Sets the Graphics colour to the RGB part of argb; the alpha part is ignored. */
  public void setARGBColor(int argb) {
    this.g.setColor(argb & 0xFFFFFF);
  }

  /**
   * Draws width x height ARGB4444 pixels at x, y. manipulation is a rotation in degrees
   * (0, 90, 180, 270, counter-clockwise) OR-ed with FLIP_HORIZONTAL and FLIP_VERTICAL; the flips
   * are applied first, then the rotation (90 and 270 swap the drawn width and height). When
   * transparency is false every pixel is drawn opaque. format is taken as ARGB4444.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
      int x, int y, int width, int height, int manipulation, int format) {
    if (pixels == null || width <= 0 || height <= 0)
      return;
    boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
    int rotation = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) % 360;
    boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
    int drawnW = turned ? height : width;
    int drawnH = turned ? width : height;

    // The drawn rectangle cut to the clip (both in translated coordinates).
    int x0 = Math.max(x, this.g.getClipX());
    int y0 = Math.max(y, this.g.getClipY());
    int x1 = Math.min(x + drawnW, this.g.getClipX() + this.g.getClipWidth());
    int y1 = Math.min(y + drawnH, this.g.getClipY() + this.g.getClipHeight());
    if (x1 <= x0 || y1 <= y0)
      return;

    int w = x1 - x0;
    int h = y1 - y0;
    int[] argb = new int[w * h];
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        // (dx, dy) in the drawn rectangle; undo the rotation, then the flips.
        int dx = x0 - x + col;
        int dy = y0 - y + row;
        int fx;
        int fy;
        switch (rotation) {
        case ROTATE_90:
          fx = width - 1 - dy;
          fy = dx;
          break;
        case ROTATE_180:
          fx = width - 1 - dx;
          fy = height - 1 - dy;
          break;
        case ROTATE_270:
          fx = dy;
          fy = height - 1 - dx;
          break;
        default:
          fx = dx;
          fy = dy;
          break;
        }
        int sx = flipH ? width - 1 - fx : fx;
        int sy = flipV ? height - 1 - fy : fy;
        int p = pixels[offset + sy * scanlength + sx];
        int a = transparency ? (p >> 12) & 0xF : 0xF;
        argb[row * w + col] = ((a * 17) << 24) | ((((p >> 8) & 0xF) * 17) << 16)
            | ((((p >> 4) & 0xF) * 17) << 8) | ((p & 0xF) * 17);
      }
    }
    this.g.drawImage(Image.createRGBImage(argb, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Reads width x height pixels at x, y (translated coordinates) as ARGB4444 from the image
   * behind the Graphics. format is taken as ARGB4444.
   */
  public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
      int height, int format) {
    Image img;
    try {
      Method getImage = this.g.getClass().getMethod("getImage");
      img = (Image) getImage.invoke(this.g);
    } catch (Exception e) {
      throw new RuntimeException("getPixels: no image behind this Graphics: " + e);
    }
    int[] argb = new int[width * height];
    img.getRGB(argb, 0, width, x + this.g.getTranslateX(), y + this.g.getTranslateY(), width, height);
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int c = argb[row * width + col];
        pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12)
            | (((c >> 20) & 0xF) << 8) | (((c >> 12) & 0xF) << 4) | ((c >> 4) & 0xF));
      }
    }
  }
}
