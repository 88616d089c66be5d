/*
 * Runs searches the way the program does and also checks parts of the engine on their own.
 * plugin() reads a bundled descriptor, can patch one text fragment in it, parses it, and fills its
 * sections and URLs. search() then builds a SearchManager with a Recorder as listener. page()
 * starts a page and polls the Recorder's finished flag, which only updateResults sets. Class setup
 * provides the locale, the MIDlet version and location 244 that the engine reads, and class
 * teardown clears the location. Some tests call SearchExecutor directly to check query encoding,
 * URL building and response parsing without the manager.
 */
package com.nokia.mid.appl.search.plugins;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.kxml2.io.KXmlParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

import com.nokia.mid.appl.search.SearchListener;
import com.nokia.mid.appl.search.SearchMIDlet;

import testsupport.Phone;
import unnamed.AppSettings;
import unnamed.ListItem;
import unnamed.Md5;
import unnamed.PluginLoader;
import unnamed.PluginSectionParser;
import unnamed.PluginXmlParser;

/**
 * A search through the engine as the program runs it (SearchManager.startSearch -> SearchTask ->
 * SearchExecutor) with a bundled descriptor, against the stand-in server: one test per result format.
 */
public class SearchEngineTest {

    @BeforeClass
    public static void phone() throws Exception {
        // Starts the local HTTP server on localhost:8090, which the bundled descriptors and the
        // expected URLs use.
        Phone.startServer();
        // what a running MIDlet has before its first search: the emulator's locale, the MIDlet's version
        // (SearchMIDlet's constructor reads it; it goes into the search log) and the country picked at
        // the first start (Finland)
        if (System.getProperty("microedition.locale") == null) {
            // Set only when it is missing, so a locale given to the JVM is kept. The value is
            // copied from the emulator's MIDlet properties.
            System.setProperty("microedition.locale", MIDletSystemProperties.getProperty("microedition.locale"));
        }
        // The field is set by reflection with a null target because it is static. Its value comes
        // from the application properties' MIDlet-Version.
        Field version = SearchMIDlet.class.getDeclaredField("appVersion");
        version.setAccessible(true);
        version.set(null, Phone.appProperties.get("MIDlet-Version"));
        AppSettings.setLocation("244");
    }

    @AfterClass
    public static void noCountry() {
        // Clears the location so tests run after this class start with no country.
        AppSettings.setLocation(null);
    }

    /** The engine's listener (SearchMIDlet in the program): records what the running search reports. */
    static class Recorder implements SearchListener {
        final SearchPlugin plugin;
        /**
         * Holds only the items of the current page, because page() clears the list before each
         * request.
         */
        final List<SearchResult> items = new ArrayList<SearchResult>();
        final List<String> errors = new ArrayList<String>();
        /**
         * Filled in by the caller after construction, because the SearchManager needs the Recorder
         * first.
         */
        SearchManager manager;
        SearchResults results;
        boolean hasMore, empty;
        /**
         * Volatile because the search reports on another thread while page() polls from the test
         * thread.
         */
        volatile boolean finished;

        Recorder(SearchPlugin plugin) {
            this.plugin = plugin;
        }

        public SearchPlugin getCurrentPlugin() {
            return plugin;
        }

        public void onResultReceived(SearchResult item) {
            items.add(item);
        }

        public void updateResults(SearchResults results, boolean hasMore) {
            this.results = results;
            this.hasMore = hasMore;
            // Written last, after results and hasMore, so a poller that sees true also sees both
            // of those values.
            finished = true;
        }

        public void showSearchError(String message) {
            errors.add(message);
        }

        public void reportEmpty() {
            empty = true;
        }

        public void onSearchCancelled() {
        }

        /**
         * Reads a named field of the i-th item of the current page, cast to String.
         */
        String field(int i, String name) {
            return (String) items.get(i).fields.get(name);
        }
    }

