// Stand-in for the Nokia UI API's DirectUtils, which no registry serves, on the MIDP 2.0 API.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
  // A mutable image of that size filled with the colour; MIDP's mutable images keep no alpha.
  public static Image createImage(int width, int height, int argb)
  {
    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    graphics.setColor(argb & 0xffffff);
    graphics.fillRect(0, 0, width, height);
    return image;
  }

  public static DirectGraphics getDirectGraphics(Graphics graphics)
  {
    return new DirectGraphics(graphics);
  }
}
