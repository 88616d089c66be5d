/*
 * Checks the TextUtils string helpers on small inputs: splitting, replacing and removing text,
 * parsing key-value tables, keeping only digits, and comparing dotted version strings.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class TextUtilsTest {

    @Test
    public void splitKeepsEmptyPiecesAndTrimsOnlyWhenAsked() {
        // Plain split keeps the empty piece between the two commas and the space before b;
        // splitTrimmed removes the spaces.
        assertArrayEquals(new String[] {"a", "", " b"}, TextUtils.split("a,, b", ','));
        assertArrayEquals(new String[] {"a", "", "b"}, TextUtils.splitTrimmed("a, , b ", ',', true));
        assertArrayEquals(new String[] {"abc"}, TextUtils.split("abc", ','));
        assertArrayEquals(new String[] {"a", "b"}, TextUtils.splitTrimmed(" a , b", ',', true));
    }

    @Test
    public void replaceAndRemove() {
        assertEquals("x-b-x", TextUtils.replaceText("a-b-a", "a", "x", true));
        assertEquals("x-b-a", TextUtils.replaceText("a-b-a", "a", "x", false));
        assertEquals("Ab", TextUtils.replaceTextIgnoreCase("Ab", "c", "x", true, true));
        assertEquals("b-a", TextUtils.removeText("a-b-a", "a-", true));
        assertEquals("-b-", TextUtils.removeTextIgnoreCase("A-b-a", "a", true, true));
        assertEquals("0401234567", TextUtils.removeChar(" 040-123-4567 ", '-'));
    }

    @Test
    public void tablesAndDigits() {
        // The key "c" has no "=" and is left out, so the table has 2 entries; "b = 2" is trimmed
        // to b and 2.
        Hashtable t = TextUtils.parseTable("a=1;b = 2;c", ";", "=");
        assertEquals("1", t.get("a"));
        assertEquals("2", t.get("b"));
        assertEquals(2, t.size());
        assertEquals("[a, b]", TextUtils.splitByString("a;;b", ";;").toString());
        assertEquals("1", TextUtils.parseTable("a:=1", ";", ":=").get("a"));
        assertEquals("123", TextUtils.digitsOnly("v1.2-3"));
    }

    @Test
    public void versionComparison() {
        // Parts compare as numbers, so 10 > 9 makes "1.10" newer; the extra part makes "2.0.1"
        // newer than "2.0"; equal versions and null are not newer.
        assertTrue(TextUtils.isVersionNewer("1.10", "1.9"));
        assertFalse(TextUtils.isVersionNewer("1.9", "1.10"));
        assertTrue(TextUtils.isVersionNewer("2.0.1", "2.0"));
        assertFalse(TextUtils.isVersionNewer("2.0", "2.0"));
        assertFalse(TextUtils.isVersionNewer(null, "2.0"));
    }
}