    /** The descriptor as SearchMIDlet.loadPlugin and SearchForm.performSearch prepare it. */
    static SearchPlugin plugin(String resource, String from, String to) throws Exception {
        // Reads the descriptor resource as text through a PluginLoader built with null arguments.
        String xml = new PluginLoader(null, null).readResource(resource);
        // A plain text replace lets a test point the descriptor elsewhere, for example at another
        // charset or search path, before it is parsed.
        if (from != null) {
            xml = xml.replace(from, to);
        }
        SearchPlugin plugin = PluginXmlParser.parseSearchPlugin(xml, 1005);
        // formFields gets a new ListItem before the F section is parsed into it. params and
        // extraParams are filled as parseSearchPlugin left them.
        plugin.formFields = new ListItem();
        // The F section is looked up under DEF_CAT, while the G and E sections use the plugin's
        // key. Each call parses xmlSource again from the start.
        section(plugin, plugin.formFields, "F", "DEF_CAT");
        section(plugin, plugin.params, "G", plugin.getKey());
        section(plugin, plugin.extraParams, "E", plugin.getKey());
        // The base and search URLs start at the descriptor's defaults.
        plugin.setBaseUrl(plugin.getDefaultBaseUrl());
        plugin.setSearchUrl(plugin.getDefaultSearchUrl());
        return plugin;
    }

    static void section(SearchPlugin plugin, ListItem into, String tag, String key) throws Exception {
        KXmlParser reader = new KXmlParser();
        // A null encoding lets KXmlParser detect the encoding from the XML declaration.
        reader.setInput(new ByteArrayInputStream(plugin.xmlSource.getBytes()), null);
        PluginSectionParser parser = new PluginSectionParser();
        parser.setEngine(plugin);
        parser.findSection(into, tag, key, null, reader);
    }

    /** Starts a search for keyword with a new SearchManager, as SearchMIDlet.startSearch does. */
    static Recorder search(SearchPlugin plugin, String keyword) throws Exception {
        Recorder r = new Recorder(plugin);
        SearchManager manager = new SearchManager(r);
        manager.reset();
        manager.setKeyword(keyword);
        r.manager = manager;
        // Passing forward=true asks for the first page.
        return page(r, true);
    }

    static Recorder page(Recorder r, boolean forward) throws Exception {
        // Clearing the items and the flag first means each page is judged only by its own
        // callbacks.
        r.items.clear();
        r.finished = false;
        r.manager.startSearch(forward, false);
        // Waits up to 200 × 50 ms = 10 seconds for updateResults.
        for (int i = 0; i < 200 && !r.finished; i++) {
            Thread.sleep(50);
        }
        // Fails when no updateResults arrives within that time.
        assertTrue("search finished", r.finished);
        return r;
    }

    /**
     * encodeQuery follows the descriptor's b1 charset. UTF-8 percent-encodes every non-ASCII byte,
     * every reserved character and each space, as UrlCodec.encode does. With b1 patched to
     * ISO-8859-1, only the spaces change, as in UrlCodec.encodeSpaces.
     */
    @Test
    public void keywordsAreEncodedForTheSearchUrl() throws Exception {
        // UTF-8, as nokiasearch.xml's b1 asks: non-ASCII and reserved characters escaped, a space as %20
        assertEquals("Caf%C3%A9%20%26%20Co%2F%C3%A4%3F", new SearchExecutor(null, plugin("/nokiasearch.xml", null, null)).encodeQuery("Caf\u00e9 & Co/\u00e4?"));
        // ISO-8859-1: only the spaces
        assertEquals("Caf\u00e9%20&%20Co", new SearchExecutor(null, plugin("/nokiasearch.xml", "UTF-8</b1>", "ISO-8859-1</b1>")).encodeQuery("Caf\u00e9 & Co"));
    }

