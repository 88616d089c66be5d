package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.appl.search.plugins.SearchPlugin;

import testsupport.Phone;

public class ItemListCanvasTest {

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        // Set on every test, since other tests change the locale or clear it.
        System.setProperty("microedition.locale", "en-US");
    }

    /** A row as the screens make one: a container whose picture is 40 px high. */
    private static ContentItem row(ItemListCanvas canvas) {
        ListItem picture = new ListItem(105);
        picture.setIcon(Image.createImage(40, 40));
        UiComponent content = new UiComponent(108);
        content.addChild(picture);
        return new ContentItem(content, canvas.getWidth(), canvas.getHeight(), null);
    }

    /** Presses a key and waits until the scroll animation has reached its target. */
    private static void press(ItemListCanvas canvas, int action) throws InterruptedException {
        canvas.keyPressed(canvas.getKeyCode(action));
        // Polls up to 200 × 10 ms = 2 s for the animation to end; the assertion fails if it has
        // not.
        for (int i = 0; i < 200 && canvas.scrollOffset != canvas.targetOffset; i++) {
            Thread.sleep(10);
        }
        assertEquals("scrolling ended", canvas.targetOffset, canvas.scrollOffset);
    }

    private static void assertFocus(ItemListCanvas canvas, int index, int offset) {
        assertEquals(index, canvas.getSelectedIndex());
        // targetOffset is where the animation ends, so the check holds even while the list is
        // still moving.
        assertEquals(offset, canvas.targetOffset);
        for (int i = 0; i < canvas.getItemCount(); i++) {
            BaseItem item = canvas.getItem(i);
            assertEquals("focus of item " + i, i == index, item.hasFocus());
            // the focused row shows its focused children (visibility mode 1)
            assertEquals(i == index ? 1 : 0, item.getNode().getVisibilityMode());
        }
    }

    /** The services of the main screen and a result of the list, laid out from the bundled templates. */
    @Test
    public void servicesAndResultRowsFromPluginTemplates() throws Exception {
        PluginLoader loader = new PluginLoader(null, null);
        loader.installPlugins();
        // With location 310 the plugins offer three services.
        AppSettings.setLocation("310");
        Vector plugins = loader.getPlugins();
        ItemListCanvas main = new ItemListCanvas("");
        for (int i = 0; i < plugins.size(); i++) {
            // as MainScreen.insertResultItem
            SearchPlugin plugin = (SearchPlugin) plugins.elementAt(i);
            main.addItem(new ContentItem(plugin.serviceEntry, main.getWidth(), main.getHeight(), plugin.uid));
        }
        main.showNotify();
        assertEquals(3, main.getItemCount());
        for (int i = 0; i < 3; i++) {
            // <N> rows are 20 per cent of the screen high and leave the scroll bar free
            assertEquals(main.getHeight() * 20 / 100, main.getItem(i).getItemHeight());
            // getContentWidth is the width left of the scroll bar.
            assertEquals(main.getContentWidth(), main.getItem(i).getItemWidth());
        }
        assertFocus(main, 0, 0);
        press(main, Canvas.DOWN);
        assertFocus(main, 1, 0);

        // a Nokia Local result: the <G> template filled with the result's fields, built after the list is shown
        SearchPlugin local = PluginXmlParser.parseSearchPlugin(((SearchPlugin) plugins.elementAt(0)).xmlSource, 1001);
        ItemListCanvas list = new ItemListCanvas("");
        list.showNotify();
        Hashtable fields = new Hashtable();
        fields.put("title", "Hotel Torni");
        fields.put("nsp:cAddr@str", "Yrjonkatu 26");
        fields.put("nsp:cAddr@cty", "Helsinki");
        fields.put("nsp:tel", "+358 20 123 4604");
        UiComponent result = new UiComponent(101);
        ItemBuilder builder = new ItemBuilder(local);
        builder.copyMatching(local.params, result, fields, "ds", true);
        assertEquals(1, builder.buildItems(result, list, 2).size());
        BaseItem item = list.getItem(0);
        assertEquals(list.getHeight() * 22 / 100, item.getItemHeight());
        assertEquals(list.getContentWidth(), item.getItemWidth());
        assertTrue(item.hasFocus());
        // its lines after the thumbnail column (22 per cent), 0, 35 and 65 per cent down the row
        UiComponent section = item.getNode();
        String[] texts = {"Hotel Torni", "Yrjonkatu 26, Helsinki", "+358 20 123 4604"};
        int[] tops = {0, 35, 65};
        for (int i = 0; i < 3; i++) {
            TextItem line = (TextItem) section.getChild(i);
            assertTrue(line.getDisplayText(), line.getDisplayText().endsWith(texts[i]));
            // scaledWidth and scaledHeight hold the line's position: for example, with a 230 px
            // content width the lines start at 50 px.
            assertEquals(list.getContentWidth() * 22 / 100, (int) line.scaledWidth);
            assertEquals(item.getItemHeight() * tops[i] / 100, (int) line.scaledHeight);
        }
    }

    /** Focus moves row by row; the list scrolls when the row leaves the screen, and wraps at both ends. */
    @Test
    public void focusMovesScrollsAndWraps() throws Exception {
        ItemListCanvas canvas = new ItemListCanvas("");
        for (int i = 0; i < 12; i++) {
            canvas.addItem(row(canvas));
        }
        canvas.showNotify();
        int rowHeight = canvas.getItem(0).getItemHeight();
        // The offset at which the last row's bottom edge meets the screen's bottom; it is
        // negative, since 12 rows of 35 px = 420 px do not fit.
        int bottom = canvas.getHeight() - 12 * rowHeight;
        assertEquals(35, rowHeight);
        assertFocus(canvas, 0, 0);
        // Rows 0 to 4 (175 px) fit on screen and row 5 (210 px) does not, so the screen is between
        // 175 and 210 px high.
        for (int i = 1; i <= 4; i++) {
            press(canvas, Canvas.DOWN);
            assertFocus(canvas, i, 0);
        }
        // row 5 is partly below the screen: the list scrolls until its bottom edge shows
        press(canvas, Canvas.DOWN);
        // Screen height minus 6 rows puts row 5's bottom edge at the bottom of the screen.
        assertFocus(canvas, 5, canvas.getHeight() - 6 * rowHeight);
        press(canvas, Canvas.UP);
        // Row 4 is already in view, so moving up to it does not scroll.
        assertFocus(canvas, 4, canvas.getHeight() - 6 * rowHeight);
        press(canvas, Canvas.UP);
        press(canvas, Canvas.UP);
        press(canvas, Canvas.UP);
        press(canvas, Canvas.UP);
        assertFocus(canvas, 0, 0);
        // wrap to the last row and back to the first
        press(canvas, Canvas.UP);
        assertFocus(canvas, 11, bottom);
        press(canvas, Canvas.UP);
        assertFocus(canvas, 10, bottom);
        press(canvas, Canvas.DOWN);
        press(canvas, Canvas.DOWN);
        assertFocus(canvas, 0, 0);
        // a focus set by the screen (restored state, a result chosen in the detail view) is shown at once
        canvas.selectItem(11, false);
        canvas.scrollToFocus(false);
        assertFocus(canvas, 11, bottom);
        canvas.selectItem(0, false);
        canvas.scrollToFocus(false);
        assertFocus(canvas, 0, 0);

        // a row that is not enabled is passed over, both ways
        canvas.getItem(1).setEnabled(false);
        press(canvas, Canvas.DOWN);
        assertFocus(canvas, 2, 0);
        press(canvas, Canvas.UP);
        assertFocus(canvas, 0, 0);
    }

    /** The screen offers the focused row's commands only; its default command stays while it has focus. */
    @Test
    public void commandsFollowTheFocusedRow() throws Exception {
        ItemListCanvas canvas = new ItemListCanvas("");
        Command open = new Command("Open", Command.ITEM, 1);
        Command call = new Command("Call", Command.ITEM, 2);
        Command save = new Command("Save", Command.ITEM, 3);
        ContentItem first = row(canvas);
        first.setDefaultCommand(open);
        first.addCommand(save);
        ContentItem second = row(canvas);
        second.addCommand(call);
        canvas.addItem(first);
        canvas.addItem(second);
        canvas.showNotify();
        // The first row has the focus, so its default command and its own command are offered.
        assertTrue(canvas.commands.contains(open) && canvas.commands.contains(save));
        assertFalse(canvas.commands.contains(call));
        press(canvas, Canvas.DOWN);
        // Only the second row's single command is left.
        assertEquals(1, canvas.commands.size());
        assertTrue(canvas.commands.contains(call));
        press(canvas, Canvas.DOWN);
        // After the wrap to the first row, its two commands come back.
        assertEquals(2, canvas.commands.size());
        assertTrue(canvas.commands.contains(open) && canvas.commands.contains(save));
    }

    /** A row whose picture arrives after it was measured takes its height when it is refreshed. */
    @Test
    public void rowMeasuredAgainWhenItsPictureArrives() throws Exception {
        ItemListCanvas canvas = new ItemListCanvas("");
        canvas.showNotify();
        ListItem picture = new ListItem(105);
        picture.setScale(1, 2);   // <a0 b="1" a="2">
        UiComponent content = new UiComponent(108);
        content.addChild(picture);
        ContentItem item = new ContentItem(content, canvas.getWidth(), canvas.getHeight(), null);
        item.setScale(100, 40);   // <s q="100" x="40">
        canvas.addItem(item);
        // Before its picture arrives the row has almost no height.
        assertTrue(item.getItemHeight() < 10);
        picture.setIcon(Image.createImage(96, 96));
        item.refresh();
        // The row's height and the list's content height are taken again when it is set back.
        canvas.setItem(0, item, true);
        // x="40" makes the row 40 per cent of the screen's height.
        assertEquals(canvas.getHeight() * 40 / 100, item.getItemHeight());
        assertEquals(item.getItemHeight(), canvas.contentHeight);
    }

    /** Rows removed: the focus stays on a row that is there, and a list that fits again is drawn from its top. */
    @Test
    public void rowsRemovedKeepFocusAndScroll() throws Exception {
        ItemListCanvas canvas = new ItemListCanvas("");
        for (int i = 0; i < 4; i++) {
            canvas.addItem(row(canvas));
        }
        ContentItem tall = row(canvas);
        // With 4 rows of 35 px plus 70 per cent of the screen, the list is taller than the screen.
        tall.setScale(100, 70);   // <s q="100" x="70">
        canvas.addItem(tall);
        canvas.showNotify();
        // scrolled to the bottom, the focus back on the first row
        canvas.selectItem(4, false);
        canvas.scrollToFocus(false);
        canvas.selectItem(0, false);
        // Selecting without scrolling leaves the list scrolled down.
        assertTrue(canvas.scrollOffset < 0);
        canvas.removeItem(4);
        // The four rows left (140 px) fit, so the list goes back to its top.
        assertEquals(0, canvas.scrollOffset);
        assertFocus(canvas, 0, 0);
        // the focused last row removed, then a row before the focused last row
        canvas.selectItem(3, false);
        canvas.removeItem(3);
        // With the focused last row gone, the focus moves to the new last row.
        assertFocus(canvas, 2, 0);
        canvas.removeItem(0);
        // Removing a row before the focus moves its index down by one, and the focus stays on the
        // same row.
        assertFocus(canvas, 1, 0);
    }

    /** Rows of the same size with different frames are each drawn with their own frame images. */
    @Test
    public void rowsOfTheSameSizeDrawTheirOwnFrames() throws Exception {
        Phone.startServer();
        ItemListCanvas canvas = new ItemListCanvas("");
        String[] frames = {"http://localhost:" + Phone.PORT + "/img/frame.png", "http://localhost:" + Phone.PORT + "/img/s/frame.png"};
        for (int i = 0; i < 2; i++) {
            ContentItem item = row(canvas);
            item.setFocusedBackground(frames[i]);
            item.setUnfocusedBackground(frames[i]);
            canvas.addItem(item);
        }
        canvas.setScrollBarImages("http://localhost:" + Phone.PORT + "/img/bar.png");
        canvas.showNotify();
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        // the second row was drawn last, with the 40 px images of its frame
        assertEquals(40, canvas.borderTopLeft.getWidth());
    }
}
