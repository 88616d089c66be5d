/*
 * Tests QueryParser: extractAid returns the value after "C2Aid=", or null without one, and
 * parseQuery keeps only known codes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class QueryParserTest {

    @Test
    public void extractsTheActionId() {
        assertEquals("513", QueryParser.extractAid("search://C2A?C2Aid=513&513=0401234"));
        assertEquals("257", QueryParser.extractAid("C2Aid=257"));
        assertNull(QueryParser.extractAid("search://C2A?513=0401234"));
        assertNull(QueryParser.extractAid(null));
    }

    @Test
    public void keepsKnownCodesAndTheWholeUrlOfABrowserAction() {
        Hashtable q = QueryParser.parseQuery("C2Aid=513&513=0401234&zzz=1");
        assertEquals("0401234", q.get("513"));
        assertNull(q.get("zzz"));
        // The value of code 257 runs to the end of the query, so a URL's own "&b=2" is not split
        // off.
        q = QueryParser.parseQuery("C2Aid=257&257=http://h/p?a=1&b=2");
        assertEquals("http://h/p?a=1&b=2", q.get("257"));
        assertEquals("http://h/p?a=1&b=2", QueryParser.parseQuery("257=http://h/p?a=1&b=2").get("257"));
    }
}
