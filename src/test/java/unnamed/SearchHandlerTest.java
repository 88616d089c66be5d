package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import com.nokia.mid.appl.search.SearchMIDlet;

import testsupport.Midlet;
import testsupport.Phone;

/** The result actions of the detail view, dispatched as the views do it, with the program's own controller. */
public class SearchHandlerTest {

    /**
     * Served by the local test server; image() downloads the same bytes so tests can compare
     * against them.
     */
    static final String IMAGE = "http://localhost:" + Phone.PORT + "/img/kamp.png";
    /**
     * Set once in start and shared by every test's dispatch.
     */
    static SearchMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Midlet.startInFinland();
    }

    @AfterClass
    public static void close() throws Exception {
        // Clears the system properties the run leaves set, including the photos folder that
        // savesTheImageInThePhotosFolder sets.
        Midlet.close();
        System.clearProperty("com.nokia.mid.networkID");
        System.clearProperty("fileconn.dir.photos");
    }

    /**
     * Every test asserts that the returned flag is true before it checks the effects.
     */
    static boolean dispatch(String query) {
        return SearchHandler.getInstance().dispatch(query, midlet);
    }

    static byte[] image() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(IMAGE).openStream()) {
            byte[] b = new byte[4096];
            // Read returns -1 at the end of the stream, which the > 0 test also stops on.
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** The screen the display shows next (MicroEmulator changes it on its event thread). */
    static <T> T shown(Class<T> type, Object old) throws Exception {
        // With 200 tries of 25 ms, the wait lasts about 5 s; the d != old check skips a screen
        // that was already current, and an old of null accepts any screen of the type.
        for (int i = 0; i < 200; i++) {
            Object d = Midlet.current();
            if (type.isInstance(d) && d != old) {
                return type.cast(d);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no new " + type.getSimpleName() + " shown");
    }

    static String lastRequest() {
        // Throws if no platform request has been recorded yet, since the index would be -1.
        return Phone.platformRequests.get(Phone.platformRequests.size() - 1);
    }

    static List<String> outbox() throws Exception {
        File f = new File(Phone.data, "outbox.txt");
        // A missing file counts as an empty outbox, so the count taken before the first message is
        // 0.
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /** Dispatches a send action, enters the number on the form it opens and sends; returns the outbox line. */
    static String send(String query, String number) throws Exception {
        // The new line will be at index before, so it is read by that index and not as the last
        // line.
        int before = outbox().size();
        Object old = Midlet.current();
        assertTrue(dispatch(query));
        SendMessageForm form = shown(SendMessageForm.class, old);
        form.numberField.setString(number);
        Midlet.press("Send");
        // Waits up to about 5 s for a new line, then asserts that exactly one line was added.
        for (int i = 0; i < 200 && outbox().size() == before; i++) {
            Thread.sleep(25);
        }
        assertEquals(before + 1, outbox().size());
        // Also waits, with the same bound, for the form's sent flag before asserting it.
        for (int i = 0; i < 200 && !form.sent; i++) {
            Thread.sleep(25);
        }
        assertTrue(form.sent);
        return outbox().get(before);
    }

    @Test
    public void callsTheNumberWithoutSpacesAndDashes() {
        // The spaces and dashes of "+358 9 576-111" are removed but the plus is kept, giving
        // tel:+3589576111.
        assertTrue(dispatch("search://C2A?C2Aid=513&Version=1.0&513=+358 9 576-111"));
        assertEquals("tel:+3589576111", lastRequest());
    }

    @Test
    public void opensTheWholeLinkInTheBrowser() throws Exception {
        // The link contains "&b=2", yet the whole value after 257= must still reach the browser
        // and not be split off as a parameter.
        assertTrue(dispatch("search://C2A?C2Aid=257&Version=1.0&257=http://localhost:8090/page/kamp?a=1&b=2"));
        assertEquals("http://localhost:8090/page/kamp?a=1&b=2", lastRequest());
        // a phone that must close the MIDlet first: the user is asked to close Search
        Phone.exitFirst = true;
        try {
            assertTrue(dispatch("search://C2A?C2Aid=257&Version=1.0&257=http://localhost:8090/page/torni"));
            assertEquals("Search must be closed to open the web page. Close Search?", Midlet.await(Alert.class).getString());
            Midlet.press("No");
        } finally {
            // Reset in finally, so a failed assertion does not leave later tests asking to close
            // Search.
            Phone.exitFirst = false;
        }
    }

    /** Codes 769-790 as parseContact and ContactStore map them to the fields of the PIM contact. */
    @Test
    public void savesTheContactFieldsOfTheCodes() throws Exception {
        File book = new File(Phone.data, "contacts.vcf");
        // Deleted first, so the file holds only what this dispatch saves.
        book.delete();
        Object old = Midlet.current();
        // From the assertions: 769, 776 and 775 form N; 786, 778, 779, 788, 781 and 789 form ADR
        // in that order; 772 becomes the fax number and 773 the home number; 774 must not appear.
        assertTrue(dispatch("search://C2A?C2Aid=769&Version=1.0&769=Kamp&776=Hotel&775=Mr&772=09 576-111&773=09 1234"
                + "&777=info@kamp.fi&778=Pohjoisesplanadi 29&779=Helsinki&781=00100&782=http://kamp.fi&783=Manager"
                + "&784=Hotel Kamp Oy&786=PL 1&788=Uusimaa&789=Finland&774=ignored"));
        String vcard = new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8);
        assertTrue(vcard, vcard.contains("\nN:Kamp;Hotel;;Mr;"));
        assertTrue(vcard, vcard.contains("\nADR:PL 1;;Pohjoisesplanadi 29;Helsinki;Uusimaa;00100;Finland"));
        assertTrue(vcard, vcard.contains("\nTEL;FAX:09576111"));
        assertTrue(vcard, vcard.contains("\nTEL;HOME:091234"));
        assertTrue(vcard, vcard.contains("\nEMAIL;INTERNET:info@kamp.fi"));
        assertTrue(vcard, vcard.contains("\nURL:http://kamp.fi"));
        assertTrue(vcard, vcard.contains("\nTITLE:Manager"));
        assertTrue(vcard, vcard.contains("\nORG:Hotel Kamp Oy"));
        assertFalse(vcard, vcard.contains("ignored"));
        // The alert names the contact by 769 and 776: "Kamp Hotel".
        assertEquals("Kamp Hotel saved to Contacts.", shown(Alert.class, old).getString());
    }

    @Test
    public void sendsTheTextByTextMessage() throws Exception {
        assertEquals("to sms://0401234567:5000 text: Hotel Kamp, http://localhost:8090/page/kamp?lang=en",
                send("search://C2A?C2Aid=5200&Version=1.0&5201=Hotel Kamp, http://localhost:8090/page/kamp?lang=en", "0401234567"));
    }

    /** Without a number the phone refuses the message: "Sending failed.", nothing sent, the form stays for another try. */
    @Test
    public void sendingWithoutANumberFails() throws Exception {
        int before = outbox().size();
        Object old = Midlet.current();
        assertTrue(dispatch("search://C2A?C2Aid=5200&Version=1.0&5201=Hotel Kamp"));
        SendMessageForm form = shown(SendMessageForm.class, old);
        Midlet.press("Send");
        Alert result = shown(Alert.class, form);
        // Re-reads the current alert while it still says "Sending...", up to about 5 s.
        for (int i = 0; i < 200 && result.getString().equals("Sending..."); i++) { // the program may reuse the shown alert
            Thread.sleep(25);
            result = Midlet.await(Alert.class);
        }
        assertEquals("Sending failed.", result.getString());
        Midlet.press("OK");
        // After OK, the same form instance must come back; passing null lets shown accept it even
        // though it was shown before.
        assertSame(form, shown(SendMessageForm.class, null));
        assertEquals(before, outbox().size());
    }

    @Test
    public void sendsTheBusinessCardAsBinaryMessage() throws Exception {
        String line = send("search://C2A?C2Aid=5400&Version=1.0&776=Hotel Kamp&772=09 576 111", "0407654321");
        // A binary message goes to port 9204, while the text message above uses port 5000.
        assertTrue(line, line.startsWith("to sms://0407654321:9204 binary "));
        String hex = line.substring(line.indexOf("hex: ") + 5);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each two hex digits make one byte, for example "42" gives 0x42; the bytes are then
            // read as UTF-8.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        String vcard = new String(bytes, StandardCharsets.UTF_8);
        // With only 776 given, the name has an empty family part: "N:;Hotel Kamp;".
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD") && vcard.contains("N:;Hotel Kamp;") && vcard.contains("TEL;FAX:09576111"));
    }

    @Test
    public void sendsThePictureByMultimediaMessage() throws Exception {
        int size = image().length;
        String line = send("search://C2A?C2Aid=5100&5101=" + IMAGE + "&5102=Hotel Kamp, Helsinki&5103=Hotel Kamp", "0402222222");
        // The text part is the 20 bytes of "Hotel Kamp, Helsinki" (5102) and the subject comes
        // from 5103; the ids may be any digits.
        assertTrue(line, line.matches("to mms://0402222222:5000 multipart subject: Hotel Kamp parts: "
                + "\\[image/jpg id=\\d+ " + size + " bytes\\] \\[text/plain id=\\d+ 20 bytes\\]"));
    }

    @Test
    public void sendsTheLandmarkByMultimediaMessage() throws Exception {
        String line = send("search://C2A?C2Aid=5300&Version=1.0&5301=Hotel Kamp&5303=60.16&5304=24.94&5313=7@Hotels&5103=Hotel Kamp",
                "0401111111");
        assertTrue(line, line.matches("to mms://0401111111:5000 multipart subject: Hotel Kamp parts: "
                + "\\[application/vnd.nokia.landmarkcollection\\+xml id=\\d+ \\d+ bytes\\]"));
    }

    @Test
    public void savesTheImageInThePhotosFolder() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        new File(root, "c").mkdir();
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", root.getPath()));
        System.setProperty("fileconn.dir.photos", "file:///c/");
        Form detail = new Form("detail"); // Save runs on the detail view
        midlet.addScreen(detail);
        // Waits up to about 5 s until the detail form is the current screen.
        for (int i = 0; i < 200 && Midlet.current() != detail; i++) {
            Thread.sleep(25);
        }
        assertTrue(dispatch("search://C2A?C2Aid=1281&1281=" + IMAGE));
        // The file keeps the name it has at the end of the image address.
        assertArrayEquals(image(), Files.readAllBytes(new File(root, "c/kamp.png").toPath()));
    }

    /** A link of a result searches again with the same service: the address of code 3150. */
    @Test
    public void searchesTheLinkWithTheCurrentService() throws Exception {
        // Opens a search form from the main screen first, so that a service is current when the
        // link is dispatched.
        midlet.resetToMainScreen();
        Midlet.await(MainScreen.class);
        Midlet.press("Select");
        Midlet.await(SearchForm.class);
        // The {startIndex} placeholder is left in the address for the program to fill in.
        assertTrue(dispatch("search://C2A?C2Aid=3000&Version=1.0&3150=http://localhost:8090/nokia/search?q=Helsinki&i={startIndex}&n=5"));
        ResultViewScreen list = shown(ResultViewScreen.class, null);
        // Polls every 50 ms until the list is complete, failing once Midlet.WAIT has passed.
        for (long end = System.currentTimeMillis() + Midlet.WAIT; !list.isReady(); Thread.sleep(50)) {
            assertTrue("result page not complete", System.currentTimeMillis() < end);
        }
        assertEquals("Helsinki", list.getSearchManager().getKeyword());
        assertEquals("nokiasearch", list.getPluginUid());
    }
}
