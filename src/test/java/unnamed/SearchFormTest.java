package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testsupport.Midlet;
import testsupport.Phone;

public class SearchFormTest {

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
        System.setProperty("com.nokia.mid.networkID", "24405");
    }

    @After
    public void tearDown() throws Exception {
        Midlet.close();
        System.clearProperty("com.nokia.mid.networkID");
    }

    /**
     * Search form: Nokia Local's form is built from its descriptor (one text field with its label);
     * Search without a word asks for one; the word typed is the keyword of the search, whose result list opens.
     */
    @Test
    public void formFromPluginSearchesTheKeyword() throws Exception {
        Midlet.start();
        ServiceSelectionScreenTest.select(Midlet.await(MainScreen.class), "nokiasearch");
        SearchForm form = Midlet.await(SearchForm.class);
        assertEquals("Search - Local", form.getTitle());
        // The descriptor defines one field, so the form holds exactly one item.
        assertEquals(1, form.size());
        TextField field = (TextField) form.get(0);
        assertEquals("Place, street or city", field.getLabel());

        Midlet.press("Search");
        assertEquals("Write a search word.", Midlet.await(Alert.class).getString());
        Thread.sleep(200);   // read by the user: the form takes the same command again once it was hidden
        Midlet.press("OK");
        Midlet.await(SearchForm.class);

        field.setString("hotel");
        // setString from code does not raise the item event, so the test calls the listener as the
        // form would on typing.
        form.itemStateChanged(field);
        Midlet.press("Search");
        // The word is kept both in the field values and in the plugin's first form field.
        assertEquals("hotel", form.getFieldValues().elementAt(0));
        assertEquals("hotel", ((TextElement) form.getPlugin().formFields.getChild(0)).getValue());
        Midlet.await(ResultViewScreen.class);
    }
}