    @Test
    public void nokiaSearchRssPagesThroughTheHits() throws Exception {
        Recorder r = search(plugin("/nokiasearch.xml", null, null), "hotel");
        // Five items per page. With a total of 7, the first page holds hits 1 to 5 and hasMore is
        // true.
        assertEquals(5, r.items.size());
        assertEquals("Hotel Kamp", r.field(0, "title"));
        assertEquals("+358 9 576 111", r.field(0, "nsp:tel"));
        assertEquals("Helsinki", r.field(0, "nsp:cAddr@cty"));
        assertEquals("http://localhost:8090/img/hotel-kamp.png", r.field(0, "enclosure@url"));
        // SYSTEM_INDEXING_TYPE holds the one-based position of the item in the whole result list.
        assertEquals("1", r.field(0, "SYSTEM_INDEXING_TYPE"));
        assertEquals(7, r.results.getTotal());
        assertTrue(r.hasMore);

        // Offset 5 is zero-based, so the first item is hit 6. Only 7 - 5 = 2 items remain, so
        // hasMore turns false.
        page(r, true); // i=5
        assertEquals(2, r.items.size());
        assertEquals("Hotel Adlon", r.field(0, "title"));
        assertEquals("6", r.field(0, "SYSTEM_INDEXING_TYPE"));
        assertFalse(r.hasMore);
    }

    @Test
    public void yahooImagesWithThumbnailsAndCachedPreviousPage() throws Exception {
        Recorder r = search(plugin("/yahoo.xml", null, null), "a");
        assertEquals(10, r.items.size());
        assertEquals("Hotel Kamp", r.field(0, "Title"));
        assertEquals("http://localhost:8090/img/s/hotel-kamp.png", r.field(0, "Thumbnail/Url"));
        assertEquals("96", r.field(0, "Width"));
        assertTrue(r.field(0, "FileSize").matches("0\\.\\d")); // bytes shown in KB
        assertEquals(24, r.results.getTotal());
        assertTrue(r.hasMore);

        // Kept so the backward step can show that the very same object comes back.
        SearchResults first = r.results;

        // Ten per page, so Peninsula Hotel is hit 11. A total of 24 still leaves a third page.
        page(r, true); // start=11 (1-based)
        assertEquals("Peninsula Hotel", r.field(0, "Title"));
        assertEquals("11", r.field(0, "SYSTEM_INDEXING_TYPE"));
        assertTrue(r.hasMore);

        page(r, false); // the parsed page kept in ImageCache, no new request
        // assertSame shows that the cached SearchResults came back, not a newly parsed copy.
        assertSame(first, r.results);
        assertEquals("Hotel Kamp", r.field(0, "Title"));
        // After going back, the manager is on its first page again.
        assertTrue(r.manager.isFirstPage());
        assertTrue(r.hasMore);
    }

    @Test
    public void yandexXmlWithoutHighlighting() throws Exception {
        Recorder r = search(plugin("/yandex.xml", null, null), "a");
        assertEquals(5, r.items.size());
        assertEquals("Hotel Kamp", r.field(0, "title"));
        assertEquals("Luxury hotel on the Esplanadi park. Pohjoisesplanadi 29, Helsinki", r.field(0, "passage"));
        assertEquals("localhost:8090", r.field(0, "domain"));
        assertEquals(24, r.results.getTotal());
        assertTrue(r.hasMore);

        // With 5 per page, the second page starts at hit 6.
        page(r, true); // page=1
        assertEquals("Restaurant Savoy", r.field(0, "title"));
        assertEquals("6", r.field(0, "SYSTEM_INDEXING_TYPE"));
    }

    @Test
    public void baiduPutsTheIKnowEntryFirst() throws Exception {
        Recorder r = search(plugin("/baidu.xml", null, null), "park");
        assertEquals(6, r.items.size());
        assertEquals("IKnow", r.field(0, "nsp:itemExt@type"));
        // The IKnow entry at index 0 is disabled, and the hits start at index 1.
        assertFalse(r.items.get(0).isEnabled());
        // The entry's url carries the keyword as its word parameter.
        assertTrue(r.field(0, "url").indexOf("word=park&") > 0);
        assertEquals("Hotel Kamp", r.field(1, "title"));
        assertEquals("http://localhost:8090/page/hotel-kamp", r.field(1, "url"));
        assertEquals(7, r.results.getTotal());
        assertTrue(r.hasMore);

        // pn=5 skips the first five hits. Of 7 in total this is the last page, so hasMore is
        // false.
        page(r, true); // pn=5
        assertEquals(3, r.items.size());
        assertEquals("Art Institute of Chicago", r.field(1, "title"));
        assertFalse(r.hasMore);
    }

