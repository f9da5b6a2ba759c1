/*
 * Checks the site screens behind a fresh password. These cover adding with its length and
 * duplicate rules, the code shown for each password type, updating, deleting, searching, and the
 * About form. Two tests go below the screens. One compares the Sha1 class with the platform's
 * SHA-1 across block padding boundaries. The other reads the site store directly to check that the
 * secret is kept encrypted under the CAT password.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

/** The site jobs, behind the CAT password, and the rules beneath them. */
public class SitesTest extends MidletTest {

  @Before
  public void newPhone() {
    fresh();
    // Every test starts with empty stores and the password abcdefg, which the encryption test
    // reuses to read the store.
    define("abcdefg");
  }

  /**
   * Adds a Fixed site and then an OTP site, going to the CAT Menu after each main screen, so Cloud
   * is always added before Alpha.
   */
  private static void twoSites() {
    addSite("Cloud", "bob", "cloud-secret", 1);
    expectMainScreen("Cloud,bob", "cloud-secret", 1);
    command(midlet.get_okCommand3(), current());
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    command(midlet.get_okCommand3(), current());
  }

  private static String[] entries(List list) {
    String[] entries = new String[list.size()];
    for (int i = 0; i < entries.length; i++) {
      entries[i] = list.getString(i);
    }
    return entries;
  }

  @Test
  public void addsSiteManually() {
    addSite("Al", "carol", "alpha-secret", 0);
    // A two-character name fails the name rule, and a seven-character secret fails the secret
    // rule. After each alert, Back on the current form leaves it.
    expectAlert("Invalid Site Name.", "Site Name has to have more then 3 characters. Please try again.");
    command(midlet.get_backCommand2(), current());
    addSite("Alpha", "carol", "1234567", 0);
    expectAlert("Invalid Secret Data.", "Secret Data has to have more then 7 characters. Please try again.");
    command(midlet.get_backCommand2(), current());
    twoSites();
    // The same name and user as a stored site counts as a duplicate even though the secret
    // differs.
    addSite("Alpha", "carol", "other-secret", 0);
    expectAlert("Duplicate Site.", "Site already exists.");
  }

  @Test
  public void mainScreenShowsTheCodeOfEachPasswordType() {
    String[] names = {"Otp Site", "Fixed Site", "Num Site"};
    for (int kind = 0; kind < 3; kind++) {
      // Kinds 0, 1 and 2 give the OTP, Fixed and OTP Num codes that code() computes for each.
      addSite(names[kind], "dave", "secret-" + kind + "-data", kind);
      expectMainScreen(names[kind] + ",dave", "secret-" + kind + "-data", kind);
      command(midlet.get_okCommand3(), current());
    }
    command(midlet.get_backCommand1(), current());
    // The gauge is compared with the seconds of the current minute. Taking the absolute gap mod 54
    // and requiring it below 6 tolerates a few seconds of lag, even across the minute's end.
    // Example: gauge 59 at second 2 gives a gap of 57, and 57 % 54 = 3, which passes.
    await(() -> Math.abs(midlet.get_gaugeCurrentTime().getValue() - System.currentTimeMillis() / 1000 % 60) % 54 < 6, true);
  }

  @Test
  public void updatesThePickedSite() {
    twoSites();
    menu("Update Site");
    List sites = (List) waitFor("Update Site");
    // Alpha is listed before Cloud although Cloud was added first.
    assertArrayEquals(new String[] {"Alpha,carol", "Cloud,bob"}, entries(sites));
    select(sites, "Cloud,bob", midlet.get_okCommand11());
    Displayable form = show(midlet.get_formUpdateSite());
    // The update form opens filled with the picked site's stored secret.
    assertEquals("cloud-secret", midlet.get_textUpdSecretData().getString());
    midlet.get_textUpdSiteName().setString("CloudY");
    // A retype that differs only in case is rejected, so the match is case-sensitive.
    midlet.get_textUpdRetypeSD().setString("cloud-secreT");
    command(midlet.get_okCommand9(), form);
    expectAlert("Invalid Secret Data.", "Retyped Secret Data does not match. Please try again.");
    midlet.get_textUpdRetypeSD().setString("cloud-secret");
    // show waits for the form to come back after the alert before the command is given again.
    command(midlet.get_okCommand9(), show(form));
    // Renaming keeps the user, the secret and the Fixed type.
    expectMainScreen("CloudY,bob", "cloud-secret", 1);
    command(midlet.get_okCommand3(), current());
    menu("Update Site");
    assertArrayEquals(new String[] {"Alpha,carol", "CloudY,bob"}, entries((List) waitFor("Update Site")));
  }

