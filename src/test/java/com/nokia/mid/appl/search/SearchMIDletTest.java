package com.nokia.mid.appl.search;

import static org.junit.Assert.*;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


import testsupport.Midlet;
import testsupport.Phone;
import unnamed.AppSettings;
import unnamed.ContentItem;
import unnamed.CountryForm;
import unnamed.ResultViewScreen;
import unnamed.SearchForm;
import unnamed.MainScreen;

public class SearchMIDletTest {

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
        // Cleared so that a test has no network operator unless it sets one; tearDown clears it
        // again for the next test.
        System.clearProperty("com.nokia.mid.networkID");
        System.clearProperty("search_string");
    }

    @After
    public void tearDown() throws Exception {
        Midlet.close();
        System.clearProperty("com.nokia.mid.networkID");
        System.clearProperty("search_string");
    }

    /** The services of the main screen, by id. */
    static String services(MainScreen main) {
        return Midlet.ids(main.getPlugins());
    }

    /** Picks a country in the country list as the user does. */
    static void choose(CountryForm form, String country) {
        // The country list is item 1 of the form. itemStateChanged is called by hand because in
        // MIDP a change made by code does not notify the form's listener, as the user's choice
        // does.
        ChoiceGroup choices = (ChoiceGroup) form.get(1);
        for (int i = 0; i < choices.size(); i++) {
            if (choices.getString(i).equals(country)) {
                choices.setSelectedIndex(i, true);
                form.itemStateChanged(choices);
                return;
            }
        }
        // Reached only when no entry equals the name exactly.
        fail(country + " not in the country list");
    }

    /**
     * The first start asks for the country, then shows the bundled services of that country.
     * With no network operator the next start asks again; with the network in the saved country it
     * goes straight to the main screen.
     */
    @Test
    public void startAsksCountryThenShowsServices() throws Exception {
        Midlet.start();
        assertEquals("Select your country.", Midlet.await(Alert.class).getString());
        Midlet.press("OK");
        choose(Midlet.await(CountryForm.class), "Finland");
        declineUpdates();
        MainScreen main = Midlet.await(MainScreen.class);
        assertEquals("244", AppSettings.getLocation());
        assertTrue(services(main).startsWith("nokiasearch,msn,yahoo"));

        // No network operator is set, so the country is asked again although Finland was saved.
        Midlet.start();
        assertEquals("Select your country.", Midlet.await(Alert.class).getString());
        Midlet.press("OK");
        choose(Midlet.await(CountryForm.class), "Finland");
        declineUpdates();
        Midlet.await(MainScreen.class);

        // The Finnish network 24405 against the saved location 244: the start goes straight to the
        // main screen with no question.
        System.setProperty("com.nokia.mid.networkID", "24405");
        Midlet.start();
        declineUpdates();
        main = Midlet.await(MainScreen.class);
        assertTrue(services(main).startsWith("nokiasearch,msn,yahoo"));
    }

    /** Answers No when the program asks to install updates (its check at the first start may ask), once the start is done. */
    static void declineUpdates() throws Exception {
        // An update question can only show once the start is done, so looking earlier could miss
        // it. This fails after Midlet.WAIT.
        for (long end = System.currentTimeMillis() + Midlet.WAIT; !SearchMIDlet.isStarted(); Thread.sleep(50)) {
            assertTrue("start not done", System.currentTimeMillis() < end);
        }
        Midlet.idle();
        // Only an alert with this text is answered; any other shown screen is left as it is.
        if (Midlet.current() instanceof Alert && ((Alert) Midlet.current()).getString().startsWith("Updates are available")) {
            Midlet.press("No");
        }
    }

    /** Searches hotel with the first service of the main screen (Nokia Local); returns the full result list. */
    static ResultViewScreen searchHotel() throws Exception {
        Midlet.await(MainScreen.class);
        declineUpdates();
        Midlet.press("Select");
        SearchForm form = Midlet.await(SearchForm.class);
        ((TextField) form.get(0)).setString("hotel");
        Midlet.press("Search");
        return fullList();
    }

    /** The result list, once its page is all there. */
    static ResultViewScreen fullList() throws Exception {
        ResultViewScreen list = Midlet.await(ResultViewScreen.class);
        // await returns as soon as the list is shown, which can be before all of its page is in.
        for (long end = System.currentTimeMillis() + Midlet.WAIT; !list.isReady(); Thread.sleep(50)) {
            assertTrue("result page not complete", System.currentTimeMillis() < end);
        }
        return list;
    }

    /** The title of the result that has the focus. */
    static Object focused(ResultViewScreen list) {
        return ((ContentItem) list.getItem(list.getSelectedIndex())).getResult().fields.get("title");
    }

    /** Closed on a result list, the next start shows that list again, from the saved state. */
    @Test
    public void resultListComesBackAfterExit() throws Exception {
        System.setProperty("com.nokia.mid.networkID", "24405");
        Midlet.start();
        ResultViewScreen list = searchHotel();
        // Two keys down, so the focus to restore is not just the first result.
        Midlet.key(Canvas.DOWN);
        Midlet.key(Canvas.DOWN);
        Object focused = focused(list);
        Midlet.close();

        Midlet.start();
        ResultViewScreen back = fullList();
        // A new screen built from the saved state, not the instance shown before the close.
        assertNotSame(list, back);
        assertEquals("hotel", back.getSearchManager().getKeyword());
        assertEquals(list.getSearchManager().getTotalResults(), back.getSearchManager().getTotalResults());
        assertEquals(list.getItemCount(), back.getItemCount());
        assertEquals(list.getSelectedIndex(), back.getSelectedIndex());
        assertEquals(focused, focused(back));
    }

    /** Started with the system property search_string, the default service searches it. */
    @Test
    public void searchStringSearchesWithDefaultService() throws Exception {
        System.setProperty("com.nokia.mid.networkID", "24405");
        System.setProperty("search_string", "hotel");
        // Set before the start; the test expects the default service chosen by this category to be
        // nokiasearch.
        AppSettings.setDefaultSpCategory("Local"); // as chosen in Settings
        Midlet.start();
        declineUpdates();
        ResultViewScreen list = fullList();
        assertEquals("hotel", list.getSearchManager().getKeyword());
        assertEquals("nokiasearch", list.getPluginUid());
    }

    /**
     * Started in another country than the saved one, the program asks whether to show the services of
     * the network's country: Yes takes that country, No keeps the saved one.
     */
    @Test
    public void networkCountryChangeQuestion() throws Exception {
        System.setProperty("com.nokia.mid.networkID", "24405");
        Midlet.start();
        declineUpdates();
        assertEquals("Search (Finland)", Midlet.await(MainScreen.class).getTitle());

        System.setProperty("com.nokia.mid.networkID", "25001");
        Midlet.start();
        assertEquals("You are now in Russia. Show the services for Russia?", Midlet.await(Alert.class).getString());
        // Lets the start's background work settle at the question before it is answered.
        Midlet.idle(); // the user reads the question
        Midlet.press("Yes");
        declineUpdates();
        assertEquals("Search (Russia)", Midlet.await(MainScreen.class).getTitle());
        assertEquals("250", AppSettings.getLocation());

        // Back on the Finnish network with Russia saved: the question comes again, this time
        // answered No, and Russia stays.
        System.setProperty("com.nokia.mid.networkID", "24405");
        Midlet.start();
        assertEquals("You are now in Finland. Show the services for Finland?", Midlet.await(Alert.class).getString());
        Midlet.idle();
        Midlet.press("No");
        declineUpdates();
        assertEquals("Search (Russia)", Midlet.await(MainScreen.class).getTitle());
        assertEquals("250", AppSettings.getLocation());
    }

    /** Going back to the search form or to a screen below it skips all the views above, however many. */
    @Test
    public void popsEveryViewAboveTheScreen() throws Exception {
        SearchMIDlet midlet = Midlet.startInFinland();
        MainScreen main = Midlet.await(MainScreen.class);
        searchHotel();
        for (int i = 0; i < 3; i++) {
            // Three views, so the pop has to skip more than one.
            midlet.pushScreen(new Form("view " + i), false);
        }
        midlet.popToSearchForm(true);
        Midlet.await(SearchForm.class);
        for (int i = 0; i < 3; i++) {
            midlet.pushScreen(new Form("view " + i), false);
        }
        // assertSame: the same main screen instance comes back, not a new one.
        midlet.popTo(main, true);
        assertSame(main, Midlet.await(MainScreen.class));
    }
}
