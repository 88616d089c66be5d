package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Lightweight text renderer for LCDUI with custom font and color support.
 */
public class TextSpan {

    /**
     * -1 means no colour of its own, so draw keeps the colour already set on the Graphics.
     */
    private int color = -1;
    private int textWidth = 0;
    private int defaultHeight = 0;

    private Font font = null;
    private String text = null;
    private int spaceWidth = 0;

    private int alignment = -1;
    private int defaultAnchor = 103;

    /** Creates a text span with default settings. */
    public TextSpan(String text, Font font) {
        this(text, font, -1, -1);
    }

    /** Creates a text span with full configuration. */
    public TextSpan(String text, Font font, int alignment, int color) {
        // setText runs before any font is set, so the width stays 0 until setFont recomputes it.
        setText(text);
        setFont(font);
        setAlignment(alignment);
        setColor(color);
    }

    /** Sets the text color. */
    public void setColor(int color) {
        this.color = color;
    }

    /** Returns the text color. */
    public int getColor() {
        return color;
    }

    /** Returns the alignment (-1 for none). */
    public int getAlignment() {
        return alignment;
    }

    /** Sets the alignment. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /** Draws the text at the given coordinates. */
    public void draw(Graphics g, int x, int y, int anchor, boolean prependSpace) {
        // Nothing is drawn for null text, a zero width (empty text or no font) or a missing font.
        if (getText() == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        if (getFont() == null) {
            return;
        }

        Font oldFont = g.getFont();
        g.setFont(getFont());

        int oldColor = g.getColor();
        if (color != -1) {
            g.setColor(color);
        }

        if (prependSpace) {
            // The leading space is drawn one space width left of x, so the text itself still
            // starts at x with a LEFT anchor.
            g.drawString(" " + getText(), x - spaceWidth, y, anchor);
        }
        else {
            g.drawString(getText(), x, y, anchor);
        }

        // Restores the caller's colour and font, so drawing leaves the Graphics unchanged.
        g.setColor(oldColor);
        g.setFont(oldFont);
    }

    /** Returns the current font. */
    public Font getFont() {
        return font;
    }

    /** Sets the rendering font. */
    public void setFont(Font font) {
        this.font = font;
        // font must not be null, since charWidth is called on it here.
        spaceWidth = font.charWidth(' ');
        updateWidth();
    }

    /** Returns the font height. */
    public int getHeight() {
        if (getFont() != null) {
            return getFont().getHeight();
        }
        // defaultHeight never changes in this class, so without a font the height is 0.
        return defaultHeight;
    }

    /** Returns the rendered text width. */
    public int getWidth() {
        return textWidth;
    }

    /** Returns the current text. */
    public String getText() {
        return text;
    }

    /** Sets the text content. */
    public void setText(String text) {
        this.text = text;
        updateWidth();
    }

    /** Returns the text content. */
    public String toString() {
        return getText();
    }

    private void updateWidth() {
        if (text != null && font != null) {
            textWidth = font.stringWidth(text);
        }
        else {
            textWidth = 0;
        }
    }
}
