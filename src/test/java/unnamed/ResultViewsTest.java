package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.appl.search.plugins.SearchResult;

import testsupport.Midlet;
import testsupport.Phone;

/** Paging, the detail view and the views' saved state, run through SearchMIDlet on the Phone. */
public class ResultViewsTest {

    @Before
    public void setUp() throws Exception {
        Phone.startServer();
        System.setProperty("com.nokia.mid.networkID", "24405"); // Finland: main screen without the country list
        Midlet.start();
    }

    @After
    public void tearDown() throws Exception {
        Midlet.close();
        System.clearProperty("com.nokia.mid.networkID");
    }

    /** Searches "hotel" with Nokia Local (the first service) and returns the complete first page. */
    static ResultViewScreen searchHotel() throws Exception {
        return searchHotelWith(0);
    }

    /** Searches "hotel" with the service that many DOWNs below the first one; returns the complete first page. */
    static ResultViewScreen searchHotelWith(int service) throws Exception {
        Midlet.await(MainScreen.class);
        // Waits until the main screen is idle so the DOWN keys reach it.
        Midlet.idle();
        for (int i = 0; i < service; i++) {
            Midlet.key(Canvas.DOWN);
        }
        Midlet.press("Select");
        SearchForm form = Midlet.await(SearchForm.class);
        ((TextField) form.get(0)).setString("hotel");
        Midlet.press("Search");
        return page(null);
    }

    /** Waits for a complete result list other than the one given. */
    static ResultViewScreen page(ResultViewScreen old) throws Exception {
        // Polls every 50 ms. After Midlet.WAIT ms the assertion fails the test instead of looping
        // forever.
        for (long end = System.currentTimeMillis() + Midlet.WAIT;; Thread.sleep(50)) {
            assertTrue("no new result page", System.currentTimeMillis() < end);
            // Paging shows a new screen object, so the old page is excluded; otherwise it would
            // pass this check at once.
            if (Midlet.current() instanceof ResultViewScreen && Midlet.current() != old
                    && ((ResultViewScreen) Midlet.current()).isReady()) {
                Midlet.idle(); // shown, thumbnails loaded
                return (ResultViewScreen) Midlet.current();
            }
        }
    }

    /** Waits for the detail view to show the result with this title. */
    static SearchResultView detail(String title) throws Exception {
        for (long end = System.currentTimeMillis() + Midlet.WAIT;; Thread.sleep(50)) {
            // The message names the shown screen and, on a detail view, its current title, to tell
            // a wrong result from no detail view at all.
            assertTrue("no detail of " + title + "; shown: " + Midlet.describe(Midlet.current())
                    + (Midlet.current() instanceof SearchResultView ? " of " + ((SearchResultView) Midlet.current()).getCurrentResult().fields.get("title") : ""),
                    System.currentTimeMillis() < end);
            if (Midlet.current() instanceof SearchResultView) {
                SearchResult r = ((SearchResultView) Midlet.current()).getCurrentResult();
                // The null check covers a detail view that has no current result yet.
                if (r != null && title.equals(r.fields.get("title"))) {
                    return (SearchResultView) Midlet.current();
                }
            }
        }
    }

