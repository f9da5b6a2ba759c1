/*
 * Stand-in for CAT's servers, which can't be had here: the update server, the providers'
 * ID services and the messages page, answered from the data file cat-servers.txt beside it.
 * It answers as an HTTP proxy does (requests with absolute URIs), so the MIDlet reaches it
 * through http.proxyHost / http.proxyPort with the host names in its code unchanged.
 * Run: java stubs/CATServers.java <port>   (port 0 takes a free one; the port is printed)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class CATServers {

  private final List<String[]> data = new ArrayList<>();

  CATServers(Path file) throws IOException {
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      if (!line.isEmpty() && !line.startsWith("#")) {
        data.add(line.split("\\|", -1));
      }
    }
  }

  /** Lines of the data file with this kind, as fields. */
  private List<String[]> lines(String kind) {
    List<String[]> found = new ArrayList<>();
    for (String[] fields : data) {
      if (fields[0].equals(kind)) {
        found.add(fields);
      }
    }
    return found;
  }

  private String text(String kind) {
    return lines(kind).get(0)[1].replace("\\n", "\n");
  }

  /** The answer to a GET of this URL (without its query) and site key, or null where none serves it. */
  String answer(String url, String id) {
    if (url.equals(text("update-url"))) {
      StringBuilder sb = new StringBuilder();
      for (String[] provider : lines("provider")) {
        sb.append("Site=").append(provider[1]).append("&URL=").append(provider[2]).append("&");
      }
      return sb.append("Adverts:").append(text("adverts")).toString();
    }
    if (url.equals(text("messages-url"))) {
      return text("messages");
    }
    for (String[] provider : lines("provider")) {
      if (url.equals(provider[2])) {
        for (String[] account : lines("account")) {
          if (account[1].equals(provider[1]) && account[2].equals(id)) {
            return "Site=" + account[3] + "&UserID=" + account[4] + "&SecretData=" + account[5] + "&URL=" + url;
          }
        }
        return "ERROR: unknown site key " + id;
      }
    }
    return null;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String uri = exchange.getRequestURI().toString();
    int query = uri.indexOf('?');
    String id = "";
    if (query >= 0 && uri.startsWith("id=", query + 1)) {
      id = URLDecoder.decode(uri.substring(query + 4), "UTF-8");
    }
    String body = answer(query >= 0 ? uri.substring(0, query) : uri, id);
    byte[] bytes = (body == null ? "Not found: " + uri : body).getBytes(StandardCharsets.ISO_8859_1);
    exchange.getResponseHeaders().set("Content-Type", "text/plain");
    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  public static void main(String[] args) throws IOException {
    CATServers servers = new CATServers(Paths.get(args.length > 1 ? args[1] : "stubs/cat-servers.txt"));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", servers::handle);
    server.start();
    System.out.println("CAT servers stand-in on port " + server.getAddress().getPort());
  }
}
