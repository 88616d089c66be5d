/*
 * Displays text in a form item, split into styled spans and wrapped into lines, and draws a
 * highlight box behind each line when focused. The constructor may replace the text with a
 * localized string and strip listed words, then builds the spans. updateLines wraps them lazily
 * and caches the result until layoutValid is cleared by setFont, setMaxLines, setScrollBarWidth or
 * a width change. paint makes sure the lines exist, fills the backgrounds and boxes, then calls
 * paintText, which aligns each line and mirrors positions on right-to-left devices. Traversals and
 * LEFT/RIGHT keys go to an ItemActionListener, and the plain-text style never takes focus.
 */
package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class RichTextItem extends BaseItem {

    static final int ALIGN_LEFT = 0;
    static final int ALIGN_RIGHT = 1;
    static final int ALIGN_CENTER = 2;

    final int padding = 2;
    final int spacing = 1;
    final int defaultAlignment = ALIGN_CENTER;

    protected String text = null;
    /**
     * Default font, small and underlined; the constructor swaps it for the plain small font when
     * the style is STYLE_PLAIN_TEXT.
     */
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private int maxLines = 0;

    boolean focused = false;

    private int style = 0;
    /**
     * Spans built from the text with the current font; they are rebuilt in the constructor and in
     * setFont, and updateLines wraps them.
     */
    private TextSpan[] segments = null;
    /**
     * Each element is a TextSpan[] holding one wrapped line; updateLines rebuilds the array.
     */
    private Object[] lines = null;
    /**
     * Cached result of getPrefContentHeight; it is recomputed only when that call finds the layout
     * invalid.
     */
    private int contentHeight;
    private boolean wrapping;
    /**
     * Supplies the width used for wrapping; paintText also checks whether it is a Form.
     */
    Displayable screen;

    // adds one font height to the item's height
    boolean lineAfter;

    // adds one font height to the item's height and moves the text down by it
    boolean lineBefore;

    // false when the lines must be wrapped again
    boolean layoutValid;

    public RichTextItem(String label, String text, int appearanceMode,
            UiComponent node, Displayable screen) {
        this(label, text, false, appearanceMode, node, screen);
    }

    public RichTextItem(String label, String text, boolean wrapping, int appearanceMode,
            UiComponent node, Displayable screen) {
        this(label, text, wrapping, appearanceMode, node, screen, 0);
    }

    public RichTextItem(String label, String text, int appearanceMode,
            UiComponent node, Displayable screen, int style) {
        this(label, text, false, appearanceMode, node, screen, style);
    }

    public RichTextItem(String label, String text, boolean wrapping, int appearanceMode,
            UiComponent node, Displayable screen, int style) {
        super(label, node);
        // When the node carries a text key, the localized string for that key replaces the text
        // argument.
        if (node != null && node.getTextKey() != null) {
            text = LocalizedStrings.getInstance().getStringByKey(node.getTextKey(), null);
        }
        this.screen = screen;
        this.style = style;
        this.wrapping = wrapping;
        // style must be assigned before this check because getStyle reads the field, and the plain
        // font must be set before the spans below are built, since each span is created with the
        // font.
        if (getStyle() == STYLE_PLAIN_TEXT) {
            applyPlainFont();
        }

        // For a TextItem node, each space-separated word from getRemovedWords is stripped from the
        // text with TextUtils.removeText before the text is stored. Nothing is stripped when
        // either string is null.
        if (node instanceof TextItem) {
            String removedWords = ((TextItem) node).getRemovedWords();
            if (text != null && text != "" && removedWords != null && removedWords != "") {
                String words[] = TextUtils.split(removedWords, ' ');
                for (int i = 0; i < words.length; i++) {
                    text = TextUtils.removeText(text, words[i], true);
                }
            }
        }
        this.text = text;
        // With wrapping, RichTextParser splits the text into spans; without it the whole text
        // becomes a single span, which updateLines still passes to wrapRichText.
        if (wrapping) {
            segments = RichTextParser.parse(this.text, font);

        } else {
            segments = new TextSpan[1];
            segments[0] = new TextSpan(this.text, font);
        }

    }

    private void applyPlainFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    /**
     * Sets the font that should be used to render the text in this item. Any
     * previous font setting will be overwritten.
     */
    public void setFont(Font f) {
        if (f == null) {
            return;
        }
        // An equal font leaves the cached layout alone. A new font rebuilds the spans, because
        // each span holds its own font, and forces the lines to be wrapped again.
        if (!f.equals(this.font)) {
            this.font = f;
            layoutValid = false;
            if (wrapping) {
                segments = RichTextParser.parse(this.text, font);

            } else {
                segments = new TextSpan[1];
                segments[0] = new TextSpan(this.text, font);
            }
        }
    }

    /**
     * Sets whether a gap of one font height is added. By default there is no
     * gap in either direction.
     */
    public void setLineAfter(boolean hasBlankLine) {
        this.lineAfter = hasBlankLine;
    }

    public void setLineBefore(boolean hasBlankLine) {
        this.lineBefore = hasBlankLine;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The minimum size equals the preferred size, so the item never asks for less.
     */
    protected int getMinContentWidth() {
        return getPrefContentWidth(0);
    }

    protected int getMinContentHeight() {
        return getPrefContentHeight(0);
    }

    protected int getPrefContentWidth(int h) {
        // the visible width, less the scroll bar inset if one was set
        return screen.getWidth() - (scrollBarWidthSet ? scrollBarWidth : 0);
    }

    protected int getPrefContentHeight(int w) {
        // updateLines marks the layout valid, so contentHeight is only refreshed when this call is
        // the first to find it invalid.
        if (!layoutValid) {
            updateLines();
            contentHeight = 0;
            if (lines != null && lines.length > 0) {
                contentHeight = 1; // one extra pixel line below the text
                for (int i = 0; i < lines.length; i++) {
                    // Each line adds its tallest span's font height plus 2 pixels; two lines of
                    // height 12 give 1 + 14 + 14 = 29.
                    contentHeight += (tallestFont(((TextSpan[]) lines[i]))).getHeight() + 2;
                }

                // The gaps are added only for non-empty text; with both gaps and a 12-pixel item
                // font, 29 becomes 53.
                if (contentHeight != 0 && !text.equals("")) {
                    contentHeight += (((lineAfter) ? font.getHeight() : 0)
                            + ((lineBefore) ? font.getHeight() : 0));

                }
            }
        }
        return contentHeight;
    }

    // Based on provided text spans, this will return the Font that is the
    // tallest.
    public Font tallestFont(TextSpan[] spans) {

        // Returns null for a null or empty array; on equal heights the earlier span is kept,
        // because the comparison is strict.
        Font tallest = null;
        if (spans != null) {
            for (int i = 0; i < spans.length; i++) {
                if (tallest == null || spans[i].getFont().getHeight() > tallest.getHeight()) {
                    tallest = spans[i].getFont();
                }
            }
        }
        return tallest;
    }

    public int getLeftInset() {
        return 0;
    }

    public void updateLines() {
        if (!layoutValid) {

            // getLeftInset returns 0 here, so lines wrap at the full preferred width unless a
            // subclass overrides it.
            int wrapWidth = getPrefContentWidth(0) - getLeftInset();

            lines = TextUtils.wrapRichText(segments, wrapWidth, maxLines, true);

            // Later calls reuse lines until setFont, setMaxLines, setScrollBarWidth or a width
            // change in resize clears the flag.
            layoutValid = true;
        }
    }

    protected void paint(Graphics g, int w, int h) {

        // The caller's color is saved here and restored at the end, because the background and box
        // fills change it.
        int oldColor = g.getColor();

        // Wraps the text first if the layout is invalid, so lines is set before the box loop reads
        // its length.
        updateLines();

        if (focused) {
            // When the node defines a background color (any value other than -69), the item area
            // is filled with it beneath the focus boxes.
            if (getNode() != null && getNode().getBgColor() != -69) {
                g.setColor(getNode().getBgColor());
                g.fillRect(1, 0, getPrefContentWidth(0) + 2, getItemHeight()
                        + 1);
            }

            int focusColor = -69;
            // getNode is cast to ActionHandler here, so the node of a focused item must be an
            // ActionHandler or null.
            ActionHandler actionNode = (ActionHandler) getNode();
            if (actionNode != null) {
                focusColor = actionNode.getFocusColor();
            }
            // Without a focus color from the node, the display's highlighted background color is
            // used for the boxes.
            if (focusColor != -69) {
                g.setColor(focusColor);
            } else {
                g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
            }
            // Go through all the lines, setup size, so they have a square
            // around the text.
            int boxY = (lineBefore) ? font.getHeight() : 0;
            // One box per wrapped line, each as tall as the item font plus 2 pixels; boxY advances
            // by the same amount and starts below the gap when lineBefore is set.
            for (int i = 0; i < lines.length; i++) {

                TextSpan line[] = ((TextSpan[]) lines[i]);

                int boxWidth = getPrefContentWidth(0);

                // the last line's box is only as wide as its text
                if (i == lines.length - 1) {
                    // Example: spans 30 and 20 pixels wide give boxWidth 50 with the zero inset;
                    // left-aligned in left-to-right mode, the box is filled at x 1 with width 52.
                    boxWidth = getLeftInset();
                    for (int k = 0; k < line.length; k++) {
                        boxWidth += line[k].getWidth();
                    }
                }

                if (DeviceInfo.isLeftToRight()) {
                    if (getAlignment() == ALIGN_RIGHT) {
                        g.fillRect(getPrefContentWidth(0) - boxWidth - 1, boxY, boxWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_LEFT) {
                        g.fillRect(1, boxY, boxWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_CENTER) {
                        // Centered example: with preferred width 176 and boxWidth 50, the box
                        // starts at (176 - 50 - 1) / 2 = 62.
                        g.fillRect((getPrefContentWidth(0) - boxWidth - 1) / 2, boxY, boxWidth + 1, font.getHeight() + 2);
                    }
                } else {
                    // In right-to-left mode the sides swap: left alignment puts the box at the
                    // right edge and right alignment puts it at x 0.
                    if (getAlignment() == ALIGN_LEFT) {
                        g.fillRect(getPrefContentWidth(0) - boxWidth - 3, boxY, boxWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_RIGHT) {
                        g.fillRect(0, boxY, boxWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_CENTER) {
                        g.fillRect((getPrefContentWidth(0) - boxWidth - 1) / 2, boxY, boxWidth + 2, font.getHeight() + 2);
                    }
                }
                boxY = boxY + font.getHeight() + 2;

            }

        } else {
            // Unfocused items draw no boxes; only the node's background color, if it has one, is
            // filled.
            if (getNode() != null && getNode().getBgColor() != -69) {
                g.setColor(getNode().getBgColor());
                g.fillRect(1, 0, getPrefContentWidth(0) - 1, getItemHeight());
            }
        }

        // Text is drawn last so it sits on top of the boxes.
        paintText(g);

        // Puts the color of the Graphics object back to where we found it
        // before using it.
        g.setColor(oldColor);
    }

    // Paints the text
    public void paintText(Graphics g) {

        int oldColor = g.getColor();
        Font oldFont = g.getFont();

        // The item font is set on the Graphics; each span then draws with its own font.
        g.setFont(font);

        if (!focused) {
            // Unfocused text takes the node's text color, black for the plain style, and otherwise
            // the display's highlighted background color.
            if (getNode() != null && !focused && getNode().getTextColor() != -69) {
                g.setColor(getNode().getTextColor());
            } else if (getStyle() == STYLE_PLAIN_TEXT) {
                g.setColor(0);
            } else {
                g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
            }
        } else {
            // Focused text uses the node's focused text color or the display's highlighted
            // foreground, which stands out against the boxes filled in paint.
            if (getNode() != null && getNode().getFocusedTextColor() != -69) {
                g.setColor(getNode().getFocusedTextColor());
            } else {
                g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));

            }
        }

        int y = (lineBefore) ? font.getHeight() : 0;
        if (lines != null && lines.length > 0) {
            for (int i = 0; i < lines.length; i++) {

                TextSpan line[] = ((TextSpan[]) lines[i]);

                // The tallest font sets the line's baseline and height, so spans in mixed fonts
                // share one baseline.
                Font lineFont = tallestFont(line);

                if (line != null && line.length != 0) {

                    // If lineHeight is going to go off the edge of the screen.
                    // (def is NOT form)
                    if (y + g.getTranslateY() - lineFont.getHeight() > DeviceInfo.getScreenSize()[1]
                            && !(screen instanceof Form)) {
                        break;
                    }
                    // Line above the visible area: don't draw it, just move
                    // y further down.
                    if (y + lineFont.getHeight() + g.getTranslateY() < 0) {
                        y = y + line[0].getHeight() + 2;
                    } else {
                        int x = getLeftInset() + 2;

                        int lineAlignment = getAlignment();

                        // A first-span alignment other than -1 overrides the item's alignment for
                        // this line only.
                        if (line[0].getAlignment() != -1) {
                            lineAlignment = line[0].getAlignment();
                        }

                        if (lineAlignment == ALIGN_RIGHT) {
                            // Right-aligned lines start 2 pixels in from the item's right edge and
                            // are drawn leftward.
                            x = getItemWidth() - x;
                        } else if (lineAlignment == ALIGN_CENTER) {
                            int sum = 0;
                            for (int l = 0; l < line.length; l++) {
                                sum += line[l].getWidth();
                            }

                            // Example: item width 176, x 2 and spans totalling 100 give x = (176 -
                            // 2 - 100) / 2 = 37.
                            x = (getItemWidth() - x - sum) / 2;
                        }

                        int baseline = y + lineFont.getBaselinePosition();

                        // mirror the start position for right-to-left text
                        if (!DeviceInfo.isLeftToRight()) {
                            // The start is mirrored across the item width, so the right-to-left
                            // branches below move x in the opposite direction.
                            x = getItemWidth() - x - 2;
                        }

                        for (int k = 0; k < line.length; k++) {

                            boolean underline = false;

                            // The underline flag is set only when this span and the previous one
                            // both use underlined fonts; the first span never gets it.
                            if (k > 0) {
                                if (line[k].getFont().isUnderlined() && line[k - 1].getFont().isUnderlined()) {
                                    underline = true;
                                }
                            }

                            if (DeviceInfo.isLeftToRight()) {
                                if (lineAlignment == ALIGN_CENTER) { // CENTER
                                    line[k].draw(g, x, baseline, ANCHOR_LEFT, underline);
                                    x += line[k].getWidth();
                                } else if (lineAlignment == ALIGN_LEFT) { // LEFT
                                    line[k].draw(g, x, baseline, ANCHOR_LEFT, underline);
                                    x += line[k].getWidth();
                                } else if (lineAlignment == ALIGN_RIGHT) { // RIGHT
                                    // Right alignment draws the spans from last to first, each
                                    // anchored at its right end, stepping x left by its width.
                                    line[line.length - 1 - k].draw(g, x - 1, baseline, ANCHOR_RIGHT, underline);
                                    x -= line[line.length - 1 - k].getWidth();
                                }
                            } else {
                                if (lineAlignment == ALIGN_CENTER) { // CENTER
                                    // In right-to-left mode, centered and left-aligned spans are
                                    // drawn in order from their right end, stepping leftward.
                                    line[k].draw(g, x - 1, baseline, ANCHOR_RIGHT, underline);
                                    x -= line[k].getWidth();
                                } else if (lineAlignment == ALIGN_LEFT) { // LEFT

                                    line[k].draw(g, x - 1, baseline, ANCHOR_RIGHT, underline);
                                    x -= line[k].getWidth();
                                } else if (lineAlignment == ALIGN_RIGHT) { // RIGHT
                                    // Right alignment in right-to-left mode draws the spans in
                                    // reverse order, left-anchored, stepping rightward.
                                    line[line.length - 1 - k].draw(g, x, baseline, ANCHOR_LEFT, underline);
                                    x += line[line.length - 1 - k].getWidth();
                                }
                            }

                        }
                        // Example: baseline position 10 and first-span height 13 give baseline y +
                        // 10, then the next y = y + 10 + 3 + 2 = y + 15.
                        y = baseline + (line[0].getHeight() - lineFont.getBaselinePosition() + 2);
                    }
                }
            }
        }

        // Restores the caller's font and color, which were changed above.
        g.setFont(oldFont);
        g.setColor(oldColor);

    }

    protected boolean traverse(int dir, int vX, int vY, int rect[]) {

        // Plain-text items never set focused; each traversal goes straight to the listener, and
        // returning true keeps the traversal inside the item.
        if (getStyle() == STYLE_PLAIN_TEXT) {
            if (listener != null) {
                listener.onItemAction(dir, this);
            }
            return true;
        } else if (!focused && getStyle() != STYLE_PLAIN_TEXT) {
            // the first traversal only takes the focus
            focused = true;
            return true;
        } else if (listener == null) {
            return false;
        }

        // Left and right go to the listener and keep the focus; other directions return false so
        // the focus leaves, and traverseOut then clears focused.
        switch (dir) {
            case Canvas.LEFT:
            listener.onItemAction(dir, this);
            return true;
            case Canvas.RIGHT:
            listener.onItemAction(dir, this);
            return true;
            default: {
            }
        }
        return false;
    }

    protected void traverseOut() {
        focused = false;
    }

    protected void keyPressed(int k) {

        // Key codes are mapped to game actions so that LEFT and RIGHT match the traverse
        // directions.
        k = getGameAction(k);

        // Without a listener nothing repaints; with one, every key ends in a repaint.
        if (listener == null) {
            return;
        } else {
            switch (k) {
                case Canvas.LEFT:
                listener.onItemAction(k, this);
                break;
                case Canvas.RIGHT:
                listener.onItemAction(k, this);
                break;
                default:
                break;
            }
        }

        repaint();

    }

    public void render(Graphics g, int w, int h) {
        paint(g, w, h);
    }

    public void resize(int w, int h) {
        // Only a width change invalidates the wrapped lines; a change in height alone does
        // nothing.
        if (w != getItemWidth()) {
            layoutValid = false;
            sizeChanged(w, h);
        }
    }

    // Sets the scroll bar inset once; later calls are ignored
    public void setScrollBarWidth(int w) {
        if (scrollBarWidthSet) {
            return;
        }
        scrollBarWidth = w;
        scrollBarWidthSet = true;
        // Invalidating makes the next layout wrap at the reduced width.
        layoutValid = false;
    }

    public int getStyle() {
        return style;
    }

    public boolean isEnabled() {
        // Plain-text items report themselves disabled whatever the state of the base item.
        if (getStyle() == STYLE_PLAIN_TEXT) {
            return false;
        } else {
            return super.isEnabled();
        }
    }

    public void setMaxLines(int maxLines) {
        // Setting the same value keeps the cached lines.
        if (maxLines != this.maxLines) {
            this.maxLines = maxLines;
            layoutValid = false;
        }
    }

    /**
     * Anchor for spans drawn from their left end on the baseline; ANCHOR_RIGHT anchors the right
     * end instead.
     */
    static final int ANCHOR_LEFT = Graphics.LEFT | Graphics.BASELINE;

    static final int ANCHOR_RIGHT = Graphics.RIGHT | Graphics.BASELINE;

    /**
     * Style value checked by getStyle tests; it selects the plain font, disables the item and
     * changes how traversal works.
     */
    static final int STYLE_PLAIN_TEXT = 4;
}
