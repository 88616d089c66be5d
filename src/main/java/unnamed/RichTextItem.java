package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class RichTextItem extends BaseItem {

    static final int ALIGN_LEFT_R = 0;
    static final int ALIGN_RIGHT_R = 1;
    static final int ALIGN_CENTER_R = 2;

    final int padding = 2;
    final int spacing = 1;
    final int defaultAlignment = ALIGN_CENTER_R;

    protected String text = null;
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
    private int maxLines = 0;

    boolean focused = false;

    private int style = 0;
    private TextSpan[] segments = null;
    private Object[] lines = null;
    private int contentHeight;
    private boolean wrapping;
    Displayable screen;

    // adds one font height to the item's height
    boolean lineAfter;

    // adds one font height to the item's height and moves the text down by it
    boolean lineBefore;

    // false when the lines must be wrapped again
    boolean layoutValid;

    public RichTextItem(String label, String text, int width,
            UiComponent sLabel, Displayable screen) {
        this(label, text, false, width, sLabel, screen);
    }

    public RichTextItem(String label, String text, boolean wrapping, int width,
            UiComponent sLabel, Displayable screen) {
        this(label, text, wrapping, width, sLabel, screen, 0);
    }

    public RichTextItem(String label, String text, int width,
            UiComponent sLabel, Displayable screen, int style) {
        this(label, text, false, width, sLabel, screen, style);
    }

    public RichTextItem(String label, String text, boolean wrapping, int width,
            UiComponent sLabel, Displayable screen, int style) {
        super(label, sLabel);
        if (sLabel != null && sLabel.getTextKey() != null) {
            text = LocalizedStrings.getInstance().getStringByKey(sLabel.getTextKey(), null);
        }
        this.screen = screen;
        this.style = style;
        this.wrapping = wrapping;
        if (getStyle() == LINKED_LINKED_R) {
            applyPlainFont();
        }

        if (sLabel instanceof TextItem) {
            String spec1 = ((TextItem) sLabel).getRemovedWords();
            if (text != null && text != "" && spec1 != null && spec1 != "") {
                String arr[] = TextUtils.split(spec1, ' ');
                for (int g = 0; g < arr.length; g++) {
                    text = TextUtils.removeText(text, arr[g], true);
                }
            }
        }
        this.text = text;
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

    protected int getMinContentWidth() {
        return getPrefContentWidth(0);
    }

    protected int getMinContentHeight() {
        return getPrefContentHeight(0);
    }

    protected int getPrefContentWidth(int h) {
        // the visible width, less the fixed width if one was set
        return screen.getWidth() - (scrollBarWidthSet ? scrollBarWidth : 0);
    }

    protected int getPrefContentHeight(int w) {
        if (!layoutValid) {
            updateLines();
            contentHeight = 0;
            if (lines != null && lines.length > 0) {
                contentHeight = 1; // one extra pixel line below the text
                for (int i = 0; i < lines.length; i++) {
                    contentHeight += (tallestFont(((TextSpan[]) lines[i]))).getHeight() + 2;
                }

                if (contentHeight != 0 && !text.equals("")) {
                    contentHeight += (((lineAfter) ? font.getHeight() : 0)
                            + ((lineBefore) ? font.getHeight() : 0));

                }
            }
        }
        return contentHeight;
    }

    // Based on provided textitems, this will return the Font that is the
    // tallest.
    public Font tallestFont(TextSpan[] a) {

        Font tallest = null;
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (tallest == null || a[i].getFont().getHeight() > tallest.getHeight()) {
                    tallest = a[i].getFont();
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

            int width = getPrefContentWidth(0) - getLeftInset();

            lines = TextUtils.wrapRichText(segments, width, maxLines, true);

            layoutValid = true;
        }
    }

    protected void paint(Graphics g, int x, int y) {

        int col = g.getColor();

        updateLines();

        if (focused) {
            if (getNode() != null && getNode().getBgColor() != -69) {
                g.setColor(getNode().getBgColor());
                g.fillRect(1, 0, getPrefContentWidth(0) + 2, getItemHeight()
                        + 1);
            }

            int focusColor = -69;
            ActionHandler a = (ActionHandler) getNode();
            if (a != null) {
                focusColor = a.getFocusColor();
            }
            if (focusColor != -69) {
                g.setColor(focusColor);
            } else {
                g.setColor(SearchMIDlet.getDisplay().getColor(2));
            }
            // Go through all the lines, setup size, so they have a square
            // around the text.
            int p = (lineBefore) ? font.getHeight() : 0;
            for (int i = 0; i < lines.length; i++) {

                TextSpan line[] = ((TextSpan[]) lines[i]);

                int tWidth = getPrefContentWidth(0);

                // the last line's box is only as wide as its text
                if (i == lines.length - 1) {
                    tWidth = getLeftInset();
                    for (int k = 0; k < line.length; k++) {
                        tWidth += line[k].getWidth();
                    }
                }

                if (DeviceInfo.isLeftToRight()) {
                    if (getAlignment() == ALIGN_RIGHT_R) {
                        g.fillRect(getPrefContentWidth(0) - tWidth - 1, p, tWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_LEFT_R) {
                        g.fillRect(1, p, tWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_CENTER_R) {
                        g.fillRect((getPrefContentWidth(0) - tWidth - 1) / 2, p, tWidth + 1, font.getHeight() + 2);
                    }
                } else {
                    if (getAlignment() == ALIGN_LEFT_R) {
                        g.fillRect(getPrefContentWidth(0) - tWidth - 3, p, tWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_RIGHT_R) {
                        g.fillRect(0, p, tWidth + 2, font.getHeight() + 2);
                    } else if (getAlignment() == ALIGN_CENTER_R) {
                        g.fillRect((getPrefContentWidth(0) - tWidth - 1) / 2, p, tWidth + 2, font.getHeight() + 2);
                    }
                }
                p = p + font.getHeight() + 2;

            }

        } else {
            if (getNode() != null && getNode().getBgColor() != -69) {
                g.setColor(getNode().getBgColor());
                g.fillRect(1, 0, getPrefContentWidth(0) - 1, getItemHeight());
            }
        }

        paintText(g);

        // Puts the color of the Graphics object back to where we found it
        // before using it.
        g.setColor(col);
    }

    // Paints the text
    public void paintText(Graphics g) {

        int col = g.getColor();
        Font ff = g.getFont();

        g.setFont(font);

        if (!focused) {
            if (getNode() != null && !focused && getNode().getTextColor() != -69) {
                g.setColor(getNode().getTextColor());
            } else if (getStyle() == LINKED_LINKED_R) {
                g.setColor(0);
            } else {
                g.setColor(SearchMIDlet.getDisplay().getColor(2));
            }
        } else {
            if (getNode() != null && getNode().getFocusedTextColor() != -69) {
                g.setColor(getNode().getFocusedTextColor());
            } else {
                g.setColor(SearchMIDlet.getDisplay().getColor(3));

            }
        }

        int gh = (lineBefore) ? font.getHeight() : 0;
        if (lines != null && lines.length > 0) {
            for (int f = 0; f < lines.length; f++) {

                TextSpan line[] = ((TextSpan[]) lines[f]);

                Font tempFont = tallestFont(line);

                if (line != null && line.length != 0) {

                    // If lineHeight is going to go off the edge of the screen.
                    // (def is NOT form)
                    if (gh + g.getTranslateY() - tempFont.getHeight() > DeviceInfo.getScreenSize()[1]
                            && !(screen instanceof Form)) {
                        break;
                    }
                    // Line above the visible area: don't draw it, just move
                    // gh further down.
                    if (gh + tempFont.getHeight() + g.getTranslateY() < 0) {
                        gh = gh + line[0].getHeight() + 2;
                    } else {
                        int p = getLeftInset() + 2;

                        int SPACE = getAlignment();

                        if (line[0].getAlignment() != -1) {
                            SPACE = line[0].getAlignment();
                        }

                        if (SPACE == ALIGN_RIGHT_R) {
                            p = getItemWidth() - p;
                        } else if (SPACE == ALIGN_CENTER_R) {
                            int sum = 0;
                            for (int l = 0; l < line.length; l++) {
                                sum += line[l].getWidth();
                            }

                            p = (getItemWidth() - p - sum) / 2;
                        }

                        int baseline = gh + tempFont.getBaselinePosition();

                        // mirror the start position for right-to-left text
                        if (!DeviceInfo.isLeftToRight()) {
                            p = getItemWidth() - p - 2;
                        }

                        int totalWidth = 0;

                        for (int k = 0; k < line.length; k++) {

                            boolean underline = false;

                            if (k > 0) {
                                if (line[k].getFont().isUnderlined() && line[k - 1].getFont().isUnderlined()) {
                                    underline = true;
                                }
                            }

                            if (DeviceInfo.isLeftToRight()) {
                                if (SPACE == ALIGN_CENTER_R) { // CENTER
                                    line[k].draw(g, p, baseline, ALIGN_LEFT, underline);
                                    p += line[k].getWidth();
                                } else if (SPACE == ALIGN_LEFT_R) { // LEFT
                                    line[k].draw(g, p, baseline, ALIGN_LEFT, underline);
                                    p += line[k].getWidth();
                                } else if (SPACE == ALIGN_RIGHT_R) { // RIGHT
                                    line[line.length - 1 - k].draw(g, p - 1, baseline, ALIGN_RIGHT, underline);
                                    p -= line[line.length - 1 - k].getWidth();
                                }
                            } else {
                                if (SPACE == ALIGN_CENTER_R) { // CENTER
                                    line[k].draw(g, p - 1, baseline, ALIGN_RIGHT, underline);
                                    p -= line[k].getWidth();
                                } else if (SPACE == ALIGN_LEFT_R) { // LEFT

                                    line[k].draw(g, p - 1, baseline, ALIGN_RIGHT, underline);
                                    p -= line[k].getWidth();
                                } else if (SPACE == ALIGN_RIGHT_R) { // RIGHT
                                    line[line.length - 1 - k].draw(g, p, baseline, ALIGN_LEFT, underline);
                                    p += line[line.length - 1 - k].getWidth();
                                }
                            }

                        }
                        gh = baseline + (line[0].getHeight() - tempFont.getBaselinePosition() + 2);
                    }
                }
            }
        }

        g.setFont(ff);
        g.setColor(col);

    }

    protected boolean traverse(int dir, int vX, int vY, int rect[]) {

        if (getStyle() == LINKED_LINKED_R) {
            if (listener != null) {
                listener.onItemAction(dir, this);
            }
            return true;
        } else if (!focused && getStyle() != LINKED_LINKED_R) {
            // the first traversal only takes the focus
            focused = true;
            return true;
        } else if (listener == null) {
            return false;
        }

        switch (dir) {
            case 2:
            listener.onItemAction(dir, this);
            return true;
            case 5:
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

        k = getGameAction(k);

        if (listener == null) {
            return;
        } else {
            switch (k) {
                case 2:
                listener.onItemAction(k, this);
                break;
                case 5:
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
        if (w != getItemWidth()) {
            layoutValid = false;
            sizeChanged(w, h);
        }
    }

    // Sets the fixed width once; later calls are ignored
    public void setScrollBarWidth(int w) {
        if (scrollBarWidthSet) {
            return;
        }
        scrollBarWidth = w;
        scrollBarWidthSet = true;
        layoutValid = false;
    }

    public int getStyle() {
        return style;
    }

    public boolean isEnabled() {
        if (getStyle() == LINKED_LINKED_R) {
            return false;
        } else {
            return super.isEnabled();
        }
    }

    public void setMaxLines(int maxLines) {
        if (maxLines != this.maxLines) {
            this.maxLines = maxLines;
            layoutValid = false;
        }
    }

    static final int ALIGN_LEFT = Graphics.LEFT | Graphics.BASELINE;

    static final int ALIGN_RIGHT = Graphics.RIGHT | Graphics.BASELINE;

    static final int LINKED_LINKED_R = 4;
}
