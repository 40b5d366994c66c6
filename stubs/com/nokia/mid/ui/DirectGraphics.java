// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws through a MIDP
// 2.0 Graphics, mirroring the image left to right for FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
  public static final int FLIP_HORIZONTAL = 1;

  private Graphics graphics;

  DirectGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  public void drawImage(Image image, int x, int y, int anchor, int manipulation)
  {
    if ((manipulation & FLIP_HORIZONTAL) != 0) {
      this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    } else {
      this.graphics.drawImage(image, x, y, anchor);
    }
  }
}
