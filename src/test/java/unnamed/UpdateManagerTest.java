package unnamed;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.xml.sax.InputSource;

import com.nokia.mid.appl.search.ActionRequest;
import com.nokia.mid.appl.search.SearchMIDlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import testsupport.Phone;

/** The stand-in's answer (stubs/server): install nokiatravel and update yahoo (not forced), remove baidu (forced), app 1.1.0. */
public class UpdateManagerTest {

    private final Vector accepted = new Vector();
    private SearchMIDlet midlet;

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
        System.setProperty("microedition.locale", "en-US");
        AppSettings.setLocation("310");
        midlet = new SearchMIDlet();
    }

    @After
    public void tearDown() {
        AppSettings.setLocation(null);   // a static cache outlives the emptied record stores
        MIDletBridge.setCurrentMIDlet(null);   // the SearchMIDlet made here is never started
    }

    private UpdateManager manager() {
        UpdateManager manager = new UpdateManager();
        manager.setCallback(new ActionRequestHandler() {
            public boolean apply(ActionRequest action) {
                accepted.addElement(action.target + " " + action.getType() + " " + action.version + " " + action.uri);
                return true;
            }
        });
        Hashtable plugins = new Hashtable();
        plugins.put("nokiasearch", "1.0");
        plugins.put("yahoo", "1.0");
        plugins.put("baidu", "1.0");
        manager.buildConfigRequest(plugins, midlet);
        return manager;
    }

    private String take() {
        String all = accepted.toString();
        accepted.removeAllElements();
        return all;
    }

    /** The update check as at the first start (busy: no question): the plugins change in the stores, the new version is told. */
    @Test
    public void updateCheckInstallsUpdatesAndRemoves() {
        PluginLoader loader = new PluginLoader(midlet, null);
        loader.installPlugins();
        midlet.setUserBusy(true);
        assertNotNull(loader.checkForUpdates(midlet, false));
        CategoryCache cache = CategoryCache.getInstance();
        assertEquals("Travel", cache.findCategoryOf("nokiatravel"));
        assertEquals("1.1", PluginXmlParser.extractVersion(cache.getItemXml("yahoo").getBytes()));
        assertEquals("", cache.getItemXml("baidu"));
        assertEquals("removed", loader.getRemoved().get("baidu"));
        assertTrue(Phone.platformRequests.contains("http://localhost:8090/NokiaSearch.jad"));
        String updated = UpdatedServices.getInstance().getValue();
        assertTrue(updated, updated.indexOf("Nokia Travel Travel (1.0)") >= 0 && updated.indexOf("Yahoo! Images Images (1.1)") >= 0);
    }

    /** Forced actions at once, the others after the question; silent checks keep them for the next start. */
    @Test
    public void forcedFirstOthersAfterQuestionOrAtNextStart() {
        String baidu = "baidu remove 1.0 ";
        String[] rest = {"nokiatravel install 1.0 http://localhost:8090/plugins/nokiatravel.xml",
                "yahoo update 1.1 http://localhost:8090/plugins/yahoo.xml",
                "0x20009b78 update 1.1.0 http://localhost:8090/NokiaSearch.jad"};
        UpdateManager manager = manager();
        assertEquals(3, manager.checkForUpdates(false));
        assertEquals(4, manager.getPendingCount());
        manager.applyForcedActions();
        assertEquals("[" + baidu + "]", take());
        manager.flushActions();
        String flushed = take();
        assertEquals(flushed, 3, flushed.split(", ").length);
        for (int i = 0; i < rest.length; i++) {
            assertTrue(flushed, flushed.indexOf(rest[i]) >= 0);
        }

        // silent: stored (a second check adds nothing), forced ones applied at the next start, the rest on "Yes"
        assertEquals(4, manager().checkForUpdates(true));
        assertEquals(4, manager().checkForUpdates(true));
        assertEquals(4, new RecordStoreHelper().getRecordCount("actions"));
        manager = manager();
        manager.loadAndSyncActions();
        assertEquals("[baidu remove null ]", take());
        assertEquals(3, new RecordStoreHelper().getRecordCount("actions"));
        manager.loadPendingActions();
        assertEquals(3, take().split(", ").length);
        assertFalse(UpdateManager.hasActions());

        // a remove action without uri is kept too
        Vector actions = new Vector();
        actions.addElement(new ActionRequest("msn", "remove", "true"));
        manager.saveActions(actions);
        manager.loadAndSyncActions();
        assertEquals("[msn remove null ]", take());
    }

    /** The application update is offered only when newer than the installed version; nothing new: status 2, no message. */
    @Test
    public void appVersionAndNoUpdates() {
        AppSettings.setAppVersion("1.1.0");
        UpdateManager manager = manager();
        assertEquals(3, manager.checkForUpdates(false));
        assertEquals(3, manager.getPendingCount());

        Hashtable current = new Hashtable();
        current.put("nokiatravel", "1.0");
        current.put("yahoo", "1.1");
        manager = manager();
        manager.buildConfigRequest(current, midlet);
        assertEquals(2, manager.checkForUpdates(false));
        assertEquals(0, manager.getPendingCount());
        // after "Yes" with no service changed there is no "Updated services" message
        assertNull(LocalizedStrings.getInstance().getString(31, new String[] {null}));
        assertEquals("Updated services: Yahoo! Images Images (1.1)",
                LocalizedStrings.getInstance().getString(31, new String[] {"Yahoo! Images Images (1.1)"}));
    }

    /** The operator's name is sent as the text of its element, also with an ampersand or angle brackets. */
    @Test
    public void operatorNameInTheRequest() throws Exception {
        final String[] request = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                request[0] = new java.util.Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        server.start();
        String address = Phone.appProperties.put("UpdateServerAddress", "http://localhost:" + server.getAddress().getPort() + "/config");
        System.setProperty("com.nokia.mid.spn", "AT&T <Mobile>");
        try {
            manager().checkForUpdates(true);
        } finally {
            Phone.appProperties.put("UpdateServerAddress", address);
            System.clearProperty("com.nokia.mid.spn");
            server.stop(0);
        }
        assertEquals("AT&T <Mobile>", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(request[0]))).getElementsByTagName("serviceProviderName").item(0).getTextContent());
    }
}
