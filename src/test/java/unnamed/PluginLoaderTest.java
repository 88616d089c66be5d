package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.appl.search.plugins.SearchPlugin;

import testsupport.Midlet;
import testsupport.Phone;

public class PluginLoaderTest {

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        System.setProperty("microedition.locale", "en-US");
    }

    @After
    public void tearDown() {
        AppSettings.setLocation(null);   // a static cache outlives the emptied record stores
    }

    /** The JAR's plugins.txt descriptors installed into the stores, listed for the country, parsed. */
    @Test
    public void bundledPluginsInstallAndParse() {
        PluginLoader loader = new PluginLoader(null, null);
        // Fills the record stores that getPlugins reads; the list below depends on the location
        // set before each call.
        loader.installPlugins();
        // two Web services in China and in Russia: the main screen shows the category instead
        AppSettings.setLocation("460");
        // The same loader lists anew after each location change, so a changed location takes
        // effect without reinstalling.
        assertEquals("nokiasearch,category,yahoo", Midlet.ids(loader.getPlugins()));
        AppSettings.setLocation("250");
        assertEquals("nokiasearch,category,yahoo", Midlet.ids(loader.getPlugins()));
        AppSettings.setLocation("310");
        Vector plugins = loader.getPlugins();
        // category order Local, Web, Images; Baidu (460) and Yandex (250) are filtered out
        assertEquals("nokiasearch,msn,yahoo", Midlet.ids(plugins));
        // These arrays follow the listed order of the plugins, so a change in order breaks the
        // index match.
        String[] parsers = {"NokiaSearch", "Msn_post", "Yahoo"};
        String[] names = {"Nokia Local", "Live Search", "Yahoo! Images"};
        for (int i = 0; i < plugins.size(); i++) {
            SearchPlugin plugin = (SearchPlugin) plugins.elementAt(i);
            assertEquals("com.nokia.mid.appl.search.plugins." + parsers[i], plugin.parser.getClass().getName());
            assertEquals(names[i], plugin.nameNode.getDisplayText());
            // Every bundled descriptor points at the local test server on port 8090.
            assertTrue(plugin.getDefaultBaseUrl().startsWith("http://localhost:8090/"));
            assertTrue(plugin.serviceEntry.getChildCount() > 0);
            // all sections: search form (F), result list (G), result detail (E)
            SearchPlugin all = PluginXmlParser.parseSearchPlugin(plugin.xmlSource, 1001);
            assertTrue(all.formFields.getChildCount() > 0);
            assertTrue(all.params.getChildCount() > 0);
            assertTrue(all.extraParams.getChildCount() > 0);
        }
    }

    /** A descriptor stored, read back, replaced when outdated, and shown only where its country filter allows. */
    @Test
    public void descriptorStoreAndCountryFilter() {
        PluginLoader loader = new PluginLoader(null, null);
        String baidu = loader.readResource("/baidu.xml");
        CategoryCache cache = CategoryCache.getInstance();
        cache.storeEntry("baidu", baidu.getBytes());
        assertEquals("Web", cache.findCategoryOf("baidu"));
        assertEquals(baidu, cache.getItemXmls("Web")[0]);
        assertTrue(cache.isUpToDate("baidu", "1.0"));
        assertFalse(cache.isUpToDate("baidu", "1.1"));   // outdated: dropped, to be stored anew
        // Once dropped, the entry reads back as an empty string, not null.
        assertEquals("", cache.getItemXml("baidu"));

        assertTrue(PluginLoader.matchesLocation(PluginXmlParser.parseCountryRules(baidu), "460", "-1"));
        assertFalse(PluginLoader.matchesLocation(PluginXmlParser.parseCountryRules(baidu), "310", "-1"));
        assertTrue(PluginLoader.matchesLocation(PluginXmlParser.parseCountryRules(loader.readResource("/msn.xml")), "310", "-1"));
        // Country 244 matches only its listed cp values. Country 240 with S="no" never matches,
        // and a country not listed never matches.
        String filter = "<sp><ba><w T=\"244\" S=\"yes\" cp=\"05 91\"/><w T=\"240\" S=\"no\" cp=\"\"/></ba></sp>";
        Vector rules = PluginXmlParser.parseCountryRules(filter);
        // Any one of the space-separated cp values is enough for a match.
        assertTrue(PluginLoader.matchesLocation(rules, "244", "05"));
        assertTrue(PluginLoader.matchesLocation(rules, "244", "91"));
        assertFalse(PluginLoader.matchesLocation(rules, "244", "12"));
        assertFalse(PluginLoader.matchesLocation(rules, "240", "05"));
        assertFalse(PluginLoader.matchesLocation(rules, "310", "05"));
    }

    /** Each section of a descriptor read on its own: search form (F), result list (G), result detail (E). */
    @Test
    public void sectionsParsedOnTheirOwn() {
        String msn = new PluginLoader(null, null).readResource("/msn.xml");
        assertTrue(PluginXmlParser.parseSearchPlugin(msn, 1002).formFields.getChildCount() > 0);
        assertTrue(PluginXmlParser.parseSearchPlugin(msn, 1003).params.getChildCount() > 0);
        assertTrue(PluginXmlParser.parseSearchPlugin(msn, 1004).extraParams.getChildCount() > 0);
    }

    /** A command without a priority, and a parser class that cannot be made, leave the rest of the descriptor read. */
    @Test
    public void commandWithoutPriorityAndUnmadeParser() {
        String msn = new PluginLoader(null, null).readResource("/msn.xml");
        int rows = PluginXmlParser.parseSearchPlugin(msn, 1001).params.getChildCount();
        // The added command has a label but no priority, and ResultParser is a class name the
        // parser cannot make. The parser then falls back to the NokiaSearch parser.
        String odd = msn.replace("<G>", "<G>\n<cmm bv=\"Call\" auh=\"Phone\"/>").replace("<H>Msn_post</H>", "<H>ResultParser</H>");
        SearchPlugin plugin = PluginXmlParser.parseSearchPlugin(odd, 1001);
        assertNotNull(plugin);
        assertEquals("com.nokia.mid.appl.search.plugins.NokiaSearch", plugin.parser.getClass().getName());
        // The command is one more row, and it comes first because it was inserted right after <G>.
        assertEquals(rows + 1, plugin.params.getChildCount());
        assertEquals("Call", ((CommandNode) plugin.params.getChild(0)).getCommand().getLabel());
    }

    /** A category listed without a store of its own: all services are still listed, and clearing them all runs through. */
    @Test
    public void categoryWithoutStoreListedAndCleared() {
        String baidu = new PluginLoader(null, null).readResource("/baidu.xml");
        CategoryCache cache = CategoryCache.getInstance();
        cache.storeEntry("baidu", baidu.getBytes());
        // Images is listed as a category but has no store. Listing all categories (null) must skip
        // it rather than fail.
        cache.addCategory("Images");
        String[] all = cache.getItemXmls(null);
        assertEquals(1, all.length);
        assertEquals(baidu, all[0]);
        // clearAll is static, yet the instance from getInstance sees it: both lookups give null
        // afterwards.
        CategoryCache.clearAll();
        assertNull(cache.getCategoryNames());
        assertNull(cache.findCategoryOf("baidu"));
    }
}
