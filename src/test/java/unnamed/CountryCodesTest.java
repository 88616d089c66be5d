package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class CountryCodesTest {

    private static String codes(String locale, int count) {
        System.setProperty("microedition.locale", locale);
        // The list is cached in the instance; clearing it makes getInstance read the locale again.
        CountryCodes.instance = null;
        Vector list = CountryCodes.getInstance().copyList();
        StringBuffer codes = new StringBuffer();
        for (int i = 0; i < count; i++) {
            codes.append(((Country) list.elementAt(i)).code).append(' ');
        }
        // For example "35: 310 311 302 722 505": the size of the list, then the first count codes.
        return list.size() + ": " + codes.toString().trim();
    }

    /** The country list (countryCodes.xx) in the order that /countryOrder gives for the phone's locale. */
    @Test
    public void countryListInTheOrderOfCountryOrder() {
        try {
            assertEquals("35: 310 311 302 722 505", codes("en-US", 5));
            assertEquals("35: 244 240 722 505 232", codes("fi-FI", 5));
            assertEquals("35: 460 461 454 722 505", codes("zh-CN", 5));
            assertEquals("35: 310 311 302 722 505", codes("en", 5));    // the first line that starts with the locale
            assertEquals("35: 722 505 232 206 724", codes("pt-BR", 5)); // no line: the order of the file
            System.clearProperty("microedition.locale");   // the phone tells no locale: the order of the file
            CountryCodes.instance = null;
            assertEquals("722", ((Country) CountryCodes.getInstance().copyList().elementAt(0)).code);
            assertEquals("Finland", CountryCodes.getInstance().getNameByCode("244"));
            assertEquals("FI", CountryCodes.getInstance().getIsoByCode("244"));
        } finally {
            // Restores the locale and the cache in every case, so later tests get the en-US order.
            System.setProperty("microedition.locale", "en-US");
            CountryCodes.instance = null;
        }
    }
}
