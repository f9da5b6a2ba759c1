/*
 * Returns a new Theme around the given Display on each call.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class ThemeFactory {

  public static Theme getTheme(Display display) {
    return new Theme(display);
  }
}
