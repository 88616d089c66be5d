/*
 * Tests Help and About on one MIDlet that is started once for the class, on a Finnish network, and
 * closed after the last test. Both tests share its state, so each first brings up the screen it
 * needs: one resets to the main screen, the other opens an About form directly with known text.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.appl.search.SearchMIDlet;

import testsupport.Midlet;
import testsupport.Phone;

/** Help (HelpList, MessageForm) and About (LinkedTextForm) of the main screen. */
public class HelpAndAboutTest {

    /**
     * Static because JUnit makes a new test object per test while the MIDlet lives for the whole
     * class.
     */
    static SearchMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Midlet.startInFinland();
    }

    @AfterClass
    public static void close() throws Exception {
        Midlet.close();
        System.clearProperty("com.nokia.mid.networkID");
    }

    @Test
    public void helpOpensTheTopicAndAboutTheVersion() throws Exception {
        // JUnit fixes no order of tests, so the main screen is restored in case the other test
        // left its form showing.
        midlet.resetToMainScreen();
        Midlet.await(MainScreen.class);
        Midlet.press("Help");
        HelpList topics = Midlet.await(HelpList.class);
        assertEquals("Help", topics.getTitle());
        assertEquals(4, topics.size());
        // The third topic is Results; selecting it and sending SELECT_COMMAND mimics the list's
        // select key.
        topics.setSelectedIndex(2, true);
        topics.commandAction(List.SELECT_COMMAND, topics);
        MessageForm topic = Midlet.await(MessageForm.class);
        assertEquals("Results", topic.getTitle());
        assertTrue(((StringItem) topic.get(0)).getText().startsWith("Scroll to a result and select it"));
        Midlet.press("Back");
        // Back must return the same HelpList instance, not a newly built one.
        assertSame(topics, Midlet.await(HelpList.class));
        Midlet.press("Back");

        Midlet.await(MainScreen.class);
        Midlet.press("About");
        LinkedTextForm about = Midlet.await(LinkedTextForm.class);
        assertEquals("About", about.getTitle());
        assertEquals("Search v1.0.0. Copyright Nokia. All rights reserved.", ((StringItem) about.get(0)).getText());
        Midlet.press("Back");
        Midlet.await(MainScreen.class);
    }

    /** Each http:// address of an About text becomes a link (without a closing "." or ")") that opens it. */
    @Test
    public void aboutTextLinksOpenInTheBrowser() throws Exception {
        Vector texts = new Vector();
        texts.addElement(new StringItem("", "Terms: http://localhost:8090/page/terms. More (http://localhost:8090/page/more) here"));
        midlet.showForm("About", texts, null, "-1");
        LinkedTextForm about = Midlet.await(LinkedTextForm.class);
        // Six items: plain text, each address, and the "." and ")" that end an address each as
        // separate items.
        String[] parts = {"Terms: ", "http://localhost:8090/page/terms", ".", " More (", "http://localhost:8090/page/more", ") here"};
        assertEquals(parts.length, about.size());
        for (int i = 0; i < parts.length; i++) {
            assertEquals(parts[i], ((StringItem) about.get(i)).getText());
        }
        Midlet.key(Canvas.DOWN); // the phone moves the focus to a link, on this screen the last one
        Midlet.key(Canvas.FIRE);
        // FIRE on the focused link makes a platform request, which Phone records.
        assertEquals("http://localhost:8090/page/more", Phone.platformRequests.get(Phone.platformRequests.size() - 1));
        Midlet.press("Back");
    }
}
