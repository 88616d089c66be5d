package unnamed;

import static org.junit.Assert.*;


import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.appl.search.SearchMIDlet;

import testsupport.Midlet;
import testsupport.Phone;

public class CountryFormTest {

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
    }

    @After
    public void tearDown() throws Exception {
        Midlet.close();
        // Cleared so that later tests do not start with this test's network.
        System.clearProperty("com.nokia.mid.networkID");
    }

    static String services(MainScreen main) {
        return Midlet.ids(main.getPlugins());
    }

    /** Types into the filter field as the user does, on the event thread as the phone does; returns the entries left. */
    static String filter(final CountryForm form, final String text) throws Exception {
        final TextField field = (TextField) form.get(0);
        // The flag covers a runnable that finishes before wait is reached; a notify with nobody
        // waiting would be lost.
        final boolean[] done = new boolean[1];
        // The item change runs on the event thread, as a real key press does.
        SearchMIDlet.getDisplay().callSerially(new Runnable() {
            public void run() {
                field.setString(text);
                form.itemStateChanged(field);
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                // Waits at most Midlet.WAIT; after a timeout the choices are read as they stand.
                done.wait(Midlet.WAIT);
            }
        }
        ChoiceGroup choices = (ChoiceGroup) form.get(1);
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < choices.size(); i++) {
            names.append(i == 0 ? "" : ",").append(choices.getString(i));
        }
        return names.toString();
    }

    /**
     * From Settings the country list opens on the saved country; filtered down to one entry that is
     * then selected, the country is saved and the main screen shows the services of that country.
     * (The first-run pick is SearchMIDletTest's.)
     */
    @Test
    public void countryFilteredAndPickedInSettings() throws Exception {
        // The first three digits of the network ID, 250, become the saved location.
        System.setProperty("com.nokia.mid.networkID", "25001");
        Midlet.start();
        MainScreen main = Midlet.await(MainScreen.class);
        assertEquals("250", AppSettings.getLocation());
        assertEquals("nokiasearch,category,yahoo,nokiatravel", services(main));

        Midlet.press("Settings");
        SettingsForm settings = Midlet.await(SettingsForm.class);
        SettingItem country = (SettingItem) settings.get(0);
        assertEquals("Russia", country.getText());
        Midlet.press("Select");
        CountryForm form = Midlet.await(CountryForm.class);
        ChoiceGroup choices = (ChoiceGroup) form.get(1);
        assertEquals("Russia", choices.getString(choices.getSelectedIndex()));
        // the filter matches any part of a name, in any case; each country is listed once (China as 460)
        assertEquals("United States,United Kingdom", filter(form, "UNITED"));
        assertEquals("Argentina,China", filter(form, "ina"));
        assertEquals("", filter(form, "xyz"));
        // With an empty filter all 30 countries show, each of them once.
        assertEquals(30, filter(form, "").split(",").length);
        assertEquals("Finland", filter(form, "fin"));
        // Selecting the one remaining entry saves that country and goes back to the main screen.
        form.itemStateChanged(choices);

        main = Midlet.await(MainScreen.class);
        assertEquals("244", AppSettings.getLocation());
        assertEquals("nokiasearch,msn,yahoo,nokiatravel", services(main));
    }
}