    @Test
    public void msnLiveSearchByPost() throws Exception {
        Recorder r = search(plugin("/msn.xml", null, null), "a");
        assertEquals(10, r.items.size());
        assertEquals("Hotel Kamp", r.field(0, "Title"));
        assertEquals("Luxury hotel on the Esplanadi park, Helsinki", r.field(0, "Description"));
        assertEquals("http://localhost:8090/page/hotel-kamp", r.field(0, "Url"));
        // Here the total is read through the manager instead of the results.
        assertEquals(24, r.manager.getTotalResults());
        assertTrue(r.hasMore);

        page(r, true); // first=10
        assertEquals("Peninsula Hotel", r.field(0, "Title"));
        assertTrue(r.hasMore);

        // 20 + 4 = 24, the total, so this third page is the last.
        page(r, true); // first=20
        assertEquals(4, r.items.size());
        assertFalse(r.hasMore);

        page(r, false); // a POST isn't kept in the cache: first=20-10 again from the server
        assertEquals("Peninsula Hotel", r.field(0, "Title"));
        assertEquals("11", r.field(0, "SYSTEM_INDEXING_TYPE"));
        assertTrue(r.hasMore);
    }

    @Test
    public void msnShowsBothTheInlineAnswerAndTheSpellingSuggestion() throws Exception {
        // One MSN response with three SourceResponse blocks, Web, InlineAnswers and Spelling, each
        // holding one result.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SearchResponse><Responses>"
                + "<SourceResponse><Source>Web</Source><Total>1</Total><Results><Result><Title>Hotel Kamp</Title></Result></Results></SourceResponse>"
                + "<SourceResponse><Source>InlineAnswers</Source><Total>1</Total><Results><Result><Title>Helsinki</Title></Result></Results></SourceResponse>"
                + "<SourceResponse><Source>Spelling</Source><Total>1</Total><Results><Result><Title>hotel</Title></Result></Results></SourceResponse>"
                + "</Responses></SearchResponse>";
        SearchPlugin plugin = plugin("/msn.xml", null, null);
        Recorder r = new Recorder(plugin);
        // parseResults is called directly on the bytes at offset 0, with no request made.
        SearchResults results = new SearchExecutor(new SearchManager(r), plugin)
                .parseResults(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), 0, r);
        // All three results are kept. The inline answer comes first, then the spelling suggestion,
        // then the web hit, and the first two are tagged through nsp:itemExt@type.
        assertEquals(3, results.getItemCount());
        assertEquals("inline", results.getItem(0).fields.get("nsp:itemExt@type"));
        assertEquals("spelling", results.getItem(1).fields.get("nsp:itemExt@type"));
        assertEquals("hotel", results.getItem(1).fields.get("Title"));
        assertEquals("Hotel Kamp", results.getItem(2).fields.get("Title"));
    }

    /** The key of nokiasearch.xml's URL: the MD5 of its cu and of the text of its ci address. */
    @Test
    public void signsTheSearchUrlWithTheSharedSecret() throws Exception {
        SearchPlugin plugin = plugin("/nokiasearch.xml", null, null);
        String secret;
        // Fetches the secret from the descriptor's signingUrl. Scanner.next reads its first
        // whitespace-delimited token.
        try (InputStream in = new URL(plugin.signingUrl).openStream()) {
            secret = new Scanner(in).next(); // hex digits
        }
        // The MD5 of signingKey followed by the secret, as Md5.digestToString returns it. It is
        // then hex-encoded and lower-cased to match the key parameter.
        String hash = Md5.digestToString((plugin.signingKey + secret).getBytes());
        String url = new SearchExecutor(null, plugin).buildSearchUrl("hotel", 0, 1);
        assertTrue(url, url.endsWith("&key=" + new String(Md5.toHex(hash.getBytes())).toLowerCase()));
    }

    @Test
    public void msnAsksForTheDefaultCultureOnAPhoneWithoutLocale() throws Exception {
        // The locale is saved and cleared so the executor finds no microedition.locale. The
        // finally block restores it for the tests that follow.
        String locale = System.getProperty("microedition.locale");
        System.clearProperty("microedition.locale");
        try {
            String url = new SearchExecutor(null, plugin("/msn.xml", null, null)).buildSearchUrl("a", 0, 1);
            assertTrue(url, url.endsWith("&mkt=en-us"));
        } finally {
            System.setProperty("microedition.locale", locale);
        }
    }

    /** The user cancels while the page still comes: cancel returns at once and closes the connection. */
    @Test
    public void cancelClosesTheConnectionOfAPageStillComing() throws Exception {
        // Port 0 makes the system choose a free port, and the descriptor is then patched to point
        // at it.
        final ServerSocket server = new ServerSocket(0);
        // answered counts down once the partial page is sent. closed counts down when the client
        // ends or resets the connection.
        final CountDownLatch answered = new CountDownLatch(1), closed = new CountDownLatch(1);
        new Thread() {
            public void run() {
                // The try-with-resources block closes both the server socket and the accepted
                // connection.
                try (ServerSocket ss = server; Socket s = ss.accept()) {
                    // Sends the headers and only the opening of an RSS document, so the page is
                    // left unfinished.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n<?xml version=\"1.0\"?><rss>".getBytes());
                    s.getOutputStream().flush();
                    answered.countDown();
                    // The read loop ends at end of stream when the client closes. A 10-second
                    // silence is caught instead, which leaves closed at one and fails the test.
                    s.setSoTimeout(10000); // then the page ends
                    while (s.getInputStream().read() != -1) {
                    }
                    closed.countDown();
                } catch (SocketTimeoutException e) { // the page ends, no cancel came
                } catch (Exception e) {
                    // Any other exception, such as a connection reset, also counts as closed.
                    closed.countDown(); // reset by the phone
                }
            }
        }.start();
        // Replaces the descriptor's search address, up to its closing tag, with the root of this
        // server.
        Recorder r = new Recorder(plugin("/nokiasearch.xml", "localhost:8090/nokia/search<", "localhost:" + server.getLocalPort() + "/<"));
        r.manager = new SearchManager(r);
        r.manager.reset();
        r.manager.setKeyword("hotel");
        r.manager.startSearch(true, false);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The pause makes the cancel arrive while the partial response is being read.
        Thread.sleep(200);
        long start = System.currentTimeMillis();
        r.manager.cancel();
        // cancel must return within 2 seconds, well before the server's 10-second timeout.
        assertTrue("cancel waited for the page", System.currentTimeMillis() - start < 2000);
        assertTrue("connection not closed", closed.await(2, TimeUnit.SECONDS));
        // The cancelled search never reached updateResults.
        assertFalse(r.finished);
    }

    @Test
    public void endsWithoutResultsOnNoHitAMalformedResponseOrAFailedRequest() throws Exception {
        Recorder r = search(plugin("/nokiasearch.xml", null, null), "zzz"); // no item: nothing to parse
        // With no items, nokiasearch reports empty and gives no results, items or errors.
        assertTrue(r.empty);
        assertNull(r.results);
        assertTrue(r.items.isEmpty());
        assertTrue(r.errors.isEmpty());

        // The MSN empty page still gives a SearchResults with 0 items and no further pages, and
        // does not report empty.
        r = search(plugin("/msn.xml", null, null), "zzz"); // an empty page
        assertFalse(r.empty);
        assertEquals(0, r.results.getItemCount());
        assertFalse(r.hasMore);

        // An HTML page in place of the feed gives one error and ends as empty with no results.
        r = search(plugin("/nokiasearch.xml", "/nokia/search<", "/page/hotel-kamp<"), "hotel"); // an HTML page
        assertTrue(r.empty);
        assertNull(r.results);
        assertEquals(1, r.errors.size());

        // A 404 gives no results and no items but is not reported as empty.
        r = search(plugin("/nokiasearch.xml", "/nokia/search<", "/nokia/none<"), "hotel"); // 404
        assertFalse(r.empty);
        assertNull(r.results);
        assertTrue(r.items.isEmpty());
    }
}
