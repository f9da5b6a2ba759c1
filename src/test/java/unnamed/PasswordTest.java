/*
 * Drives the password screens end to end in the emulator. Each test starts from empty record
 * stores and defines a password, and most tests restart the MIDlet on the same stores to check
 * what was saved. The tests cover wrong logins, the shutdown on the third wrong login and a
 * password change. They also cover the idle lock, reached by ageing a private timestamp, and the
 * exit commands. Results are checked through alerts, screen titles, and record store close events
 * caught by a listener.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.MemoryRecordStoreManager;

/** The password jobs: login on a later start, lockout, Change CAT Password, idle lock and exit. */
public class PasswordTest extends MidletTest {

  @Before
  public void newPhone() {
    // Deletes the emulator's memory record stores before each test, so every test begins at the
    // first-start login and must define a password.
    fresh();
  }

  /** Defines the password, adds a site and leaves CAT from the main screen; then starts it again. */
  private static void siteAndRestart() {
    define("secret1");
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    // Exit from the main screen ends the MIDlet, and start() then re-initialises it on the same
    // memory stores.
    command(midlet.get_exitCommand3(), current());
    start();
  }

  @Test
  public void logsInOnLaterStart() {
    siteAndRestart();
    // The password field's label confirms which login form the restart shows.
    assertEquals("Enter CAT Password", midlet.get_textLoginPassword().getLabel());
    login("secret2");
    // A wrong password gives an alert. After Back the login form is current again, so the right
    // password can still be entered.
    expectAlert("Wrong password.", "Password did not match. Please try again.");
    login("secret1");
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
  }

  @Test
  public void shutsDownOnTheThirdWrongPassword() {
    siteAndRestart();
    login("wrong-1");
    expectAlert("Wrong password.", "Password did not match. Please try again.");
    login("wrong-2");
    expectAlert("Wrong password.", "Password did not match. Please try again.");
    login("wrong-3");
    // The third wrong try gives the same alert title as the first two, but with the shutdown text
    // instead of the retry text.
    Alert alert = (Alert) waitFor("Wrong password.");
    await(alert::getString, "Too many Login tries.CAT will shutdown now.");
    // Kept so the wait below can tell when the emulator's current MIDlet is no longer this one.
    CATSecurity ended = midlet;
    // on the event thread, as the phone gives it: once the MIDlet has ended, its Display is gone
    new Thread(() -> command(midlet.get_backCommand4(), alert)).start();
    // Passes once the emulator has dropped the ended MIDlet, and fails the test after await's
    // ten-second limit otherwise.
    await(() -> MIDletBridge.getCurrentMIDlet() != ended, true);
  }

  private static void changePassword(String password, String retyped) {
    // show waits for this exact form instance to be current before the fields are filled.
    Displayable form = show(midlet.get_formChangePassword());
    midlet.get_textNewPassword().setString(password);
    midlet.get_textNewPasswordRetype().setString(retyped);
    command(midlet.get_okChangePassword(), form);
  }

  @Test
  public void changesThePassword() {
    define("secret1");
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    // From the main screen this command leads to the CAT Menu that menu() waits for.
    command(midlet.get_okCommand3(), current());
    menu("Advanced Menu");
    select(midlet.get_listAdvancedMenu(), "Change CAT Password");
    // Five characters fail the length rule and a differing retype fails the match rule, so only
    // the third try succeeds.
    changePassword("short", "short");
    expectAlert("Invalid password.", "Password has to have more then 6 characters. Please try again.");
    changePassword("secret9", "secret8");
    expectAlert("Invalid password.", "Retyped Password does not match. Please try again.");
    changePassword("secret9", "secret9");
    expectAlert("Change password.", "Password was changed successfuly. Remember your new password for your next Login.");
    // The exit and restart prove the new password was stored: the old one is rejected and the new
    // one opens the main screen with the site kept.
    command(midlet.get_exitCommand5(), waitFor("CAT Menu"));
    start();
    login("secret1");
    expectAlert("Wrong password.", "Password did not match. Please try again.");
    login("secret9");
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
  }

  @Test
  public void locksWhenIdle() throws Exception {
    define("secret1");
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    Field lastActivity = CATSecurity.class.getDeclaredField("lastActivity");
    lastActivity.setAccessible(true);
    ((Date) lastActivity.get(midlet)).setTime(System.currentTimeMillis() - 4 * 60 * 1000);
    Alert alert = (Alert) waitFor("CAT Closing.");
    await(alert::getString, "The CAT was left open for more then: 3 minutes. For safty, you'll need to enter your password again.");
    command(midlet.get_backCommand4(), alert);
    // After the lock, the same password opens the main screen again with the site still there.
    login("secret1");
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
  }

  /**
   * Holds the latest event type for each store name, overwritten on each event; exit() reads it
   * through await.
   */
  private static final Map<String, Integer> lastEvent = new ConcurrentHashMap<String, Integer>();

  @Test
  public void exitEndsTheMidletAndClosesItsStores() {
    ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).setRecordListener(new ExtendedRecordListener() {
      public void recordStoreEvent(int type, long timestamp, String recordStoreName) {
        // Only store-level events are recorded; the per-record callbacks do nothing.
        lastEvent.put(recordStoreName, type);
      }
      public void recordEvent(int type, long timestamp, RecordStore recordStore, int recordId) {}
      public void recordAdded(RecordStore recordStore, int recordId) {}
      public void recordChanged(RecordStore recordStore, int recordId) {}
      public void recordDeleted(RecordStore recordStore, int recordId) {}
    });
    // Exit from the first-start login form is expected to close only CatManagerName1. The CAT Menu
    // and main screen exits must close SiteManagerName1 as well.
    exit(midlet.get_exitCommand2(), "CatManagerName1");
    start();
    define("secret1");
    exit(midlet.get_exitCommand5(), "CatManagerName1", "SiteManagerName1");
    start();
    login("secret1");
    waitFor("CAT Menu");
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    exit(midlet.get_exitCommand3(), "CatManagerName1", "SiteManagerName1");
    start();
    // The later-start login form, before any password is given, is expected to close only
    // CatManagerName1.
    exit(midlet.get_exitCommand4(), "CatManagerName1");
  }

  private static void exit(Command exit, String... stores) {
    CATSecurity ended = midlet;
    // The command runs on the test thread and returns. The waits below follow the emulator until
    // the MIDlet is gone and each named store's last event is a close.
    command(exit, current());
    await(() -> MIDletBridge.getCurrentMIDlet() != ended, true);
    for (String store : stores) {
      await(() -> lastEvent.get(store), ExtendedRecordListener.RECORDSTORE_CLOSE);
    }
  }
}
