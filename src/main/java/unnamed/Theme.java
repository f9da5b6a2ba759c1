/*
 * Wraps a Display to look up its colours, and when fill is true paints the Graphics clip area in
 * the display's background colour. With fill false it draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Theme {
  private Display display;

  public Theme(Display display) {
    this.display = display;
  }

  public int getColor(int colorSpecifier) {
    return display.getColor(colorSpecifier);
  }

  public void paintBackground(Graphics g, boolean fill) {
    if (fill) {
      g.setColor(getColor(Display.COLOR_BACKGROUND));
      g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }
  }
}
