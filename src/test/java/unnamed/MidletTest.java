package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts CATSecurity in MicroEmulator as the phone does, and drives its own commands and screens.
 */
public abstract class MidletTest {

  static CATSecurity midlet;

  /** Starts the MIDlet, on the record stores of the last start, and waits for the splash to hand over to "CAT Login". */
  static CATSecurity start() {
    if (MIDletBridge.getMicroEmulator() == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.CATSecurity"});
    } else {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    midlet = (CATSecurity) MIDletBridge.getCurrentMIDlet();
    waitFor("CAT Login");
    return midlet;
  }

  /** Starts the MIDlet as on a new phone, with no record stores. */
  static CATSecurity fresh() {
    if (MIDletBridge.getMicroEmulator() != null) {
      ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
    }
    return start();
  }

  static Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  /** Waits until what the call returns equals what is expected then. */
  static void await(Callable<?> actual, Callable<?> expected) {
    long end = System.currentTimeMillis() + 10000;
    Object a = null, e = null;
    try {
      do {
        a = actual.call();
        e = expected.call();
        if (String.valueOf(e).equals(String.valueOf(a))) {
          return;
        }
        Thread.sleep(20);
      } while (System.currentTimeMillis() < end);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    assertEquals(e, a);
  }

  static void await(Callable<?> actual, final Object expected) {
    await(actual, () -> expected);
  }

  /** Waits until the displayed screen has this title. */
  static Displayable waitFor(String title) {
    await(() -> current() == null ? null : current().getTitle().trim(), title);
    return current();
  }

  /** Waits for the alert with this title and text, then goes Back. */
  static void expectAlert(String title, String text) {
    Alert alert = (Alert) waitFor(title);
    await(alert::getString, text);
    command(midlet.get_backCommand4(), alert);
    await(() -> current() != alert, true);
  }

  /** Waits until this screen is displayed. */
  static Displayable show(Displayable d) {
    await(() -> current() == d, true);
    return d;
  }

  static void command(Command c, Displayable d) {
    midlet.commandAction(c, d);
  }

  /** Picks the entry with this text in an implicit list. */
  static void select(List list, String text) {
    select(list, text, List.SELECT_COMMAND);
  }

  /** Highlights the entry with this text in a list, then gives the command. */
  static void select(List list, String text, Command c) {
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(text)) {
        list.setSelectedIndex(i, true);
        command(c, list);
        return;
      }
    }
    fail(text + " is not in " + list.getTitle());
  }

  static void menu(String entry) {
    select((List) waitFor("CAT Menu"), entry);
  }

  /** First start: fills the password and its retype on the login form and gives Login. */
  static void tryDefine(String password, String retyped) {
    Displayable form = waitFor("CAT Login");
    midlet.get_textPW().setString(password);
    midlet.get_textRetypePW().setString(retyped);
    command(midlet.get_okCommand2(), form);
  }

  /** First start: defines the CAT password on the login form; the CAT Menu opens. */
  static void define(String password) {
    tryDefine(password, password);
    waitFor("CAT Menu");
  }

  /** Later start: enters the password on the "CAT Login" form. */
  static void login(String password) {
    midlet.get_textLoginPassword().setString(password);
    command(midlet.get_okCommand4(), waitFor("CAT Login"));
  }

  /** Fills "Add Site Manually" from the CAT Menu and saves it; kind 0 OTP, 1 Fixed, 2 OTP Num. */
  static void addSite(String name, String userId, String secret, int kind) {
    menu("Add Site Manually");
    Displayable form = waitFor("Site Details");
    midlet.get_textSiteName().setString(name);
    midlet.get_textUserID().setString(userId);
    midlet.get_textSecretData().setString(secret);
    midlet.get_choicePasswordType().setSelectedIndex(kind, true);
    command(midlet.get_okCommand6(), form);
  }

  /** Waits for the main screen to show this site and its code. */
  static void expectMainScreen(final String site, final String secret, final int kind) {
    waitFor("CAT Security");
    await(midlet.get_stringSite()::getText, site);
    await(midlet.get_stringOTP()::getText, () -> "OTP: " + code(secret, kind));
  }

  /** The code for this minute, computed apart from CodeGenerator. */
  static String code(String secret, int kind) throws Exception {
    if (kind == 1) {
      return secret;
    }
    long counter = (System.currentTimeMillis() / 1000 - 946684800L) / 60 + 180;
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    for (int i = 0; i < 4; i++) {
      sha1.update((byte) (counter >> (8 * i)));
    }
    byte[] digest = sha1.digest(secret.getBytes(StandardCharsets.ISO_8859_1));
    String hex = String.format("%02X%02X%02X", digest[17], digest[18], digest[19]);
    return kind == 2 ? String.valueOf(hex.hashCode()) : hex;
  }
}
