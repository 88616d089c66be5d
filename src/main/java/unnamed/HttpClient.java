package unnamed;

import com.nokia.mid.appl.search.SearchListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request to a server, logged under the given tag: GET, or POST when there is a body.
 */
public class HttpClient {
   private final Logger log;
   private HttpConnection connection;
   private InputStream input;
   private Timer timer;

   public HttpClient(String tag) {
      log = new Logger(tag);
   }

   /**
    * Sends a search request (a POST body is form-encoded) and returns the response body;
    * the connection stays open until close(). After timeout ms (if > 0) the connection is closed.
    * The listener (the engine that asked for the page) is not used.
    */
   public InputStream request(String url, String postBody, SearchListener listener, int timeout) throws IOException {
      // The timer calls close() from its own thread after timeout ms. close() cancels the timer.
      if (timeout > 0) {
         timer = new Timer();
         timer.schedule(new TimerTask() {
            public void run() {
               log.log("timeout");
               close();
            }
         }, timeout);
      }
      // getBytes() uses the platform default encoding here, unlike post(), which asks for UTF-8.
      return open(url, (postBody == null) ? null : postBody.getBytes(), "application/x-www-form-urlencoded");
   }

   /**
    * POSTs an XML document (UTF-8) and returns the whole response, or null if the request failed.
    */
   public StringBuffer post(String url, String xml) {
      try {
         byte[] body;
         try {
            body = xml.getBytes("UTF-8");
         } catch(UnsupportedEncodingException e) {
            // Falls back to the default encoding when UTF-8 is not supported.
            body = xml.getBytes();
         }
         InputStream in = open(url, body, "text/xml");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buf = new byte[1024];
         int n;
         while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
         }
         // The response is decoded with the platform default encoding.
         return new StringBuffer(new String(bytes.toByteArray()));
      } catch(IOException e) {
         log.logError(e);
         return null;
      } finally {
         // Runs after the body has been fully read, and also on failure.
         close();
      }
   }

   /**
    * GETs url + query; true if the server answered 200 OK.
    */
   public boolean send(String url, String query) {
      try {
         // Only the status matters. A non-200 answer throws in open() and so returns false, and
         // the body is never read.
         open(url + query, null, null);
         return true;
      } catch(IOException e) {
         log.logError(e);
         return false;
      } finally {
         close();
      }
   }

   /**
    * Each field is nulled after closing, so repeated calls do nothing more.
    */
   public void close() {
      if (timer != null) {
         timer.cancel();
         timer = null;
      }
      try {
         if (input != null) {
            input.close();
         }
         if (connection != null) {
            connection.close();
         }
      } catch(IOException e) {
         log.logError(e);
      }
      input = null;
      connection = null;
   }

   private InputStream open(String url, byte[] body, String contentType) throws IOException {
      log.log(((body == null) ? "GET " : "POST ") + url);
      // Stored in the field first, so close() can reach the connection even if a later step
      // throws.
      HttpConnection connection = this.connection = (HttpConnection) Connector.open(url);
      if (body != null) {
         connection.setRequestMethod(HttpConnection.POST);
         connection.setRequestProperty("Content-Type", contentType);
         // This is the length in bytes, not characters.
         connection.setRequestProperty("Content-Length", "" + body.length);
         OutputStream out = connection.openOutputStream();
         out.write(body);
         out.close();
      }
      int code = connection.getResponseCode();
      log.log("response " + code);
      // On this throw the connection stays in the field until close().
      if (code != HttpConnection.HTTP_OK) {
         throw new IOException("HTTP " + code);
      }
      input = connection.openInputStream();
      return input;
   }
}