    /** The titles of the results shown in a list, and the text of its page links. */
    static String shown(ResultViewScreen list) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list.getItemCount(); i++) {
            BaseItem item = list.getItem(i);
            if (item instanceof ContentItem) {
                s.append(((ContentItem) item).getResult().fields.get("title")).append('|');
            } else if (item instanceof RichTextItem) {
                s.append('[').append(((RichTextItem) item).text).append("]|");
            }
        }
        return s.toString();
    }

    /**
     * Five results with a "Next page" link on page 1, then the other two with "Previous page" on
     * page 2. Page links are shown in brackets.
     */
    static final String PAGE1 = "Hotel Kamp|Hotel Torni|Hotel Metropol|Peninsula Hotel|The Savoy Hotel|[Next page]|";
    static final String PAGE2 = "Hotel Adlon|The Drake Hotel|[Previous page]|";

    /** RIGHT shows the next page of results (7 hotels, 5 a page), LEFT the previous; LEFT on page 1 and RIGHT on the last page stay. */
    @Test
    public void leftAndRightTurnThePages() throws Exception {
        ResultViewScreen first = searchHotel();
        assertEquals(PAGE1, shown(first));
        Midlet.key(Canvas.LEFT);
        Midlet.idle();
        // LEFT on page 1 keeps the very same screen object.
        assertSame(first, Midlet.current());

        Midlet.key(Canvas.RIGHT);
        ResultViewScreen second = page(first);
        assertEquals(PAGE2, shown(second));
        // The offset is zero-based: page 2 starts after 5 results.
        assertEquals(5, second.getSearchManager().getOffset());
        Midlet.key(Canvas.RIGHT);
        Midlet.idle();
        assertSame(second, Midlet.current());

        Midlet.key(Canvas.LEFT);
        assertEquals(PAGE1, shown(page(second)));
    }

    /** A result opens in the detail view; RIGHT/LEFT walk the results across the page boundary; Back returns to the list at that result. */
    @Test
    public void detailWalksAcrossPagesAndGoesBack() throws Exception {
        ResultViewScreen list = searchHotel();
        Midlet.key(Canvas.DOWN);
        Midlet.press("Open");
        SearchResultView view = detail("Hotel Torni");
        // Ranks are one-based: the second result has rank 2.
        assertEquals(2, view.getCurrentResult().getRank());
        Midlet.key(Canvas.LEFT);
        detail("Hotel Kamp");
        Midlet.key(Canvas.LEFT); // the first result: stays
        Midlet.idle();
        assertSame(view, detail("Hotel Kamp"));
        for (int i = 0; i < 4; i++) {
            Midlet.key(Canvas.RIGHT);
        }
        detail("The Savoy Hotel");
        Midlet.key(Canvas.RIGHT);
        view = detail("Hotel Adlon");
        // Walking past the fifth result reaches rank 6, which is on page 2.
        assertEquals(6, view.getCurrentResult().getRank());
        Midlet.key(Canvas.RIGHT);
        detail("The Drake Hotel");
        Midlet.key(Canvas.RIGHT); // the last result: stays
        Midlet.idle();
        assertSame(view, detail("The Drake Hotel"));
        Midlet.key(Canvas.LEFT);
        Midlet.key(Canvas.LEFT);
        detail("The Savoy Hotel");

        Midlet.press("Back");
        ResultViewScreen back = Midlet.await(ResultViewScreen.class);
        // Back builds a new list, yet on the page of the shown result and with that result
        // selected.
        assertNotSame(list, back);
        assertEquals(PAGE1, shown(back));
        assertEquals("The Savoy Hotel", ((ContentItem) back.getItem(back.getSelectedIndex())).getResult().fields.get("title"));
    }

    /** Closed on the detail view, the next start shows that result again, and Back its list with it selected. */
    @Test
    public void detailComesBackAfterExit() throws Exception {
        searchHotel();
        Midlet.key(Canvas.DOWN);
        Midlet.key(Canvas.DOWN);
        Midlet.press("Open");
        detail("Hotel Metropol");
        Midlet.close();
        // Closing on the detail view saves its state in this record store.
        assertTrue(RecordStoreHelper.storeExists("detailed_resultview_state"));

        Midlet.start();
        SearchResultView view = detail("Hotel Metropol");
        assertEquals(3, view.getCurrentResult().getRank());
        // The saved state is deleted once restored, so only the next start resumes it.
        assertFalse(RecordStoreHelper.storeExists("detailed_resultview_state"));
        Midlet.key(Canvas.RIGHT);
        detail("Peninsula Hotel");
        Midlet.press("Back");
        ResultViewScreen list = Midlet.await(ResultViewScreen.class);
        assertEquals(PAGE1, shown(list));
        assertEquals("Peninsula Hotel", ((ContentItem) list.getItem(list.getSelectedIndex())).getResult().fields.get("title"));
    }

    /** Closed with the "Next page" link selected, the next start shows the list again with the link selected. */
    @Test
    public void listComesBackAfterExitOnPageLink() throws Exception {
        ResultViewScreen list = searchHotel();
        // With PAGE1 the link is selected after the five results.
        while (!(list.getItem(list.getSelectedIndex()) instanceof RichTextItem)) {
            Midlet.key(Canvas.DOWN);
        }
        Midlet.close();
        assertTrue(RecordStoreHelper.storeExists("resultview_state"));

        Midlet.start();
        list = Midlet.await(ResultViewScreen.class);
        assertEquals(PAGE1, shown(list));
        assertEquals("Next page", ((RichTextItem) list.getItem(list.getSelectedIndex())).text);
    }

    /** The detail's "View full image" link of Yahoo! Images (C2Aid 1282) asks the phone to open the picture. */
    @Test
    public void viewFullImageOpensThePicture() throws Exception {
        // Two DOWNs from the first service reach the third one listed.
        searchHotelWith(2); // Yahoo! Images
        Midlet.press("Open");
        Midlet.await(SearchResultView.class);
        Midlet.idle();
        Midlet.key(Canvas.DOWN); // Open web page
        Midlet.key(Canvas.DOWN); // View full image
        Midlet.press("Open");
        assertEquals("http://localhost:" + Phone.PORT + "/img/hotel-kamp.png", Phone.platformRequests.get(Phone.platformRequests.size() - 1));
    }

    /** The header of a view: its text, and which arrows it shows ("<", ">", "<>" or ""). */
    static String header(ItemListCanvas view) {
        ArrowTextItem h = (ArrowTextItem) view.getItem(0);
        // For example, "Results (1-5/7) >" on page 1 has no left arrow.
        return h.text + " " + (h.leftArrowHidden ? "" : "<") + (h.rightArrowHidden ? "" : ">");
    }

    /** The headers tell the position and show an arrow only where LEFT/RIGHT lead somewhere. */
    @Test
    public void headersShowPositionAndArrows() throws Exception {
        ResultViewScreen first = searchHotel();
        // The format is first-last/total. Page 2 shows 6-7/7 and only the left arrow.
        assertEquals("Results (1-5/7) >", header(first));
        Midlet.press("Open");
        assertEquals("Result (1/7) >", header(detail("Hotel Kamp")));
        Midlet.key(Canvas.RIGHT);
        assertEquals("Result (2/7) <>", header(detail("Hotel Torni")));
        Midlet.press("Back");
        Midlet.await(ResultViewScreen.class);
        Midlet.key(Canvas.RIGHT);
        ResultViewScreen second = page(first);
        assertEquals("Results (6-7/7) <", header(second));
        Midlet.press("Open");
        assertEquals("Result (6/7) <>", header(detail("Hotel Adlon")));
        Midlet.key(Canvas.RIGHT);
        assertEquals("Result (7/7) <", header(detail("The Drake Hotel")));
    }

    /** A command is taken again once its view was left and came back (the repeat guards let go). */
    @Test
    public void commandsWorkAgainAfterComingBack() throws Exception {
        helpTwice(searchHotel());
        Midlet.press("Open");
        helpTwice(detail("Hotel Kamp"));
    }

    static void helpTwice(ItemListCanvas screen) throws Exception {
        for (int i = 0; i < 2; i++) {
            Midlet.press("Help");
            Midlet.await(MessageForm.class);
            Midlet.idle(); // as a user reads: the guard sees its view left
            Midlet.press("Back");
            // Back must return the same screen object, not a rebuilt one.
            assertSame(screen, Midlet.await(screen.getClass()));
        }
    }
}
