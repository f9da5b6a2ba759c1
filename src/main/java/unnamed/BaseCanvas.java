/*
 * Base for full-screen canvases that paint a theme background with an optional centred image and
 * text. It requires a Display, takes the given theme or asks ThemeFactory for one, and keeps its
 * own copy of the command listener so subclasses can call it directly. showNotify remembers a
 * fallback screen, and showPending later moves to nextScreen, through alert when one is set, or
 * back to that remembered screen.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {

  private Alert alert;
  public Display display;
  public Theme theme;
  public CommandListener commandListener;
  private Displayable nextScreen;
  private Displayable previousScreen;
  private Image image;
  private String text;
  public Font font;
  private Font defaultFont;

  public BaseCanvas(Display display)
                     throws IllegalArgumentException {
    this(display, null);
  }

  public BaseCanvas(Display display, Theme theme) {

    defaultFont = Font.getFont(Font.FONT_STATIC_TEXT);
    font = defaultFont;

    // A null display is rejected here, before any theme is resolved.
    if (display == null) {
      throw new IllegalArgumentException(
          "Display parameter cannot be null.");
    }
    this.display = display;
    initTheme(display, theme);
  }

  public final void setImage(Image image) {
    this.image = image;
    repaint();
  }

  public void setCommandListener(CommandListener l) {
    super.setCommandListener(l);
    this.commandListener = l;
  }

  public void paint(Graphics g) {


    Theme t = this.theme;
    t.paintBackground(g, true);
    g.setColor(t.getColor(Display.COLOR_FOREGROUND));
    g.setFont(font);
    // The clip centre anchors both: the image is centred on it and the text's bottom edge sits on
    // it, so the text appears just above the middle.
    int x = g.getClipX() + g.getClipWidth() / 2;
    int y = g.getClipY() + g.getClipHeight() / 2;
    if (image != null) {
      g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (text != null) {
      g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  public void sizeChanged(int width, int height) {
    repaint();
  }

  public final void showPending() {
    if (nextScreen != null) {
      show(display, alert, nextScreen);
    } else if (previousScreen != null) {
      display.setCurrent(previousScreen);
    }
  }

  /**
   * Does nothing for a null target; with an alert, the alert shows first and the display moves on
   * to d once it is dismissed.
   */
  public static void show(Display display, Alert alert, Displayable d) {
    if (d != null) {
      if (alert != null) {
        display.setCurrent(alert, d);
      } else {
        display.setCurrent(d);
      }
    }
  }

  public void showNotify() {
    // Whatever display.getCurrent() returns at this moment becomes the screen showPending falls
    // back to when nextScreen is null.
    previousScreen = display.getCurrent();
    super.showNotify();
  }

  private void initTheme(Display display, Theme theme) {
    this.theme = theme != null ? theme : ThemeFactory.getTheme(display);
  }

}