  @Test
  public void deletesThePickedSite() throws Exception {
    twoSites();
    // a record that no longer decodes stays out of the list, and the others keep their records
    RecordStore.openRecordStore("SiteManagerName1", false).addRecord(new byte[] {0, 9}, 0, 2);
    menu("Delete Site");
    List sites = (List) waitFor("Delete Site");
    select(sites, "Cloud,bob", midlet.get_okCommand11());
    // Cancel on the confirmation returns to the list with both entries.
    command(midlet.get_cancelCommand1(), waitFor("Select OK to continue"));
    waitFor("Delete Site");
    assertArrayEquals(new String[] {"Alpha,carol", "Cloud,bob"}, entries(sites));
    select(sites, "Cloud,bob", midlet.get_okCommand11());
    command(midlet.get_okCommand8(), waitFor("Select OK to continue"));
    // Awaited because the list refreshes after the delete; only Alpha remains.
    await(() -> String.join(";", entries(sites)), "Alpha,carol");
    select(sites, "Alpha,carol", midlet.get_okCommand11());
    command(midlet.get_okCommand8(), waitFor("Select OK to continue"));
    menu("Delete Site");
    // With both sites gone, the menu entry gives this alert even though the undecodable record is
    // still in the store.
    expectAlert("Delete Sites", "There are no sites yet.");
  }

  private static void openSearch() {
    // The command is given with the main screen's string item as source, which opens the search
    // form.
    midlet.commandAction(midlet.get_cmdOpenSearchSite(), midlet.get_stringOpenSearchSite1());
    show(midlet.get_formSearchSite());
  }

  @Test
  public void changesTheCurrentSite() {
    twoSites();
    command(midlet.get_backCommand1(), current());
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    openSearch();
    ChoiceGroup results = midlet.get_choiceSearchList();
    assertEquals(2, results.size());
    // "cl" matches Cloud,bob only when case is ignored and matches nothing in Alpha,carol, so one
    // result remains.
    midlet.get_textSearchFor().setString("cl");
    command(midlet.get_okCommand10(), current());
    await(results::size, 1);
    assertEquals("Cloud,bob", results.getString(0));
    // MicroEmulator loses the form's focus when it is shown again over itself: back, and open it anew
    command(midlet.get_backCommand7(), current());
    waitFor("CAT Security");
    openSearch();
    // The filtered result is kept when the form is opened again.
    assertEquals("Cloud,bob", results.getString(0));
    // a phone's keys: down to the result, then fire
    for (int gameAction : new int[] {Canvas.DOWN, Canvas.FIRE}) {
      // Sends the device's key codes for these game actions through the emulator's display access.
      MIDletBridge.getMIDletAccess(midlet).getDisplayAccess()
          .keyPressed(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
    }
    expectMainScreen("Cloud,bob", "cloud-secret", 1);
  }

  @Test
  public void showsAbout() {
    menu("About");
    Form about = (Form) waitFor("About CAT");
    // The About form's first item is an image item whose image has loaded.
    assertNotNull(((ImageItem) about.get(0)).getImage());
    assertTrue(midlet.get_stringItem2().getText().contains("software token"));
    command(midlet.get_backCommand5(), about);
    waitFor("CAT Menu");
  }

  @Test
  public void sha1MatchesMessageDigest() throws Exception {
    StringBuilder input = new StringBuilder();
    // Besides 0, 3 and 200 bytes, these hit the 64-byte block edges. 55 bytes is the most that
    // leaves room for the pad byte and the 8-byte length in one block, so 56 needs a second block,
    // and 64 and 65 sit on either side of a full block.
    for (int length : new int[] {0, 3, 55, 56, 64, 65, 200}) {
      while (input.length() < length) {
        // The input grows across iterations, cycling from a to z, so each length extends the
        // previous string.
        input.append((char) ('a' + input.length() % 26));
      }
      Sha1 sha1 = new Sha1();
      sha1.reset();
      sha1.updateString(input.toString());
      // After finish, the public digest field holds the result that is compared below.
      sha1.finish();
      MessageDigest expected = MessageDigest.getInstance("SHA-1");
      // ISO-8859-1 turns each input char into one byte, the same bytes the Sha1 class is fed.
      assertArrayEquals("length " + length, expected.digest(input.toString().getBytes(StandardCharsets.ISO_8859_1)), sha1.digest);
    }
  }

  @Test
  public void storedSecretIsEncryptedUnderThePassword() throws Exception {
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    RecordStore store = RecordStore.openRecordStore("SiteManagerName1", false);
    RecordEnumeration records = store.enumerateRecords(null, null, false);
    // One site gives exactly one record in the site store.
    assertEquals(1, records.numRecords());
    String stored = new String(records.nextRecord(), StandardCharsets.ISO_8859_1);
    assertTrue(stored.contains("Alpha"));
    // The site name is stored readable, but the secret is not.
    assertFalse(stored.contains("alpha-secret"));
    // RecordCache opened with the CAT password gets the secret back, while another password yields
    // a different secret from the same record.
    assertEquals("alpha-secret", ((ServiceInfo) new RecordCache("SiteManagerName1", "abcdefg").entries.elementAt(0)).secret);
    assertFalse("alpha-secret".equals(((ServiceInfo) new RecordCache("SiteManagerName1", "otherpw").entries.elementAt(0)).secret));
  }
}
