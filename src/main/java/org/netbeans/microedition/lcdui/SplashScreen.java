/*
 * Splash canvas that leaves itself on a key press, a pointer press, or once delayMillis has passed
 * after it is shown. showNotify stamps shownAt and starts a timer thread that dismisses only if
 * shownAt still holds that thread's own stamp, so a later hideNotify or a new show makes older
 * timers do nothing. Dismissing sends dismissCommand to the listener, or calls showPending when
 * there is none.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;

import unnamed.BaseCanvas;

public class SplashScreen extends BaseCanvas {
  /**
   * Timer length in milliseconds, 5000 by default; zero or a negative value starts no timer,
   * leaving only key and pointer dismissal.
   */
  public int delayMillis;
  private long shownAt;
  private boolean dismissEnabled;
  public static final Command dismissCommand = new Command("Dismiss", Command.OK, 0);

  public SplashScreen(Display display)
                       throws IllegalArgumentException {
    super(display);
    this.delayMillis = 5000;
    this.dismissEnabled = true;
  }

  public void keyPressed(int keyCode) {
    if (dismissEnabled) {
      dismiss();
    }
  }

  public void pointerPressed(int x, int y) {
    if (dismissEnabled) {
      dismiss();
    }
  }

  public void showNotify() {
    super.showNotify();
    this.shownAt = System.currentTimeMillis();

    if (delayMillis > 0) {
      Thread t;
      // Copied into finals so each thread keeps the delay and stamp it started with, even if
      // delayMillis or shownAt change later.
      final int delay = delayMillis;
      final long startTime = shownAt;

      // enclose to inner class and detach
      t = new Thread() {
          public void run() {
            try {
              sleep(delay);
            } catch (InterruptedException e) {
            }
            // display will be switched only if this thread's
            // startTime is equal to SplashScreen.shownAt
            if (startTime == SplashScreen.this.shownAt) {
              // This runs on the timer thread, so the listener's commandAction is then called from
              // that thread rather than from key or pointer handling.
              dismiss();
            }
          }
        };
      t.start();
    }
  }

  public void hideNotify() {
    super.hideNotify();
    this.shownAt = System.currentTimeMillis();
  }

  private void dismiss() {
    CommandListener l = commandListener;
    
    if (l == null) {
      showPending();
    } else {
      l.commandAction(dismissCommand, this);
    }
  }

}
