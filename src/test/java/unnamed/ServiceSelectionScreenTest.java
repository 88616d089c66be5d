package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.appl.search.SearchMIDlet;

import testsupport.Midlet;
import testsupport.Phone;

public class ServiceSelectionScreenTest {

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
        System.setProperty("com.nokia.mid.networkID", "25001");
    }

    @After
    public void tearDown() throws Exception {
        Midlet.close();
        System.clearProperty("com.nokia.mid.networkID");
    }

    /** Moves the focus to the entry of a service (or of a category: "category") and presses Select. */
    static void select(ItemListCanvas screen, String id) throws Exception {
        for (long end = System.currentTimeMillis() + Midlet.WAIT; System.currentTimeMillis() < end; Thread.sleep(50)) {
            synchronized (screen) {   // the main screen reloads its list in the background (reloadPlugins)
                for (int i = 0; i < screen.getItemCount(); i++) {
                    if (screen.getItem(i) instanceof ContentItem && ((ContentItem) screen.getItem(i)).getServiceId().equals(id)) {
                        screen.selectItem(i, true);
                        Midlet.press("Select");
                        return;
                    }
                }
            }
        }
        fail(id + " not listed");
    }

    /** Opens Settings and its default service entry. */
    static DefaultServiceScreen defaultServiceForm() throws Exception {
        Midlet.press("Settings");
        Midlet.await(SettingsForm.class);
        Midlet.key(Canvas.DOWN);
        Midlet.press("Select");
        return Midlet.await(DefaultServiceScreen.class);
    }

    /**
     * In Russia the Web category has Yandex and Live Search; the one chosen opens its search form
     * and, as no default was set, becomes the default Web service. In Settings another service is made the default.
     */
    @Test
    public void serviceChosenForCategoryAndDefaultSet() throws Exception {
        Midlet.start();
        select(Midlet.await(MainScreen.class), "category");
        ServiceSelectionScreen services = Midlet.await(ServiceSelectionScreen.class);
        assertEquals(2, ServiceSelectionScreen.getPlugins(services).size());
        select(services, "yandex");
        assertEquals("Yandex selected for Web. Yandex is now your default Web service.", Midlet.await(Alert.class).getString());
        assertEquals("yandex", AppSettings.getDefaultSp());
        assertEquals("Web", AppSettings.getDefaultSpCategory());
        Thread.sleep(200);   // read by the user: PluginSelector opens the form once it saw the alert shown and gone
        Midlet.press("OK");
        assertEquals("yandex", Midlet.await(SearchForm.class).getPlugin().uid);

        Midlet.press("Back");
        Midlet.await(MainScreen.class);
        select(defaultServiceForm(), "nokiasearch");
        assertEquals("Nokia Local is now your default Local service.", Midlet.await(Alert.class).getString());
        assertEquals("nokiasearch", AppSettings.getDefaultSp());
        assertEquals("Local", AppSettings.getDefaultSpCategory());
        Midlet.press("OK");
        Midlet.await(SettingsForm.class);   // back in Settings
    }

    /** The first entry of the default service list is "Always ask"; Settings names the default by service and category. */
    @Test
    public void alwaysAskAndTheNameOfTheDefault() throws Exception {
        SearchMIDlet midlet = Midlet.start();
        Midlet.await(MainScreen.class);
        Midlet.idle();   // the update check at the start replaces Yahoo's descriptor
        AppSettings.setDefaultSpCategory("Images");
        assertEquals("Yahoo! Images - Images", ((SettingItem) new SettingsForm(midlet).get(1)).getText());

        DefaultServiceScreen form = defaultServiceForm();
        form.selectItem(1, true);
        Midlet.press("Select");
        Midlet.await(Alert.class);
        assertEquals("ASK_ALLWAYS", AppSettings.getDefaultSp());
        assertNull(AppSettings.getDefaultSpCategory());
        assertEquals("Always ask", ((SettingItem) new SettingsForm(midlet).get(1)).getText());
    }
}
