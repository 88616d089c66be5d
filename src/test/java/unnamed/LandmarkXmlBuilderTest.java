/*
 * Tests LandmarkXmlBuilder.buildXml, which fills a landmark XML template from its arguments. A
 * fully filled call is checked for each element in a fixed order and for no leftover "$lm:"
 * placeholder. A mostly null call shows which elements stay empty and which are dropped.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The landmark of a "send as landmark" message: the template /MMSMap.xml filled in. */
public class LandmarkXmlBuilderTest {

    @Test
    public void fillsTheTemplateAndAddsTheCategories() {
        String xml = new LandmarkXmlBuilder().buildXml("Hotel Kamp", "Luxury hotel", "60.16", "24.94", "Finland", "FI",
                "Helsinki", "Uusimaa", "00100", "Pohjoisesplanadi 29", "+358 9 576 111", "http://kamp.fi",
                new String[] {"7@Hotels", "Sights", "@nameless", ""});
        assertTrue(xml, xml.startsWith("<?xml") && xml.endsWith("</lm:lmx>"));
        assertFalse(xml, xml.contains("$lm:"));
        // The state element comes before the city here, though buildXml takes the city first.
        String[] parts = {"<lm:name>Hotel Kamp</lm:name>", "<lm:description>Luxury hotel</lm:description>",
            "<lm:latitude>60.16</lm:latitude>", "<lm:longitude>24.94</lm:longitude>", "<lm:country>Finland</lm:country>",
            "<lm:countryCode>FI</lm:countryCode>", "<lm:state>Uusimaa</lm:state>", "<lm:city>Helsinki</lm:city>",
            "<lm:postalCode>00100</lm:postalCode>", "<lm:street>Pohjoisesplanadi 29</lm:street>",
            "<lm:phoneNumber>+358 9 576 111</lm:phoneNumber>", "<lm:mediaLink><lm:url>http://kamp.fi</lm:url></lm:mediaLink>",
            "<lm:category><lm:id>7</lm:id><lm:name>Hotels</lm:name></lm:category>",
            "<lm:category><lm:id></lm:id><lm:name>Sights</lm:name></lm:category></lm:landmark>"};
        // Each part is searched from the end of the previous match, so a missing or misordered
        // part gives -1 or an earlier index and fails i >= at.
        int at = 0;
        for (String part : parts) {
            int i = xml.indexOf(part, at);
            assertTrue(part + " in order in " + xml, i >= at);
            at = i + part.length();
        }
        assertFalse(xml, xml.contains("nameless"));

        // A null description or country still yields an empty element, but an empty country code
        // and a null URL or category array omit theirs.
        xml = new LandmarkXmlBuilder().buildXml("Cafe", null, "60.1", "24.9", null, "", null, null, null, null, null, null, null);
        assertTrue(xml, xml.contains("<lm:description></lm:description>") && xml.contains("<lm:country></lm:country>"));
        assertFalse(xml, xml.contains("countryCode") || xml.contains("mediaLink") || xml.contains("<lm:url>")
                || xml.contains("category") || xml.contains("$lm:"));
    }
}
