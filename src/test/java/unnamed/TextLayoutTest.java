package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midlet;
import testsupport.Phone;

public class TextLayoutTest {

    private static final String ADDRESS = "Pohjoisesplanadi 29, 00100 Helsinki, Finland";

    private Font small;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /** The rows' texts, one string per row. */
    private static String rows(Object[] rows) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            TextSpan[] row = (TextSpan[]) rows[i];
            b.append(i == 0 ? "" : "|");
            for (int j = 0; j < row.length; j++) {
                b.append(row[j].getText());
            }
        }
        return b.toString();
    }

    /** A line of a result row: small font, 22 per cent in, on a 167 x 38 row. */
    private TextNode line(String text) {
        TextNode item = new TextNode();
        item.setFont(small);
        item.setScale(22, 35);
        item.setDisplayText(text);
        item.setSize(167, 38);
        item.layout();
        return item;
    }

    /** The pixels of an image after paint ran on it, moved up by dy (a negative translation, as when scrolled). */
    private static int[] pixels(int width, int height, int dy, Painter paint) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.translate(0, -dy);
        paint.paint(g);
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        return rgb;
    }

    private interface Painter {
        void paint(Graphics g);
    }

    @Test
    public void wrapsAtWordsWithinTheWidthAndCutsTheLastAllowedRow() {
        TextSpan[] spans = RichTextParser.parse(ADDRESS, small);
        // 2 px of the width are kept free
        int width = small.stringWidth("Pohjoisesplanadi 29,") + 2;
        assertEquals("Pohjoisesplanadi 29,|00100 Helsinki,|Finland", rows(TextUtils.wrapRichText(spans, width, 0, true)));
        assertEquals("Pohjoisesplanadi|29, 00100 Helsinki,|Finland", rows(TextUtils.wrapRichText(spans, width - 2, 0, true)));
        // no width yet: one row
        assertEquals(ADDRESS, rows(TextUtils.wrapRichText(spans, 0, 0, true)));
        // at most two rows: the second ends in "..." and still fits
        Object[] two = TextUtils.wrapRichText(spans, width, 2, true);
        assertEquals("Pohjoisesplanadi 29,|00100 Helsinki, Fi...", rows(two));
        assertTrue(((TextSpan[]) two[1])[0].getWidth() <= width);
        assertEquals("Call|Save", rows(TextUtils.wrapRichText(RichTextParser.parse("Call<br/>Save", small), 200, 0, true)));
        assertEquals("[Call, Save]", TextUtils.wrapLines("Call\nSave", small, 200, 0, false).toString());
        // a character wider than the whole row is left out, the rest follows
        assertEquals("x", rows(TextUtils.wrapRichText(RichTextParser.parse("W<b>x</b>", small), small.charWidth('W') + 1, 3, true)));
    }

    @Test
    public void richTextSpansTakeTheirStyleColourAndAlignment() {
        TextSpan[] spans = RichTextParser.parse(
                "a <b>bold</b> <u>link</u> &amp; <font color=\"#ff0000\" size=\"large\">red</font> b<p align=\"center\">mid</p>", small);
        String[] texts = {"a ", "bold", " ", "link", " & ", "red", " b", "\nmid"};
        assertEquals(texts.length, spans.length);
        for (int i = 0; i < spans.length; i++) {
            assertEquals(texts[i], spans[i].getText());
            assertEquals(texts[i], i == 1, spans[i].getFont().isBold());
            assertEquals(texts[i], i == 3, spans[i].getFont().isUnderlined());
            assertEquals(texts[i], i == 5 ? Font.SIZE_LARGE : Font.SIZE_SMALL, spans[i].getFont().getSize());
            assertEquals(texts[i], i == 5 ? 0xff0000 : -1, spans[i].getColor());
            // alignment of the paragraph: 2 centre, -1 none
            assertEquals(texts[i], i == 7 ? 2 : -1, spans[i].getAlignment());
        }
        // the font is bold already: <b> adds nothing
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        assertEquals(1, RichTextParser.parse("a <b>b</b> c", bold).length);
        assertNull(RichTextParser.parse("", small));
        // no tag: kept as text
        assertEquals("a<br>b", rows(new Object[] {RichTextParser.parse("a<br>b", small)}));
        assertEquals("a <b c", rows(new Object[] {RichTextParser.parse("a <b c", small)}));
        assertEquals("x<b", rows(new Object[] {RichTextParser.parse("x<b", small)}));
        // closing tags without opening ones close nothing
        assertEquals("ab", rows(new Object[] {RichTextParser.parse("a</b></i>b", small)}));
    }

    @Test
    public void textWrapsBesideItsOffsetAndShrinksToItsLevel() {
        TextNode item = line(ADDRESS);
        // 36 px in: 131 px for the text
        assertEquals(2 * small.getHeight(), item.computeExtent(false));
        assertEquals("Pohjoisesplanadi 29,|00100 Helsinki, Finland", rows(item.wrappedLines));
        // a row lower than the text: fewer lines, the last one cut
        item.setMaxHeight(20);
        item.onChanged(1);
        assertEquals(small.getHeight(), item.computeExtent(false));
        assertEquals("Pohjoisesplanadi 29, 00...", rows(item.wrappedLines));
        // one line as high as the row: kept
        item = line("Short");
        item.setMaxHeight(small.getHeight());
        item.onChanged(1);
        assertEquals(small.getHeight(), item.computeExtent(false));
        // the font set after the text
        item = new TextNode();
        item.setDisplayText("Short");
        item.setFont(small);
        assertEquals(small.getHeight(), item.computeExtent(false));
        // a copy of rich text is rich text
        TextNode rich = new TextNode();
        rich.setMultiLine(true);
        rich.setDisplayText("a <b>b</b>");
        TextNode copy = new TextNode();
        copy.copyFrom(rich);
        copy.computeExtent(false);
        assertEquals("a b", rows(copy.wrappedLines));

        // a link of the detail view: its rows plus 2 px each, and 1 px below
        RichTextItem link = new RichTextItem("", "Add to contacts", 0, new ActionHandler(), new ItemListCanvas(""));
        assertEquals(small.getHeight() + 3, link.getItemHeight());
    }

    /** Text moved off the top or the left is skipped, and what follows is drawn where it would be without it. */
    @Test
    public void textScrolledOffKeepsTheRestInPlace() throws Exception {
        final ItemListCanvas canvas = new ItemListCanvas("");
        final ActionHandler node = new ActionHandler();
        node.setTextColor(0);
        node.setRemovedWords("(more)");
        final RichTextItem link = new RichTextItem("", ADDRESS + " " + ADDRESS + " (more)", true, 0, node, canvas);
        final RichTextItem plain = new RichTextItem("", ADDRESS + " " + ADDRESS, true, 0, node, canvas);
        Painter text = new Painter() {
            public void paint(Graphics g) {
                link.updateLines();
                link.paintText(g);
            }
        };
        int w = canvas.getWidth();
        int h = small.getHeight();
        // the style's words are left out
        assertArrayEquals(pixels(w, 4 * h, 0, new Painter() {
            public void paint(Graphics g) {
                plain.updateLines();
                plain.paintText(g);
            }
        }), pixels(w, 4 * h, 0, text));
        // the first line above the top: the second one stays 2 px under it
        int[] all = pixels(w, 4 * h + 2, 0, text);
        int[] below = pixels(w, 3 * h, h + 2, text);
        for (int i = 0; i < below.length; i++) {
            assertEquals(all[(h + 2) * w + i], below[i]);
        }

        // a span scrolled off the left: the next one is drawn after it
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        assertArrayEquals(scrolled(" " + ADDRESS, 5), scrolled("<b>Call:</b> " + ADDRESS, bold.stringWidth("Call:") + 5));
    }

    /** A scrolling line (mq="yes") of rich text, painted with its text moved left by offset px. */
    private int[] scrolled(String text, int offset) throws Exception {
        final TextNode item = new TextNode();
        item.setFont(small);
        item.setScale(22, 35);
        item.setMultiLine(true);
        item.setDisplayText(text);
        item.setSize(167, 38);
        item.layout();
        item.setWrapMode(1);
        item.setScrollMode(2);
        item.setTextColor(0);
        Field scroll = TextItem.class.getDeclaredField("scrollOffset");
        scroll.setAccessible(true);
        scroll.setInt(item, -offset);
        return pixels(176, 40, 0, new Painter() {
            public void paint(Graphics g) {
                item.paint(g);
            }
        });
    }

    /** The header of a result view: a text over a background colour, and two lines kept when laid out again. */
    @Test
    public void headerTextShowsOverItsBackgroundAndKeepsItsLines() throws Exception {
        Midlet.startInFinland();
        try {
            PanelNode style = new PanelNode();
            style.setBgColor(0x0000ff);
            final ArrowTextItem header = new ArrowTextItem(new ItemListCanvas(""), ADDRESS + ", " + ADDRESS, style);
            int two = header.getPrefContentHeight(0);
            header.setRightArrowHidden(true);
            assertEquals(two, header.getPrefContentHeight(0));
            header.setLeftArrowHidden(true);
            int[] rgb = pixels(176, two, 0, new Painter() {
                public void paint(Graphics g) {
                    header.paint(g, 176, header.getPrefContentHeight(0));
                }
            });
            int drawn = 0;
            for (int i = 0; i < rgb.length; i++) {
                drawn += (rgb[i] & 0xffffff) == 0x0000ff ? 0 : 1;
            }
            assertTrue(drawn > 0);
        } finally {
            Midlet.close();
        }
    }

    /** mq="once" / mq="yes" with r="1": a focused line longer than its room scrolls, once or again and again. */
    @Test
    public void longFocusedLineScrollsOnceOrRepeatedly() throws Exception {
        Field offset = TextItem.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        assertEquals(0, line("Short").getScrollMode());
        for (int mode = 1; mode <= 2; mode++) {
            TextNode item = line(ADDRESS);
            item.setWrapMode(1);
            item.setScrollMode(mode);
            item.computeExtent(false);
            assertEquals(mode, item.getScrollMode());
            // the text's width less the room right of the 36 px offset
            int end = small.stringWidth(ADDRESS) - (167 - 36 - 2);
            item.setTextColor(0);   // black: no display needed for the colour
            item.restartScroll();
            item.paint(Image.createImage(176, 40).getGraphics());
            TextItem.setScrolling(item, false);   // the pause before the start is over
            for (int step = 1; step <= end; step++) {
                assertTrue(item.advanceScroll());
                assertEquals(-step, offset.getInt(item));
            }
            // at the end it waits, then "once" stops and "yes" starts again from the beginning
            assertTrue(item.advanceScroll());
            assertEquals(-end, offset.getInt(item));
            TextItem.setScrolling(item, false);
            assertEquals(mode == 2, item.advanceScroll());
            assertEquals(mode == 2 ? 0 : -end, offset.getInt(item));
        }
    }
}
