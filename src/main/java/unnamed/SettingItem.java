/*
 * A custom item that draws its text on one line in the default font with a 2-pixel margin, using
 * the display's highlight colors while selected. traverse and traverseOut set and clear selected
 * and repaint the item. showNotify passes the item to its SettingsForm through refreshItem, and
 * setText calls invalidate so the new text width is requested.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One entry of the Settings form (SettingsForm): its label and the current value
 * below it. Remembers whether it has the focus; the form updates the value
 * whenever the entry is shown again.
 */
final class SettingItem extends CustomItem {
    boolean selected;
    private String text;
    private final SettingsForm form;
    private final Font font = Font.getDefaultFont();

    SettingItem(String label, String text, SettingsForm form) {
        super(label);
        this.text = text;
        this.form = form;
    }

    String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
        invalidate();
        repaint();
    }

    protected int getMinContentWidth() {
        // The minimum width fits one 'W' plus the 2-pixel margin on each side.
        return font.charWidth('W') + 4;
    }

    protected int getMinContentHeight() {
        return font.getHeight() + 4;
    }

    protected int getPrefContentWidth(int height) {
        // The preferred width fits the whole text plus both margins; setText invalidates the item
        // so this is requested again.
        return font.stringWidth(text) + 4;
    }

    protected int getPrefContentHeight(int width) {
        return font.getHeight() + 4;
    }

    protected void paint(Graphics g, int w, int h) {
        Display display = SearchMIDlet.getDisplay();
        g.setColor(display.getColor(selected ? Display.COLOR_HIGHLIGHTED_BACKGROUND : Display.COLOR_BACKGROUND));
        g.fillRect(0, 0, w, h);
        g.setColor(display.getColor(selected ? Display.COLOR_HIGHLIGHTED_FOREGROUND : Display.COLOR_FOREGROUND));
        g.setFont(font);
        // The text starts at (2, 2), inside the 4 pixels of padding added to each size.
        g.drawString(text, 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returning false means the first traversal only highlights the item, and the next traversal
     * moves the focus on.
     */
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        if (!selected) {
            selected = true;
            repaint();
        }
        return false;
    }

    protected void traverseOut() {
        selected = false;
        repaint();
    }

    /**
     * Each time the item becomes visible, the form is asked to update it.
     */
    protected void showNotify() {
        form.refreshItem(this);
    }
}
