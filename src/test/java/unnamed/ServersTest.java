/*
 * Runs the server program in a child JVM and points the MIDlet at it through the HTTP proxy
 * properties, then checks the update, provider lookup, add-from-internet and messages jobs. Other
 * tests swap the proxy port for a refused port, a socket that never answers, or an in-process
 * server that returns an error body. These show how failures and pending fetches appear on screen.
 * The proxy port is set again before each test because tests leave it changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The jobs that reach CAT's servers, here the stand-in in stubs/, through the JVM's HTTP proxy settings. */
public class ServersTest extends MidletTest {

  private static Process servers;
  private static String serversPort;

  @BeforeClass
  public static void startServers() throws Exception {
    // Launches the server source file in a second JVM with port 0, so it binds a free port. Its
    // stderr is merged into the same stream that is read below.
    servers = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CATServers.java", "0")
        .redirectErrorStream(true).start();
    // Blocks until the child prints its first line, which ends with the bound port after the last
    // space.
    String line = new BufferedReader(new InputStreamReader(servers.getInputStream())).readLine();
    // Only the host is set once for the class; the port is set per test.
    System.setProperty("http.proxyHost", "127.0.0.1");
    serversPort = line.substring(line.lastIndexOf(' ') + 1);
  }

  @AfterClass
  public static void stopServers() {
    // Kills the child JVM so its server does not outlive the test run.
    servers.destroy();
  }

  @Before
  public void newPhone() {
    // Points the proxy back at the server, since tests leave the port aimed at a refusing, silent
    // or in-process server.
    System.setProperty("http.proxyPort", serversPort);
    fresh();
    // Each test therefore starts at the CAT Menu with no sites.
    define("abcdefg");
  }

  @Test
  public void getsProvidersAndAdverts() throws Exception {
    menu("Get CAT Updates");
    expectAlert("CAT Updates", "Update finished successfuly");
    menu("Add Site from Internet");
    waitFor("Add From Internet");
    // Gives the item command with the button item as its source, which opens the provider list.
    midlet.commandAction(midlet.get_itemGoToListSitesAction(), midlet.get_buttonSelectURL());
    List providers = (List) waitFor("Select Site");
    // The list holds the providers returned by the update, in the order checked here.
    assertEquals(2, providers.size());
    assertEquals("Example Bank", providers.getString(0));
    assertEquals("Example Mail", providers.getString(1));
    select(providers, "Example Mail");
    waitFor("Add From Internet");
    // Picking a provider fills the URL field with that provider's ID service address.
    assertEquals("http://www.examplemail.example/security/getid.asp", midlet.get_textSiteURLForIDDetails().getString());

    command(midlet.get_backCommand3(), current());
    addSite("Alpha", "carol", "alpha-secret", 0);
    expectMainScreen("Alpha,carol", "alpha-secret", 0);
    // The main screen's ticker carries the advert text fetched by the update.
    assertEquals("Example Bank now signs in with CAT codes", midlet.get_formMain().getTicker().getString());

    // the update server can't be reached: the failure shows on the Add form, and the providers and adverts stay
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    command(midlet.get_okCommand3(), current());
    menu("Get CAT Updates");
    // The failure text lands in the Add form's message item; no alert is awaited for it.
    await(midlet.get_stringMessage1()::getText, "ERROR: Connection refused");
    midlet.commandAction(midlet.get_itemGoToListSitesAction(), midlet.get_buttonSelectURL());
    // The providers from the earlier update are still listed after the failed one.
    assertEquals(2, ((List) waitFor("Select Site")).size());
    command(midlet.get_backCommand1(), midlet.get_listMenu());
    // The advert from the earlier update also survives the failed one.
    assertEquals("Example Bank now signs in with CAT codes", midlet.get_formMain().getTicker().getString());
  }

  private static void addFromInternet(String key, String url) {
    // waitFor makes sure the form is current before its two fields are filled and okCommand7
    // submits it.
    Displayable form = waitFor("Add From Internet");
    midlet.get_textUniqIDCode().setString(key);
    midlet.get_textSiteURLForIDDetails().setString(url);
    command(midlet.get_okCommand7(), form);
  }

  @Test
  public void addsSiteFromInternet() {
    menu("Add Site from Internet");
    // An empty key is refused with an alert.
    addFromInternet("", "http://www.examplebank.example/cat/getid.asp");
    expectAlert("Missing value", "Please enter the unique ID value");
    // The server answers this key with its unknown-key error, which appears in the form's message
    // item.
    addFromInternet("2002", "http://www.examplebank.example/cat/getid.asp");
    await(midlet.get_stringMessage1()::getText, "ERROR: unknown site key 2002");
    addFromInternet("1001", "http://www.examplebank.example/cat/getid.asp");
    // Key 1001 returns a site, user and secret, which are stored and shown at once on the main
    // screen.
    expectMainScreen("ExampleBank,alice", "bank-secret-01", 0);
  }

  @Test
  public void showsMyMessages() {
    menu("My Messages");
    Displayable form = waitFor("My Messages");
    command(midlet.get_itemGetMessages(), form);
    // The server turns the escaped \n in its data into a real newline, so the message arrives as
    // two lines.
    await(midlet.get_stringMessages()::getText, "Welcome to CAT Security.\nYour token is up to date.");
  }

  /**
   * The timeout fails the test instead of letting it hang if a pending fetch blocks the MIDlet.
   */
  @Test(timeout = 30000)
  public void staysResponsiveWhileAFetchIsPending() throws Exception {
    // a server on this machine that takes the requests and never answers them
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
      menu("Get CAT Updates");
      // The wait alert shows while the update is still pending, and Back from it leads on to the
      // menu.
      expectAlert("Waiting for data", "Please wait....");
      menu("My Messages");
      Displayable form = waitFor("My Messages");
      command(midlet.get_itemGetMessages(), form);
      // Checked without waiting: the command must return at once with the wait text while its
      // fetch hangs.
      assertEquals("Please wait.....", midlet.get_stringMessages().getText());
    }
  }

  @Test
  public void showsAnUpdateErrorOnTheAddForm() throws Exception {
    // An in-process server on a free loopback port that answers every path with status 200 and a
    // body starting with ERROR:.
    HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    failing.createContext("/", exchange -> {
      byte[] body = "ERROR: no updates today".getBytes(StandardCharsets.ISO_8859_1);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    failing.start();
    try {
      System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
      menu("Get CAT Updates");
      // The raw reply is read from the MIDlet's public field once the fetch ends; only then is the
      // wait alert dismissed.
      await(() -> midlet.mm_ReturnedHtml, "ERROR: no updates today");
      expectAlert("Waiting for data", "Please wait....");
      menu("Add Site from Internet");
      waitFor("Add From Internet");
      // The update error is kept and shown when the Add form opens later.
      assertEquals("ERROR: no updates today", midlet.get_stringMessage1().getText());
    } finally {
      // stop(0) in finally frees the port even when an assertion fails.
      failing.stop(0);
    }
  }
}
