package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;

/**
 * A widget that shows one layout node. It lives either in an lcdui Form or in
 * an ItemListCanvas, which lays the widgets out itself and drives them through
 * render, resize, gainFocus/loseFocus and handleKey.
 */
public abstract class BaseItem extends CustomItem {

    // the layout node shown by this widget
    protected UiComponent node;

    // horizontal alignment: 0 left, 1 right, 2 centre
    protected int alignment = 0;

    // the scroll bar inset, taken from the first setScrollBarWidth only
    protected int scrollBarWidth = 0;
    /**
     * Makes only the first setScrollBarWidth count.
     */
    protected boolean scrollBarWidthSet = false;

    protected ItemActionListener listener;

    private Vector commands = new Vector();
    private Command defaultCommand = null;
    private boolean enabled = true;
    private boolean inFocus = false;
    private String focusedBackground = null;
    /**
     * Background paths stay null until set.
     */
    private String unfocusedBackground = null;

    public BaseItem(String label, UiComponent node) {
        super(label);
        this.node = node;
    }

    public UiComponent getNode() {
        return node;
    }

    // the view gets the widget's left/right and focus events
    public void setContainer(BaseResultView view) {
        // The view must be an ItemActionListener, because it receives this widget's events.
        this.listener = view;
    }

    public void setScrollBarWidth(int w) {
        // Later calls are ignored, even with a different width.
        if (scrollBarWidthSet) {
            return;
        }
        scrollBarWidth = w;
        scrollBarWidthSet = true;
    }

    public int getHorizontalMargin() {
        return scrollBarWidth;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void addCommand(Command c) {
        // CustomItem has no getter for its commands, so a list is kept here. Duplicates are
        // skipped so indexOfCommand stays stable.
        super.addCommand(c);
        if (!commands.contains(c)) {
            commands.addElement(c);
        }
    }

    public void setDefaultCommand(Command c) {
        super.setDefaultCommand(c);
        // Kept for the same reason, since CustomItem has no getter for its default command.
        defaultCommand = c;
    }

    public Vector getCommands() {
        return commands;
    }

    public Command getDefaultCommand() {
        return defaultCommand;
    }

    public int indexOfCommand(Command c) {
        // Returns -1 for a command never added.
        return commands.indexOf(c);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Only stored here; a widget must read it itself.
        this.enabled = enabled;
    }

    // unless a widget prefers more, its minimum size
    protected int getPrefContentWidth(int height) {
        return getMinContentWidth();
    }

    protected int getPrefContentHeight(int width) {
        return getMinContentHeight();
    }

    // Canvas emulation: ItemListCanvas paints, sizes and focuses the widget
    // through these instead of a Form.
    public void render(Graphics g, int w, int h) {
        paint(g, w, h);
    }

    public void resize(int w, int h) {
        sizeChanged(w, h);
    }

    public int getItemWidth() {
        // -1 means no limit on the other dimension, as in the lcdui size calls.
        return getPrefContentWidth(-1);
    }

    public int getItemHeight() {
        return getPrefContentHeight(-1);
    }

    public void gainFocus(int direction) {
        inFocus = true;
        // The whole item is passed as the viewport. The in/out rectangle array is scratch and
        // thrown away.
        traverse(direction, getItemWidth(), getItemHeight(), new int[4]);
    }

    public void loseFocus() {
        inFocus = false;
        // The flag is cleared before traverseOut runs.
        traverseOut();
    }

    public boolean hasFocus() {
        return inFocus;
    }

    public void handleKey(int keyCode) {
        keyPressed(keyCode);
    }

    public String getFocusedBackground() {
        return focusedBackground;
    }

    public void setFocusedBackground(String path) {
        focusedBackground = path;
    }

    public String getUnfocusedBackground() {
        return unfocusedBackground;
    }

    public void setUnfocusedBackground(String path) {
        unfocusedBackground = path;
    }

    public int getScrollBarColor() {
        // Without a node there is no colour to read, so a fixed fallback is returned.
        return node != null ? node.getScrollBarColor() : -69;
    }
}
