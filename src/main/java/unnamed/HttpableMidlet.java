/*
 * MIDlet base that fetches a URL on a background thread and hands the text to onHtmlReceived.
 * getHttpUrl stores the URL in mm_Url and starts a worker that runs this object; the worker reads
 * the whole response and calls onHtmlReceived on that worker thread with either the page or an
 * error string.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public abstract class HttpableMidlet extends MIDlet implements Runnable
{
  public abstract void onHtmlReceived(String page);

  private Thread worker;
  public String mm_Url;
  public String mm_ReturnedHtml;

  public void getHttpUrl(String url)
  {
    this.mm_Url = url;
    this.worker = new Thread(this);
    try {
      this.worker.start();
    }
    catch (Exception e) {
      e.getMessage();
    }
  }

  public void run() {
    fetchAndDeliver();
  }

  /**
   * Synchronized on the MIDlet, so overlapping requests run one after another; only an IOException
   * becomes an "ERROR: " string, and any other exception ends the thread without a callback.
   */
  private synchronized void fetchAndDeliver() {
    String result = null;
    try {
      mm_ReturnedHtml = fetch(mm_Url);
    } catch (IOException e) {
      result = "ERROR: " + e.getMessage();
    }
    onHtmlReceived((result == null) ? mm_ReturnedHtml : result);
    worker = null;
  }

  private static String fetch(String url)
                      throws IOException {

    StringBuffer sb = new StringBuffer();
    InputStream is = null;
    HttpConnection c = null;

    try {
      int ch;
      long len = 0;

      c = (HttpConnection)Connector.open(url);
      is = c.openInputStream();

      if ((len = c.getLength()) != -1) {
        // With a known length exactly len reads are attempted; an early end of stream only stops
        // the appending.
        for (int i = 0; i < len; i++) {
          if ((ch = is.read()) != -1) {
            // Each byte becomes one char with no charset decoding, so a multi-byte character
            // arrives as several chars.
            sb.append((char) ch);
          }
        }
      } else {
        while ((ch = is.read()) != -1) {
          is.available();
          sb.append((char) ch);
        }
      }
      return sb.toString();
    } finally {
      if (is != null) {
        is.close();
      }
      if (c != null) {
        c.close();
      }
    }
  }
}
