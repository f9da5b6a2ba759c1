package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs that reach CAT's servers, here the stand-in in stubs/, through the JVM's HTTP proxy settings. */
public class ServersTest extends MidletTest {

  private static Process servers;

  @BeforeClass
  public static void startServers() throws Exception {
    servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CATServers.java", "0")
        .redirectErrorStream(true).start();
    String line = new BufferedReader(new InputStreamReader(servers.getInputStream())).readLine();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
  }

  @AfterClass
  public static void stopServers() {
    servers.destroy();
  }

  @Before
  public void newPhone() {
    fresh();
    define("abcdefg");
  }

  @Test
  public void getsProvidersAndAdverts() {
    menu("Get CAT Updates");
    expectAlert("CAT Updates", "Update finished successfuly");
    menu("Add Site from Internet");
    waitFor("Add From Internet");
    midlet.commandAction(midlet.get_itemGoToListSitesAction(), midlet.get_buttonSelectURL());
    List providers = (List) waitFor("Select Site");
    assertEquals(2, providers.size());
    assertEquals("Example Bank", providers.getString(0));
    assertEquals("Example Mail", providers.getString(1));
    select(providers, "Example Mail");
    waitFor("Add From Internet");
    assertEquals("http://www.examplemail.example/security/getid.asp", midlet.get_textSiteURLForIDDetails().getString());

    command(midlet.get_backCommand3(), current());
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    assertEquals("Example Bank now signs in with CAT codes", midlet.get_formMain().getTicker().getString());
  }

  private static void addFromInternet(String key, String url) {
    Displayable form = waitFor("Add From Internet");
    midlet.get_textUniqIDCode().setString(key);
    midlet.get_textSiteURLForIDDetails().setString(url);
    command(midlet.get_okCommand7(), form);
  }

  @Test
  public void addsSiteFromInternet() {
    menu("Add Site from Internet");
    addFromInternet("", "http://www.examplebank.example/cat/getid.asp");
    expectAlert("Missing value", "Please enter the unique ID value");
    addFromInternet("2002", "http://www.examplebank.example/cat/getid.asp");
    await(midlet.get_stringMessage1()::getText, "ERROR: unknown site key 2002");
    addFromInternet("1001", "http://www.examplebank.example/cat/getid.asp");
    expectMainScreen("ExampleBank,alice", "bank-secret-01", 0);
  }

  @Test
  public void showsMyMessages() {
    menu("My Messages");
    Displayable form = waitFor("My Messages");
    command(midlet.get_itemGetMessages(), form);
    await(midlet.get_stringMessages()::getText, "Welcome to CAT Security.\nYour token is up to date.");
  }
}
