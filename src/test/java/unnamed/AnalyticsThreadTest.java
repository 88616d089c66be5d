/*
 * Checks the usage-log requests the program sends through the JVM's http proxy properties. setUp
 * boots the phone, starts an in-process HttpServer on a free port that records each request URI
 * and answers "OK" with the current status, and points http.proxyHost and http.proxyPort at it;
 * tearDown puts back the earlier values and stops it. search() logs one search through a
 * SearchExecutor built from the bundled plugin, and line() waits for a given number of requests
 * and splits one into its query parameters.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.SearchExecutor;
import com.nokia.mid.appl.search.plugins.SearchPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import testsupport.Phone;

/** The usage log reaches log.example through the JVM's http proxy setting, as in run.sh; here the proxy records it. */
public class AnalyticsThreadTest {

    /**
     * Filled on the server's threads while the test thread reads it; Vector's methods are
     * synchronized.
     */
    private final Vector requests = new Vector();
    /**
     * The status every proxied request gets; logLevelAndFailedSend sets 500 to make sends fail.
     */
    private int status = 200;
    private HttpServer proxy;
    /**
     * Read when the test object is built, before setUp changes them, so tearDown can restore or
     * clear each one.
     */
    private final String[] proxyWas = {System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort")};

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        System.setProperty("microedition.locale", "en-US");
        // Port 0 lets the system pick a free port, read back when the proxy port property is set.
        proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests.addElement(exchange.getRequestURI().toString());
                // The length 2 matches the "OK" body written next.
                exchange.sendResponseHeaders(status, 2);
                OutputStream out = exchange.getResponseBody();
                out.write("OK".getBytes());
                out.close();
            }
        });
        proxy.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
        // Every test starts at 1001, and tearDown sets it back, as the log level is shared app
        // state.
        AppSettings.getInstance().setLogLevel(1001);
        new SearchMIDlet();
    }

    @After
    public void tearDown() {
        String[] keys = {"http.proxyHost", "http.proxyPort"};
        for (int i = 0; i < keys.length; i++) {
            if (proxyWas[i] == null) {
                System.clearProperty(keys[i]);
            } else {
                System.setProperty(keys[i], proxyWas[i]);
            }
        }
        proxy.stop(0);
        AppSettings.getInstance().setLogLevel(1001);
        MIDletBridge.setCurrentMIDlet(null);   // the SearchMIDlet made here is never started
    }

    private void search(String query) {
        // The plugin's parser gets the query that the log line must carry as q.
        SearchPlugin plugin = PluginXmlParser.parseSearchPlugin(new PluginLoader(null, null).readResource("/nokiasearch.xml"), 1005);
        plugin.parser.setQuery(query);
        // "search" and 0 come back as the cmd and offset parameters of the logged line.
        new SearchExecutor(null, plugin).logSearch("search", "", 0);
    }

    private Map line(int count, int index) throws InterruptedException {
        // Polls at most 100 × 50 ms = 5 s, then asserts exactly count requests, so an extra one
        // fails too.
        for (int i = 0; i < 100 && requests.size() < count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, requests.size());
        String uri = (String) requests.elementAt(index);
        String base = "http://log.example/advertservlet/advert?";
        assertTrue(uri, uri.startsWith(base));
        Map params = new HashMap();
        // For example "cmd=search&q=a&&v=1" splits into "cmd=search", "q=a", "", "v=1"; the empty
        // piece has no '=' and is skipped.
        String[] pairs = uri.substring(base.length()).split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {   // no_userid leaves "&&" where phoneid was
                params.put(pairs[i].substring(0, eq), pairs[i].substring(eq + 1));
            }
        }
        return params;
    }

    /** The start is queued and goes out, first, with the next search. */
    @Test
    public void startAndSearchReachTheLogServer() throws Exception {
        new SearchMIDlet().reportStartup();   // as SearchMIDlet.initialize ends
        // Nothing reaches the proxy within 100 ms: the startup report waits for the next send.
        Thread.sleep(100);
        assertEquals(0, requests.size());
        search("hotel spa");
        // Two requests are expected, the startup first; the search's "hotel spa" arrives encoded
        // as hotel%20spa.
        Map start = line(2, 0);
        assertEquals("startup", start.get("cmd"));
        assertEquals("S40_1.0.0", start.get("APPVERSION"));
        assertEquals("Unknown", start.get("phoneid"));
        assertEquals("en", start.get("language"));
        assertEquals("R", start.get("release"));
        assertEquals("1", start.get("v"));
        assertEquals("0", start.get("tz"));
        Map search = line(2, 1);
        assertEquals("search", search.get("cmd"));
        assertEquals("hotel%20spa", search.get("q"));
        assertEquals("nokiasearch", search.get("uid"));
        assertEquals("0", search.get("offset"));
        assertEquals("Unknown", search.get("phoneid"));
    }

    /** The server's logLevel cookie: no_userid drops the phone id, none stops the log; a failed send stops it too. */
    @Test
    public void logLevelAndFailedSend() throws Exception {
        String cookie = "<configurationResponse><cookies><cookie key=\"logLevel\"><value>%s</value></cookie></cookies></configurationResponse>";
        // The cookie template's %s is replaced by the level name, and the XML is parsed as the
        // configuration answer; no_userid yields level 1002.
        new UpdateManager().applyLogLevel(PluginXmlParser.createParser(new ByteArrayInputStream(cookie.replaceAll("%s", "no_userid").getBytes())));
        assertEquals(1002, AppSettings.getInstance().getLogLevel());
        search("a");
        assertNull(line(1, 0).get("phoneid"));

        new UpdateManager().applyLogLevel(PluginXmlParser.createParser(new ByteArrayInputStream(cookie.replaceAll("%s", "none").getBytes())));
        // After "none" the count stays at 1 once 200 ms have passed, so search b sent nothing.
        search("b");
        Thread.sleep(200);
        assertEquals(1, requests.size());

        AppSettings.getInstance().setLogLevel(1001);
        status = 500;
        search("c");
        // The 500 answer makes the send fail; the level is polled up to 5 s until it reads 1009.
        for (int i = 0; i < 100 && AppSettings.getInstance().getLogLevel() != 1009; i++) {
            Thread.sleep(50);
        }
        assertEquals(1009, AppSettings.getInstance().getLogLevel());
    }
}
