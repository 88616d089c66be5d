/*
 * Shows a scrollable list of BaseItem rows on a MIDP Canvas, keeps one enabled item focused, and
 * paints the visible rows with optional framed backgrounds and a scroll bar. Adding, inserting,
 * replacing or removing an item builds a new array and then calls recalcContentHeight, which sums
 * the row heights, keeps the scroll position in proportion and resizes the thumb through
 * updateThumb. Key presses go through moveUp and moveDown, which either move focus using
 * findEnabledItem or scroll through applyScrollOffset; that method clamps the offset and either
 * applies it at once or starts a SlideThread. A full paint records where the focused item was
 * drawn in itemX and itemY, so a later paint with the dirty flag set can redraw only that item
 * through paintItem. refresh sets itemX back to -1, which forces the next paint to be full. Frame
 * images come from backgroundPath by adding suffixes to the file name, and they are reloaded only
 * when the painted size differs from lastSize.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListCanvas extends Canvas {
    /**
     * Display order from top to bottom; every structural change replaces the whole array instead
     * of resizing it in place.
     */
    public BaseItem[] items = new BaseItem[0];

    /**
     * -1 means no item has focus; otherwise this indexes into items.
     */
    public int selectedIndex = -1;

    /**
     * Tiled behind the list and behind a repainted focused item, but only while backgroundColor is
     * unset.
     */
    private Image backgroundImage = null;
    // -69 marks a color that has not been set
    private int backgroundColor = -69;

    /**
     * Taken from the focused item in updateCommands; the removal pass there never removes it.
     */
    private Command defaultCommand = null;
    /**
     * Tiled inside an item's frame when neither an SVG background nor a complete set of border
     * images is available.
     */
    private Image focusImage = null;
    protected int contentHeight = 0; // content height for vertical scrolling
    /**
     * Thumb length in pixels, set by updateThumb; equals the full height when the content fits on
     * screen.
     */
    private int thumbHeight = 0;
    /**
     * Thumb top in pixels, recomputed from scrollOffset each time the scroll bar is painted.
     */
    private int thumbOffset = 0;
    private int scrollBarColor = -69;
    /**
     * paint returns without drawing while this is false; showNotify and hideNotify switch it.
     */
    private boolean shown = false;
    /**
     * When true, getContentWidth and showNotify subtract scrollBarWidth from the canvas width;
     * updateThumb sets it to true in both of its branches.
     */
    private boolean scrollBarVisible = true;
    /**
     * Becomes the middle scroll bar image's width plus 3 when that image loads; the 3 gives a
     * margin around the bar.
     */
    private int scrollBarWidth = 9;
    /**
     * applyScrollOffset keeps this between getHeight() - contentHeight and 0, so it is never
     * positive; with content 500 and height 300 the range is -200..0.
     */
    protected int scrollOffset = 0; // current scroll offset in pixels
    /**
     * Compared against scrollOffset to decide whether a scroll is still pending, and used by
     * moveUp and moveDown to judge what will be visible once a scroll finishes.
     */
    protected int targetOffset = 0; // point in pixels we want to scroll towards
    private Image scrollBarMiddle = null;
    private Image scrollBarTop = null;
    private Image scrollBarBottom = null;
    /**
     * Once set, paintFrame uses it ahead of any raster border images.
     */
    private SvgItem svgBackground = null;
    private String scrollBarImageName = null;
    /**
     * Base file name whose "_tl", "_t", "_c" and similar variants form the nine frame pieces.
     */
    private String backgroundPath = null;
    /**
     * The nine frame pieces come from loadBorderImages; paintFrame tiles them only when
     * hasFullBorderImages finds all nine non-null.
     */
    Image borderTopRight = null;
    Image borderTop = null;
    Image borderTopLeft = null;
    Image borderBottomRight = null;
    Image borderBottom = null;
    Image borderBottomLeft = null;
    Image borderRight = null;
    Image borderCenter = null;
    Image borderLeft = null;
    /**
     * When true, scrollToFocus puts the focused item in the vertical middle instead of scrolling
     * the least distance.
     */
    protected boolean centerFocus;
    /**
     * True while a scroll animation is running; applyScrollOffset starts no second SlideThread
     * while it is set.
     */
    private boolean animating;
    private int animStep;
    /**
     * Upper bound on the step that accelerate returns.
     */
    private int maxStep = Integer.MAX_VALUE;
    /**
     * Amount by which accelerate grows each step.
     */
    private int stepSize = 2;
    /**
     * Commands added with remember set to true; updateCommands removes any of these that the
     * focused item does not offer.
     */
    protected Vector commands = new Vector();
    /**
     * When true and the focused item's position is known, paint redraws only that item.
     */
    private boolean dirty;
    /**
     * True from startPreload until setLoading clears it; waitForPreload polls this flag.
     */
    private boolean loading;
    private boolean waiting;
    /**
     * Canvas x of the focused item from the last full paint; -1 means that position is unknown,
     * which rules out the single-item repaint.
     */
    protected int itemX = -1;
    /**
     * itemY, itemWidth and itemHeight are captured along with itemX during a full paint and reused
     * by paintItem.
     */
    protected int itemY;
    protected int itemWidth;
    protected int itemHeight;
    /**
     * Holds width then height; setting it to a new zeroed array whenever backgroundPath changes
     * makes the next paintFrame reload every border piece.
     */
    private int[] lastSize = new int[2]; // Keeps track of the last painted frame size
    /**
     * When true, loadBorderImages stretches edge and center pieces to fill the frame instead of
     * tiling them.
     */
    private boolean scaleImages;

    /**
     * Selection before the last key press, captured in keyPressed before any movement.
     */
    int lastSelected = -1;

    /**
     * A missing default background or focus resource leaves that field null; the exception is
     * printed and not rethrown.
     */
    public ItemListCanvas(String title) {
        setTitle(title);
        try {
            backgroundImage = Image.createImage("/s40_backgr_240x248.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            focusImage = Image.createImage("/listfocus.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each image has its own try block, so a missing top or bottom cap does not stop the others
     * from loading.
     */
    private void loadScrollBarImages() {

        try {
            scrollBarMiddle = Image.createImage("/s40_scroll_bar_middle.png");
            // The width changes only if the middle image actually loaded, because a failed
            // createImage skips this line.
            scrollBarWidth = scrollBarMiddle.getWidth() + 3;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            scrollBarTop = Image.createImage("/s40_scroll_bar_top.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            scrollBarBottom = Image.createImage("/s40_scroll_bar_bottom.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null item, or an item no more than one pixel tall, is ignored.
     */
    public void addItem(BaseItem item) {
        if (item == null) {
            return;
        }

        // Runs under the same monitor as paint, so a paint cannot interleave with the array swap
        // and the height recalculation.
        synchronized (this) {
            // Don't add empty junk
            if (item.getItemHeight() <= 1) {
                return;
            }
            // Copy into an array one longer and append at the end.
            BaseItem[] newItems = new BaseItem[items.length + 1];
            System.arraycopy(items, 0, newItems, 0, items.length);
            newItems[items.length] = item;
            items = newItems;
            recalcContentHeight();
            // Set width if scrollbar has been set
            if (scrollBarVisible) {
                // New items receive the current bar width so they can leave space for it.
                setItemScrollBarWidths();
            }
            // Immediately select item if this is the first enabled item
            if (item.isEnabled() && getSelectedIndex() == -1) {
                // Only the first enabled item gets automatic focus; refresh is left to the call
                // below.
                selectItem(items.length - 1, false);
            }
            refresh();
            updateCommands();
        }
    }

    public void insertItem(int index, BaseItem item) {
        insertItemAt(index, item, true);
    }

    /**
     * index must lie in 0..items.length or arraycopy throws; a null item is ignored.
     */
    public void insertItemAt(int index, BaseItem item, boolean forceRefresh) {
        if (item == null) {
            return;
        }

        BaseItem[] newItems = new BaseItem[items.length + 1];
        System.arraycopy(items, 0, newItems, 0, index);
        newItems[index] = item;
        // Shift the tail right by one to make room at index.
        System.arraycopy(items, index, newItems, index + 1, items.length - index);
        items = newItems;
        recalcContentHeight();
        if (scrollBarVisible) {
            setItemScrollBarWidths();
        }
        updateCommands();
        // With nothing focused, an enabled new item takes focus; with a focused item at or after
        // index, the selection moves up by one so it keeps pointing past the inserted item, for
        // example from 2 to 3 after an insert at 1.
        if (getSelectedIndex() == -1 && item.isEnabled()) {
            selectItem(index, false);
            forceRefresh = true;
        } // If insertion was at or before selected item, increment selection
        else if (index <= getSelectedIndex()) {
            selectItem(getSelectedIndex() + 1, false);
            forceRefresh = true;

        }
        // A selection change always forces the repaint, whatever the caller passed.
        if (forceRefresh) {
            refresh();
        }
    }

    /**
     * Replaces in place without touching the selection; index must already be valid.
     */
    public void setItem(int index, BaseItem item, boolean forceRefresh) {
        if (item == null) {
            return;
        }

        items[index] = item;
        recalcContentHeight();
        if (scrollBarVisible) {
            setItemScrollBarWidths();
        }
        updateCommands();
        if (forceRefresh) {
            refresh();
        }
    }

    /**
     * For example a 240-pixel-wide canvas with the default 9-pixel bar leaves 231 for items.
     */
    public int getContentWidth() {
        int width = getWidth();
        if (scrollBarVisible) {
            width -= scrollBarWidth;
        }
        return width;
    }

    public int getItemCount() {
        return items.length;
    }

    /**
     * Out-of-range indices and an empty list yield null rather than throwing.
     */
    public BaseItem getItem(int index) {
        synchronized (items) {
            if (items.length <= 0 || index < 0 || index >= items.length) {
                return null;
            }
            return items[index];
        }
    }

    public void clearItems() {
        resetItems(true);
    }

    /**
     * Empties the list, clears the selection and jumps back to the top without animation;
     * registered commands are left as they are.
     */
    public void resetItems(boolean refreshNow) {
        items = new BaseItem[0];

        recalcContentHeight();
        selectedIndex = -1;
        applyScrollOffset(0, false, false);
        updateThumb();
        refresh();
        System.gc();
    }

    /**
     * With remember set to false, the command is added to the canvas but not tracked in commands,
     * so updateCommands will never remove it.
     */
    public void registerCommand(Command command, boolean remember) {
        if (!commands.contains(command)) {
            if (remember) {
                commands.addElement(command);
            }

            super.addCommand(command);
        }
    }

    /**
     * Removes from both the canvas and the tracked list, so updateCommands forgets it too.
     */
    public void removeCommand(Command command) {
        super.removeCommand(command);
        commands.removeElement(command);
    }

    // Remove a list item at specified index
    public void removeItem(int index) {
        removeItemAt(index, true);
    }

    /**
     * index must be a valid position in a non-empty list.
     */
    public void removeItemAt(int index, boolean forceRefresh) {
        BaseItem[] newItems = new BaseItem[items.length - 1];
        System.arraycopy(items, 0, newItems, 0, index);
        System.arraycopy(items, index + 1, newItems, index, items.length - index - 1);
        items = newItems;
        // If we deleted previous to selected item, or the selected last item, move selection upward
        if (index < getSelectedIndex() || getSelectedIndex() == items.length) {
            // The pre-decrement changes the field before selectItem runs.
            selectItem(--selectedIndex, false);
            forceRefresh = true;
        }
        recalcContentHeight();
        if (forceRefresh) {
            refresh();
        }
    }

    /**
     * Returns -1 when nothing is focused and otherwise the stored index.
     */
    public int getSelectedIndex() {
        if (selectedIndex == -1 && !hasEnabledItem()) {
            return -1;
        } else {
            return selectedIndex;
        }
    }

    /**
     * Negative indices are ignored. An index past the end is ignored while something is focused,
     * and becomes 0 when nothing is.
     */
    public void selectItem(int index, boolean forceRefresh) {
        if (index < 0) {
            return;
        }
        if (index >= items.length) {

            if (getSelectedIndex() != -1) {
                return;
            } else {
                index = 0;
            }
        }

        if (items.length > 0) {
            // Items that are not enabled cannot be selected
            if (!getItem(index).isEnabled()) {
                return;
            }
            // Unselect previous item if present
            if (getSelectedIndex() != -1 && items.length > 1) {
                items[getSelectedIndex()].loseFocus();
            }
            // Tell item it has focus
            items[index].gainFocus(0);

            // Update selected index
            selectedIndex = index;

            // Update possible command
            updateCommands();

        }
        // Runs even for an empty list; it changes the scroll position only if the total height
        // changed.
        recalcContentHeight();
        if (forceRefresh) {
            refresh();
        }
    }

    public void refresh() {
        // Marking the focused item's position unknown makes the next paint a full one.
        itemX = -1;
        repaint();
    }

    public Image getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Image image) {
        backgroundImage = image;
    }

    /**
     * Passing -69 returns to tiling the background image.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public boolean isDisplayed() {
        return shown;
    }

    private void setShown(boolean value) {
        shown = value;
    }

    public int getScrollBarColor() {
        return scrollBarColor;
    }

    public void setScrollBarColor(int color) {
        scrollBarColor = color;
    }

    /**
     * The path must contain a dot; "bar.png" loads "bar_c.png", "bar_t.png" and "bar_b.png".
     */
    public void setScrollBarImages(String path) {
        scrollBarImageName = path;
        loadScrollBarImagesFrom(scrollBarImageName);
    }

    public void setBackgroundResource(String path) {
        if (path == null) {
            return;
        }
        // The extension check ignores case. An SVG background, once set, stays set and takes
        // precedence in paintFrame even after raster paths arrive later.
        if (path.toLowerCase().endsWith(".svg")) {
            // Update background SVG image
            try {
                svgBackground = new SvgItem(path);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Raster frames are only recorded here; the pieces load later inside paintFrame.
            // Passing the same path again keeps the cached images.
            if (backgroundPath == null) {
                // Initialize raster background
                backgroundPath = path;
            } // Store a different background image
            else if (!backgroundPath.equals(path)) {
                backgroundPath = path;
                lastSize = new int[2];
            }
        }
    }

    // Make focus move downwards
    protected void moveDown(int direction) {
        // next is the next enabled item after the focus, wrapping to the top of the list.
        int next = findEnabledItem(getSelectedIndex() + 1, true);
        // If we can scroll further down to make a selected item reach the
        // bottom of the display
        if (next != -1 && getItemOffset(getSelectedIndex()) + getItem(getSelectedIndex()).getItemHeight() > getHeight() - targetOffset) {
            // Scroll to the bottom
            scrollToFocus(true);
        } // Scroll to bottom of contents
        else if (getSelectedIndex() == -1 || next == -1 || next <= getSelectedIndex() && contentHeight > getHeight() && targetOffset != getHeight() - contentHeight) {
            // Reached when nothing is focused, when no item is enabled, or when the next item
            // wraps to the top while the list is taller than the screen and not yet scrolled to
            // the bottom; MIN_VALUE is clamped to the bottom limit and the jump limit applies.
            setScrollOffset(Integer.MIN_VALUE, true);
        } // It was a list wrap
        else if (next < getSelectedIndex()) {
            // A wrap once the bottom has been reached: focus returns to the top and the view jumps
            // to offset 0 with no jump limit.
            focusItem(next, direction);
            applyScrollOffset(0, true, false);
        } // Move focus like usual
        else {
            focusItem(next, direction);
            scrollToFocus(true);
        }
    }

    /**
     * Unlike selectItem, this neither checks the range nor whether the item is enabled, and it
     * does not update commands; keyPressed calls updateCommands afterwards.
     */
    public void focusItem(int index, int direction) {
        if (index == getSelectedIndex()) {
            return;
        } // Unselect previous item if present
        if (getSelectedIndex() != -1) {
            items[getSelectedIndex()].loseFocus();
        }
        // Update selected index
        selectedIndex = index;
        // Tell item it has focus
        items[getSelectedIndex()].gainFocus(direction);
        recalcContentHeight();

        // The newly focused item's node restarts its scroll, then startPreload may block until
        // loading finishes.
        getItem(index).getNode().restartScroll();
        startPreload();
    }

    /**
     * Returns the y position of the row holding index. Consecutive WeightedItems with the same
     * layout share one row of up to weight items, and only the last item of the row adds its
     * height. With weight 2 and three such items 40 tall, getItemOffset(1) is 0, getItemOffset(2)
     * is 40 and getItemOffset(3) is 80.
     */
    public int getItemOffset(int index) {
        // An index past the end gives the total height of all rows.
        if (index >= items.length) {
            index = items.length;
        }

        int offset = 0;

        int groupedItems = 0;

        for (int i = 0; i < index; ++i) {

            if (items[i] instanceof WeightedItem) {
                groupedItems++;
                if (i < items.length - 1) {
                    if (items[i + 1] instanceof WeightedItem && items[i].getLayout() == items[i + 1].getLayout() && groupedItems < ((WeightedItem) items[i]).getWeight()) {
                        continue;
                    }
                }
            }
            groupedItems = 0;
            offset += items[i].getItemHeight();
        }
        return offset;
    }

    /**
     * previous is the nearest enabled item before the focus, wrapping to the bottom.
     */
    protected void moveUp(int direction) {
        // If select item is not visible
        int previous = findEnabledItem(getSelectedIndex() - 1, false);
        // First bring a focused item that sits partly above the top of the view back into view.
        if (getSelectedIndex() != -1 && getItemOffset(getSelectedIndex()) < -targetOffset) {
            scrollToFocus(true);
        } // If not the first enabled item
        else if (getSelectedIndex() != -1 && (previous != -1) && (previous < getSelectedIndex() || targetOffset == 0)) {
            // Case where a list wrap has occured
            if (previous > getSelectedIndex()) {
                focusItem(previous, direction);
                // A wrap to the last item jumps to the bottom limit without the jump limit.
                applyScrollOffset(Integer.MIN_VALUE, true, false);
            } // Normal case
            else {
                focusItem(previous, direction);
                scrollToFocus(true);
            }
        } // Otherwise we scroll to top
        else {
            setScrollOffset(0, true);
        }
    }

    /**
     * Makes the tracked commands match the focused item's default and item commands; with nothing
     * focused the previous commands stay.
     */
    protected void updateCommands() {
        if (getSelectedIndex() == -1 || items.length == 0) {
            return;
        }

        BaseItem item = getItem(getSelectedIndex());
        Vector itemCommands = item.getCommands();
        defaultCommand = item.getDefaultCommand();


        if (defaultCommand != null && !commands.contains(defaultCommand)) {
            registerCommand(defaultCommand, true);
        }

        // Retrieve item specific commands for current item
        if (itemCommands != null) {
            for (int i = 0; i < itemCommands.size(); ++i) {

                if (!commands.contains(itemCommands.elementAt(i))) {
                    registerCommand((Command) itemCommands.elementAt(i), true);
                }
            }
        }

        // Check if we need to remove previously registered commands.
        for (int i = 0; i < commands.size(); ++i) {
            // Check if this is the default command
            if (defaultCommand != null && defaultCommand.equals(commands.elementAt(i))) {
                continue;
            }

            // Check if command is in item specific commands
            boolean remove = true;
            if (itemCommands != null) {
                for (int j = 0; j < itemCommands.size(); ++j) {
                    if (itemCommands.elementAt(j).equals(commands.elementAt(i))) {
                        remove = false;
                        break;
                    }
                }
            }

            if (remove) {
                // Command does not belong to the focused item
                removeCommand((Command) commands.elementAt(i));
                // removeCommand shrinks the vector, which moves the next element into slot i, so i
                // is decremented to check that slot again.
                i--;
            }
        }
    }

    /**
     * Draws copies on a grid starting at 0,0 until width and height are covered; the caller's clip
     * limits what shows.
     */
    private void tileImage(Graphics gc, int width, int height, Image image) {
        for (int j = 0; j < height; j += image.getHeight()) {
            for (int i = 0; i < width; i += image.getWidth()) {
                gc.drawImage(image, i, j, 0);
            }
        }
    }

    /**
     * Chooses the item frame in this order: the SVG background, then the nine border pieces (only
     * when paintBackgroundImage is true and all nine are loaded), then the tiled focus image.
     * Drawing starts at the current translation and covers width by height.
     */
    private void paintFrame(Graphics gc, int width, int height, boolean paintBackgroundImage) {
        // Reloads the border pieces only when the path or size has changed since the last load.
        loadBorderImages(width, height);
        if (svgBackground != null) {
            int translateX = gc.getTranslateX();
            int translateY = gc.getTranslateY();

            // renderTo takes absolute coordinates, so the translation is cleared for the call and
            // then put back.
            gc.translate(-gc.getTranslateX(), -gc.getTranslateY());
            svgBackground.renderTo(gc, translateX, translateY, width, height);

            gc.translate(translateX, translateY);
        } // Tile stored border images if present
        else if (hasFullBorderImages() && paintBackgroundImage) {
            // Save previous clipping bounds
            int oldClipX = gc.getClipX();
            int oldClipY = gc.getClipY();
            int oldClipWidth = gc.getClipWidth();
            int oldClipHeight = gc.getClipHeight();
            // Start painting at upper left corner's clip
            gc.setClip(0, 0, width, height);

            int translateX = gc.getTranslateX();
            int translateY = gc.getTranslateY();

            // Draw top row
            paintHorizontalBorder(gc, width, height, borderTopLeft, borderTop, borderTopRight, borderTopRight.getHeight(), 0);
            // Reset clip
            gc.setClip(0, 0, width, height);
            // Translations build up as each band is drawn, so every paintHorizontalBorder call
            // draws at local y 0.
            gc.translate(0, borderTopLeft.getHeight());
            // Amount of pixels to paint from middle row continuously to avoid grid
            int remainingClip = height - (borderTopLeft.getHeight() + borderBottomLeft.getHeight());
            int tileCount = remainingClip / borderLeft.getHeight();
            int paintedSoFar = 0;
            // Temporarily store the remaining pixels that should be painted in the clip to avoid grid
            int avoidingGrid = remainingClip;

            // Paint in chunks of the tile we are painting to ensure seamless tiling
            while (paintedSoFar < remainingClip && tileCount > 0) {
                // Each pass draws one center-tile row clipped to the height still remaining and
                // then moves down by a tile or by what is left. With 80 remaining and tiles 30
                // tall, the passes clip to 80, 50 and 20, moving down 30, 30 and 20.
                paintHorizontalBorder(gc, width, height, borderLeft, borderCenter, borderRight, remainingClip - paintedSoFar, borderTopLeft.getHeight());
                if (avoidingGrid > borderCenter.getHeight()) {
                    gc.translate(0, borderCenter.getHeight());
                } else {
                    gc.translate(0, avoidingGrid);
                }
                paintedSoFar += borderCenter.getHeight();
                avoidingGrid -= borderCenter.getHeight();
            }
            // Middle area is lower than one tile: paint it once
            if (tileCount == 0 && remainingClip > 0) {
                paintHorizontalBorder(gc, width, height, borderLeft, borderCenter, borderRight, remainingClip, borderTopLeft.getHeight());
                gc.translate(0, remainingClip);
            }
            // Draw bottom row
            paintHorizontalBorder(gc, width, height, borderBottomLeft, borderBottom, borderBottomRight, borderBottomRight.getHeight(), height - borderBottomRight.getHeight());

            // Clear the translation to absolute, then reapply the origin saved on entry.
            gc.translate(-gc.getTranslateX(), -gc.getTranslateY());
            gc.translate(translateX, translateY);
            // Reset saved clip
            gc.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        } else if (focusImage != null) {
            // First save clipping area
            int oldClipX = gc.getClipX();
            int oldClipY = gc.getClipY();
            int oldClipWidth = gc.getClipWidth();
            int oldClipHeight = gc.getClipHeight();
            // Reset clip
            gc.setClip(0, 0, width, height);
            // Tile focus image
            for (int j = 0; j < height; j += focusImage.getHeight()) {
                for (int i = 0; i < width; i += focusImage.getWidth()) {
                    gc.drawImage(focusImage, i, j, 0);
                }
            }
            gc.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }

    }

    /**
     * Draws one band: left piece at x 0, middle piece tiled across the space between the caps,
     * right piece flush right, each clipped to clipHeight. With width 200, caps 10 wide and a
     * middle 50 wide, copies start at x 10, 60, 110 and 160, and the last is clipped at 190.
     */
    private void paintHorizontalBorder(Graphics gc, int width, int height, Image left, Image middle, Image right, int clipHeight, int translateY) {
        int oldClipX = gc.getClipX();
        int oldClipY = gc.getClipY();
        int oldClipWidth = gc.getClipWidth();
        int oldClipHeight = gc.getClipHeight();
        // First paint left image
        gc.setClip(0, 0, left.getWidth(), clipHeight);
        if (left != null) {
            gc.drawImage(left, 0, 0, 0);
        }
        int widthToPaint = width - left.getWidth() - right.getWidth();

        int paintedSoFar = left.getWidth();
        gc.setClip(paintedSoFar, 0, widthToPaint, clipHeight);
        // Tile the middle border image
        for (; paintedSoFar < widthToPaint + left.getWidth(); paintedSoFar += middle.getWidth()) {
            gc.drawImage(middle, paintedSoFar, 0, 0);
        }
        // Paint right corner
        gc.setClip(width - right.getWidth(), 0, right.getWidth(), clipHeight);
        if (right != null) {
            gc.drawImage(right, width - right.getWidth(), 0, 0);
        }
        gc.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    private void paintScrollBar(Graphics gc) {
        // Calculate new scroll thumb
        // If there are too many items for one screenful
        if (contentHeight > getHeight()) {
            // Maps scrollOffset onto the track. With height 300, content 600 and thumb 150, offset
            // -150 gives a thumbOffset of 75, and offset -300 gives 150, the thumb's lowest
            // position.
            thumbOffset = -scrollOffset * (getHeight() - thumbHeight) / (contentHeight - getHeight());
        } // Align thumb with list's top when not scrolling
        else {
            thumbOffset = 0;
        }

        // No color set means an image scroll bar; the default images load on first use if any
        // piece is null.
        if (getScrollBarColor() == -69) {
            int oldClipX = gc.getClipX();
            int oldClipY = gc.getClipY();
            int oldClipWidth = gc.getClipWidth();
            int oldClipHeight = gc.getClipHeight();
            if (scrollBarMiddle == null || scrollBarBottom == null ||
                    scrollBarTop == null) {
                loadScrollBarImages();
            }
            int paintHeight = thumbHeight - scrollBarTop.getHeight() - scrollBarBottom.getHeight() - 2;
            int paintStart = thumbOffset + 1 + scrollBarTop.getHeight();
            // Scroll bar on the right edge
            if (DeviceInfo.isLeftToRight()) {
                gc.drawImage(scrollBarTop, getWidth() - 2, thumbOffset + 1, Graphics.TOP | Graphics.RIGHT);
                // The middle piece is drawn only if the thumb is taller than both caps plus 2
                // pixels, and it is clipped to the space between the caps.
                if (thumbHeight - 2 > scrollBarBottom.getHeight() + scrollBarTop.getHeight()) {
                    gc.setClip(getWidth() - 1 - scrollBarMiddle.getWidth(), paintStart, scrollBarMiddle.getWidth(), paintHeight);
                    for (; paintStart < paintHeight + thumbOffset + paintHeight; paintStart += scrollBarMiddle.getHeight()) {
                        gc.drawImage(scrollBarMiddle, getWidth() - 2, paintStart, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                gc.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                gc.drawImage(scrollBarBottom, getWidth() - 2, thumbOffset + thumbHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                gc.drawImage(scrollBarTop, 1, thumbOffset + 1, Graphics.TOP | Graphics.LEFT);
                if (thumbHeight - 2 > scrollBarBottom.getHeight() + scrollBarTop.getHeight()) {
                    gc.setClip(1, paintStart, scrollBarMiddle.getWidth(), paintHeight);
                    for (; paintStart < paintHeight + thumbOffset + paintHeight; paintStart += scrollBarMiddle.getHeight()) {
                        gc.drawImage(scrollBarMiddle, 1, paintStart, Graphics.TOP | Graphics.LEFT);
                    }
                }
                gc.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
                gc.drawImage(scrollBarBottom, 1, thumbOffset + thumbHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            // A colored bar is a 6-pixel-wide rounded rectangle; the previous drawing color is
            // restored afterwards.
            int color = gc.getColor();
            gc.setColor(getScrollBarColor());
            if (DeviceInfo.isLeftToRight()) {
                gc.fillRoundRect(getWidth() - 7, thumbOffset + 1, 6, thumbHeight - 2,
                        5, 5);
            } else {
                gc.fillRoundRect(1, thumbOffset + 1, 6, thumbHeight - 2,
                        5, 5);
            }
            gc.setColor(color);

        }
    }

    /**
     * Recomputes contentHeight from row heights and keeps the scroll position at the same fraction
     * of the scrollable range.
     */
    public void recalcContentHeight() {
        int scrollRatio = 0;

        if (contentHeight > getHeight()) {
            // Ratio in thousandths, taken before the heights change; offset -100 with content 500
            // on height 300 gives -500.
            scrollRatio = scrollOffset * 1000 / (contentHeight - getHeight());
        }

        int oldHeight = contentHeight;
        contentHeight = 0;

        int groupedItems = 0;
        // A WeightedItem that continues a same-layout run from the previous item is skipped until
        // weight items are grouped, so each row adds the height of its first item. With weight 2,
        // items A to D, each 40 tall, add 80 in total.
        for (int i = 0; i < items.length; ++i) {
            if (items[i] instanceof WeightedItem) {
                groupedItems++;
                if (i > 0) {
                    if (items[i - 1] instanceof WeightedItem && items[i - 1].getLayout() == items[i].getLayout() && groupedItems < ((WeightedItem) items[i]).getWeight()) {
                        continue;
                    }
                }
            }
            groupedItems = 0;
            contentHeight += items[i].getItemHeight();
        }
        // An unchanged total leaves scroll and thumb as they are.
        if (contentHeight == oldHeight) {
            return;
        }

        if (contentHeight <= getHeight()) {
            applyScrollOffset(0, false, false);
        } else if (scrollRatio != 0) {
            // Calc scroll offset for new size of list
            int scaled = (contentHeight - getHeight()) * scrollRatio;
            scrollOffset = scaled / 1000;
            if (scaled % 1000 < 500) {
                --scrollOffset;
            }
        }
        updateThumb();
    }

    /**
     * A list that fits on screen gets a thumb as tall as the screen; otherwise the thumb is
     * height*height/content, for example 300*300/600 = 150.
     */
    private void updateThumb() {
        thumbHeight = 0;
        if (contentHeight <= getHeight()) {
            thumbHeight = getHeight();
            scrollBarVisible = true;

        } else {
            thumbHeight = getHeight() * getHeight() / contentHeight;
            scrollBarVisible = true;

        }
    }

    /**
     * Walks back from the last item while its row starts below the visible bottom, which is
     * getHeight() - scrollOffset (400 for height 300 at offset -100).
     */
    private int getLastVisibleIndex() {
        int index = countItems() - 1;
        // If the content is larger than the display
        if (getHeight() < contentHeight) {
            // Find the last visible item
            while (getItemOffset(index) > getHeight() - scrollOffset) {
                index--;
            }
        }
        return index;
    }

    // Get the first visible item
    private int getFirstVisibleIndex() {
        int index = 0;
        if (getItem(index) != null) {
            while (getItemOffset(index) + getItem(index).getItemHeight() < -scrollOffset) {
                index++;
            }
        }
        return index;
    }

    // Iterate all items and set width to supplied value
    private void resizeItems(int width) {
        for (int i = 0; i < items.length; ++i) {
            if (items[i] instanceof WeightedItem) {
                items[i].resize(width / ((WeightedItem) items[i]).getWeight(), items[i].getItemHeight());
            } else {
                items[i].resize(width, items[i].getItemHeight());

            }
        }
        refresh();
    }

    // Resize items to fit scrollbar
    private void setItemScrollBarWidths() {
        // Iterate all list items and set their scroll bar width
        for (int i = 0; i < items.length; ++i) {
            items[i].setScrollBarWidth(scrollBarWidth);
        }
    }

    // Check for existence of custom borders
    private boolean hasFullBorderImages() {
        if (borderBottom == null || borderBottomLeft == null || borderBottomRight == null) {
            return false;
        }
        if (borderCenter == null || borderLeft == null || borderRight == null) {
            return false;
        }
        if (borderTop == null || borderTopLeft == null || borderTopRight == null) {
            return false;
        }
        return true;
    }

    // Search for an enabled item from the supplied index, wrapping around the list
    public int findEnabledItem(int index, boolean forward) {
        // Return directly when no items exist
        if (items.length == 0) {
            return -1;
        }

        // index may equal the count, which makes a forward search start at the wrap; anything
        // larger gives -1.
        if (index > getItemCount()) {
            return -1;
        }
        // Return immediately if no items are enabled
        if (!hasEnabledItem()) {
            return -1;
        }

        int i;

        if (forward) {
            // Find an enabled item
            for (i = index; i < items.length; ++i) {
                if (items[i].isEnabled()) {
                    return i;
                }
            }
            return findEnabledItem(0, true);
        }
        for (i = index; i >= 0; --i) {
            if (items[i].isEnabled()) {
                return i;
            }
        }
        // Implement list wrapping
        return findEnabledItem(items.length - 1, false);
    }

    // Make sure there is at least one enabled item
    protected boolean hasEnabledItem() {
        for (int i = 0; i < items.length; ++i) {
            if (items[i].isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * UP and DOWN move focus or scroll and then update commands, because focusItem does not. LEFT
     * and RIGHT pass the raw key code to the focused item. Other keys only repaint.
     */
    protected void keyPressed(int keyCode) {
        if (items.length == 0) {
            return;
        }

        int gameAction = -1;
        try {
            // A key code with no game action throws; the press is then dropped without a repaint.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            return;
        }
        lastSelected = getSelectedIndex();
        // Change selection based on key input
        switch (gameAction) {
            case Canvas.UP:
                moveUp(gameAction);
                updateCommands();
                break;
            case Canvas.LEFT:
                if (getSelectedIndex() != -1) {
                    getItem(getSelectedIndex()).handleKey(keyCode);
                }
                break;
            case Canvas.RIGHT:
                if (getSelectedIndex() != -1) {
                    getItem(getSelectedIndex()).handleKey(keyCode);
                }
                break;
            case Canvas.DOWN:
                moveDown(gameAction);
                updateCommands();
                break;
        }


        // refresh resets itemX, so every key press ends in a full repaint.
        refresh();
    }

    /**
     * Only vertical repeats act, by replaying the press; other held keys repeat nothing.
     */
    protected void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            keyPressed(keyCode);
        }
    }

    public int countItems() {
        return items.length;
    }

    /**
     * Fast path: redraws only the focused item inside the rectangle saved by the last full paint.
     * It first fills that rectangle with the background color, or with the background image
     * clipped to it, then translates to the item's origin and draws the frame and the item.
     */
    protected void paintItem(Graphics gc) {
        BaseItem item = items[getSelectedIndex()];

        if (backgroundColor != -69) {
            int color = gc.getColor();
            gc.setColor(backgroundColor);
            gc.fillRect(itemX, itemY, itemWidth, itemHeight);
            gc.setColor(color);
        } else if (getBackgroundImage() != null) {
            int oldClipX = gc.getClipX();
            int oldClipY = gc.getClipY();
            int oldClipWidth = gc.getClipWidth();
            int oldClipHeight = gc.getClipHeight();

            gc.setClip(itemX, itemY, itemWidth, itemHeight);
            tileImage(gc, getWidth(), getHeight(), getBackgroundImage());
            gc.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }

        gc.translate(itemX, itemY);

        if (item.getFocusedBackground() != null) {
            setScrollBarColor(item.getScrollBarColor());
            setBackgroundResource(item.getFocusedBackground());
            paintFrame(gc, itemWidth, itemHeight, true);
        } else {
            int frameColor = item.getNode().resolveBgColor(true, true);
            if (frameColor == -69) {
                paintFrame(gc, itemWidth, itemHeight, false);
            }
        }

        int width = item.getItemWidth();
        // A WeightedItem renders at its column width, its item width divided by its weight.
        if (item instanceof WeightedItem) {
            width /= ((WeightedItem) item).getWeight();
        }
        item.render(gc, width, item.getItemHeight());
        // Clearing dirty means the next paint is a full one unless dirty is set again.
        dirty = false;
    }

    /**
     * Shares the monitor with addItem. Every item is translated and framed so the focused item's
     * origin is recorded, but only the rows from the first to the last visible index are rendered.
     */
    protected void paint(Graphics gc) {
        synchronized (this) {
            if (!isDisplayed()) {
                return;
            }
            // Single-item repaint, possible only when the focused item's position is known from an
            // earlier full paint.
            if (dirty && itemX != -1 && selectedIndex != -1) {
                paintItem(gc);
                return;
            }

            int color;

            if (backgroundColor != -69) {
                color = gc.getColor();
                gc.setColor(backgroundColor);
                gc.fillRect(0, 0, getWidth(), getHeight());
                gc.setColor(color);
            } else if (getBackgroundImage() != null && backgroundColor == -69) {
                tileImage(gc, getWidth(), getHeight(), getBackgroundImage());
            }

            int firstVisibleItem = getFirstVisibleIndex();
            int lastVisibleItem = getLastVisibleIndex();
            int offsetX = 0;
            // Right-to-left layouts start items after the bar on the left edge.
            if (!DeviceInfo.isLeftToRight()) {
                offsetX = scrollBarWidth;
            }
            // offsetX and offsetY are moves relative to the previous item, because gc.translate
            // adds to the current translation; the first move includes scrollOffset.
            int offsetY = scrollOffset;

            if (lastVisibleItem == 0 && items.length == 0) {
                return;
            }

            // Paint all items that are displayed on the screen
            int groupedItems = 0;
            for (int index = 0; index <= items.length; ++index) {
                try {
                    if (index >= items.length) {
                        break;
                    }
                    BaseItem item = items[index];
                    gc.translate(offsetX, offsetY);

                    int width = item.getItemWidth();
                    int height = item.getItemHeight();

                    // ResultImageItem may draw beyond its own bounds, so it gets a clip of the
                    // whole screen.
                    if (!(item instanceof ResultImageItem)) {
                        gc.setClip(0, 0, width, height);
                    } else {
                        gc.setClip(0, 0, DeviceInfo.getScreenSize()[0], DeviceInfo.getScreenSize()[1]);

                    }

                    // Draw item border image
                    if (!item.hasFocus()) {
                        if (item.getUnfocusedBackground() != null) {
                            setScrollBarColor(item.getScrollBarColor());
                            setBackgroundResource(item.getUnfocusedBackground());
                            paintFrame(gc, width, height, true);
                        }
                    } else {
                        if (item.getFocusedBackground() != null) {
                            setScrollBarColor(item.getScrollBarColor());
                            setBackgroundResource(item.getFocusedBackground());
                            paintFrame(gc, width, height, true);
                        } else {
                            int frameColor = item.getNode().resolveBgColor(true, true);
                            if (frameColor == -69) {
                                paintFrame(gc, width, height, false);
                            }
                        }
                        // The focused item's absolute origin and size are kept for paintItem.
                        itemX = gc.getTranslateX();
                        itemY = gc.getTranslateY();
                        itemWidth = width;
                        itemHeight = height;
                    }
                    if (index >= firstVisibleItem && index <= lastVisibleItem) {
                        item.render(gc, width, height);
                    }
                    // Inside a same-layout weighted run, the next item moves one column right,
                    // (width - bar)/weight, on the same row. After weight items it steps back to
                    // the left edge and moves down. With 240 width, a 9 bar and weight 3, a column
                    // is 77, and after the third item the origin moves -154 and down by the row
                    // height.
                    if (index < items.length - 1 && items[index] instanceof WeightedItem && items[index + 1] instanceof WeightedItem && items[index].getLayout() == items[index + 1].getLayout()) {
                        int weight = ((WeightedItem) items[index]).getWeight();
                        groupedItems++;
                        if (groupedItems < weight) {
                            offsetX = (getWidth() - scrollBarWidth) / weight;
                            offsetY = 0;
                        } else {
                            offsetX = 0 - (getWidth() - scrollBarWidth) / weight * (groupedItems - 1);
                            offsetY = height;
                            groupedItems = 0;
                        }
                    } else {
                        // A run that ends before filling its row moves back by the columns used,
                        // taking the weight of the previous item.
                        if (groupedItems > 0) {
                            offsetX = 0 - (getWidth() - scrollBarWidth) / ((WeightedItem) items[index - 1]).getWeight() * groupedItems;
                            groupedItems = 0;
                        } else {
                            offsetX = 0;
                        }
                        offsetY = height;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Paint the scroll bar
            if (scrollBarVisible && thumbHeight > 0) {
                // The bar is drawn in absolute coordinates over the full screen, whatever
                // translation the item loop left behind.
                gc.translate(-gc.getTranslateX(), -gc.getTranslateY());

                gc.setClip(0, 0, DeviceInfo.getScreenSize()[0], DeviceInfo.getScreenSize()[1]);

                paintScrollBar(gc);
            }


        }

    }

    protected void hideNotify() {
        super.hideNotify();
        // After this, paint draws nothing until the canvas is shown again.
        setShown(false);
    }

    protected void showNotify() {
        super.showNotify();

        // Items are resized each time the canvas is shown, to the width left after the scroll bar.
        if (scrollBarVisible) {
            resizeItems(getWidth() - scrollBarWidth);
        } else {
            resizeItems(getWidth());
        }
        // Select the first enabled item if nothing is selected
        if (getSelectedIndex() == -1) {
            // Nothing is focused yet, so the first enabled item, searching from the top, takes
            // focus.
            selectItem(findEnabledItem(0, true), false);
        }

        setShown(true);
        updateCommands();
        refresh();
    }

    /**
     * filename must contain a dot; its suffixed "_c", "_t" and "_b" variants are loaded.
     */
    private void loadScrollBarImagesFrom(String filename) {
        int lastDotPosition = filename.lastIndexOf('.');
        String fileWithoutExtension = filename.substring(0, lastDotPosition);
        String extension = filename.substring(lastDotPosition);

        try {
            scrollBarMiddle = loadImage(fileWithoutExtension + "_c" + extension);
            // If loadImage returns null, this throws and the handler leaves scrollBarMiddle null,
            // so paintScrollBar later loads the default images.
            scrollBarWidth = scrollBarMiddle.getWidth() + 3;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            scrollBarTop = loadImage(fileWithoutExtension + "_t" + extension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            scrollBarBottom = loadImage(fileWithoutExtension + "_b" + extension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Result views with a plugin uid load through CategoryCache. Other names beginning with "http"
     * are fetched over the network, and the rest are read as resources. A failure is printed and
     * null is returned.
     */
    private Image loadImage(String imgFile) {
        Image image = null;
        String pluginUid = null;
        if (this instanceof BaseResultView) {
            pluginUid = ((BaseResultView) this).getPluginUid();
        }

        if (pluginUid != null) {
            image = CategoryCache.getInstance().loadImage(pluginUid, imgFile);

        } else {
            try {
                if (imgFile.startsWith("http")) {
                    image = ImageFetcher.fetchImage(imgFile);
                } else {
                    image = Image.createImage(imgFile);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Corner pieces reload on every call, top and bottom only when the width changed, left and
     * right only when the height changed, and the center always; all pieces share the path's
     * extension.
     */
    private void loadBorderImages(int width, int height) {
        // Load custom border image if necessary
        if (backgroundPath == null || backgroundPath.length() == 0 || (lastSize[0] == width && lastSize[1] == height)) {
            return;
        }
        // The trimmed path must contain a dot.
        backgroundPath = backgroundPath.trim();
        int lastDotPosition = backgroundPath.lastIndexOf('.');
        String fileWithoutExtension = backgroundPath.substring(0, lastDotPosition);
        String extension = backgroundPath.substring(lastDotPosition);

        try {
            borderTopLeft = loadImage(fileWithoutExtension + "_tl" + extension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            borderTopRight = loadImage(fileWithoutExtension + "_tr" + extension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (lastSize[0] != width) {
                borderTop = loadImage(fileWithoutExtension + "_t" + extension);
                if (scaleImages) {
                    // Scaled top and bottom fill the span between their corners, for example 200 -
                    // 10 - 12 = 178 pixels wide.
                    borderTop = ImageScaler.scale(borderTop, width - borderTopLeft.getWidth() - borderTopRight.getWidth(), borderTop.getHeight(), false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            borderBottomLeft = loadImage(fileWithoutExtension + "_bl" + extension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            borderBottomRight = loadImage(fileWithoutExtension + "_br" + extension);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (lastSize[0] != width) {
                borderBottom = loadImage(fileWithoutExtension + "_b" + extension);
                if (scaleImages) {
                    borderBottom = ImageScaler.scale(borderBottom, width - borderBottomLeft.getWidth() - borderBottomRight.getWidth(), borderBottom.getHeight(), false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (lastSize[1] != height) {
                borderLeft = loadImage(fileWithoutExtension + "_l" + extension);
                if (scaleImages) {
                    borderLeft = ImageScaler.scale(borderLeft, borderLeft.getWidth(), height - borderTopLeft.getHeight() - borderBottomLeft.getHeight(), false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (lastSize[1] != height) {
                borderRight = loadImage(fileWithoutExtension + "_r" + extension);
                if (scaleImages) {
                    borderRight = ImageScaler.scale(borderRight, borderRight.getWidth(), height - borderTopRight.getHeight() - borderBottomRight.getHeight(), false);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            borderCenter = loadImage(fileWithoutExtension + "_c" + extension);
            if (scaleImages) {
                // The center is scaled to the area inside the four edges, so those edges must
                // already be loaded.
                borderCenter = ImageScaler.scale(borderCenter, width - borderLeft.getWidth() - borderRight.getWidth(), height - borderTop.getHeight() - borderBottom.getHeight(), false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Saved only after all loads, so the next call compares against this size.
        lastSize[0] = width;
        lastSize[1] = height;
    }

    // Scroll so that the focused item is visible
    public void scrollToFocus() {
        scrollToFocus(false);
    }

    protected void scrollToFocus(boolean animate) {
        // Check if content height exceeds page height
        if (contentHeight < getHeight()) {
            return;
        }

        if (getSelectedIndex() < 0 || countItems() <= 0 || !hasEnabledItem()) {
            return;
        }

        // Calculate height of items above the selected item
        int centerOffset = 0;
        int itemTop = getItemOffset(getSelectedIndex());
        int itemBottom = itemTop + getItem(getSelectedIndex()).getItemHeight();
        int newOffset = scrollOffset;

        if (centerFocus) {
            centerOffset = (getHeight() - getItem(selectedIndex).getItemHeight()) / 2;
        } // Scroll selection up to the top of the display
        else if (itemTop < -scrollOffset) {
            newOffset = -itemTop;
        } // Scroll selection down to the bottom of the display
        else if (itemBottom > getHeight() - scrollOffset) {
            newOffset = getHeight() - itemBottom;
        }

        if (centerFocus) {
            // With height 300 and a 60-tall item whose top is at 400, this gives 300 - 460 - 120 =
            // -280, which puts the item at 120..180, centered.
            newOffset = getHeight() - itemBottom - centerOffset;
        }

        // only a key's (animated) scroll is limited to 80% of the display
        applyScrollOffset(newOffset, animate, animate);
    }

    /**
     * Returns the first step in the series 1, 1+stepSize, 1+2*stepSize and so on whose running
     * total reaches distance, capped at maxStep. With stepSize 2 and distance 10 the totals are 1,
     * 4, 9 and 16, so it returns 7.
     */
    public int accelerate(int distance) {
        int total = 0;
        int step;

        for (step = 1; step < maxStep; step += stepSize) {
            total += step;
            if (distance <= total) {
                return step;
            }
        }
        return maxStep;
    }

    /**
     * Always applies the 80% jump limit.
     */
    protected void setScrollOffset(int offset, boolean animate) {
        applyScrollOffset(offset, animate, true);
    }

    protected void applyScrollOffset(int offset, boolean animate, boolean limitJump) {
        // Clamps to the scrollable range: no lower than getHeight() - contentHeight, no higher
        // than 0, and 0 whenever the content fits.
        if (contentHeight > getHeight() && offset < getHeight() - contentHeight) {
            offset = getHeight() - contentHeight;
        } else if (contentHeight <= getHeight()) {
            offset = 0;
        } else if (offset > 0) {
            offset = 0;
        }

        // Limit a single scroll to 80% of the display height
        if (limitJump && offset != scrollOffset) {
            // With height 300 the limit is 240 pixels per call; a move further down than that
            // stops 240 below the current offset.
            int maxJump = getHeight() * 80 / 100;

            if (offset < targetOffset && Math.abs(offset - scrollOffset) > maxJump) {
                offset = scrollOffset - maxJump;
            } else if (offset > targetOffset) {
                if (offset - scrollOffset > maxJump) {
                    offset = scrollOffset + maxJump;
                }
            }
        }

        // Storing the target first lets a running animation continue toward the new value.
        targetOffset = offset;

        // Without animation the offset applies at once; with it, a SlideThread starts only if none
        // is marked as running.
        if (!animate && scrollOffset != targetOffset) {
            scrollOffset = targetOffset;
            refresh();
        } else if (targetOffset != scrollOffset && !animating) {
            (new SlideThread(this)).start();
        }
    }

    /**
     * Returns the column of a WeightedItem in its row: count the same-layout weighted items before
     * it, modulo weight. With item 0 plain and items 1 to 5 of weight 3, item 5 gives (5-0-1)%3 =
     * 1. If every earlier item belongs to the run, no break happens and 0 is returned.
     */
    public int getGroupIndex(int index) {
        int result = 0;
        if (getItem(index) instanceof WeightedItem) {
            for (int i = index - 1; i >= 0; --i) {
                if (!(getItem(i) instanceof WeightedItem) || getItem(i).getLayout() != getItem(index).getLayout()) {
                    result = (index - i - 1) % ((WeightedItem) getItem(index)).getWeight();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Zero-based row number: counts how often getItemOffset changes for items 1..index. With two
     * items of weight 2 sharing a row followed by a plain item, the plain item is in row 1.
     */
    public int getRowCount(int index) {
        int rows = 0;

        int lastOffset = 0;
        for (int i = 1; i <= index; ++i) {
            int offset = getItemOffset(i);
            if (offset != lastOffset) {
                ++rows;
                lastOffset = offset;
            }
        }
        return rows;
    }

    /**
     * Forward, it scans later enabled items in the given row and returns the highest index whose
     * column is at most the start item's column, or else the first one in that row; it stops once
     * past the row. Backward, it scans all earlier items and returns the lowest index in the row
     * whose column is at least the start's, or else the nearest one in that row.
     */
    public int findItemInRow(int index, int row, boolean forward) {
        int found = -1;
        if (forward) {
            int groupIndex = getGroupIndex(index);
            for (int i = index + 1; i < items.length; ++i) {
                // Only evaluate selectable items
                int itemRow = getRowCount(i);

                if (itemRow <= row && getItem(i).isEnabled()) {
                    int itemGroupIndex = getGroupIndex(i);
                    // If the index of the grouped weighted item is the same
                    if (itemRow == row && (found == -1 || itemGroupIndex <= groupIndex)) {
                        found = i;
                    }
                } else if (itemRow > row) {
                    return found;
                }
            }
        } else {
            int groupIndex = getGroupIndex(index);
            for (int i = index - 1; i >= 0; --i) {
                // Only evaluate selectable items
                int itemRow = getRowCount(i);
                int itemGroupIndex = getGroupIndex(i);
                if (itemRow >= row && getItem(i).isEnabled() && row == itemRow) {
                    if (found == -1 || itemGroupIndex >= groupIndex) {
                        found = i;
                    }
                }
            }
        }
        return found;

    }

    /**
     * Resets itemX, so the next paint is full. If the focused node has a positive scroll mode and
     * no load is running, it marks loading and starts a PollThread. With no focus or scroll mode
     * 0, it blocks until loading ends.
     */
    public void startPreload() {
        itemX = -1;
        if (!loading && selectedIndex != -1 && getItem(selectedIndex).getNode().getScrollMode() > 0) {
            loading = true;
            waiting = false;
            (new PollThread(this)).start();
        } else if (selectedIndex == -1 || getItem(selectedIndex).getNode().getScrollMode() == 0) {
            waitForPreload();
        }
    }

    /**
     * Blocks the calling thread, checking every 100 ms until setLoading clears the loading flag.
     */
    public void waitForPreload() {
        waiting = true;

        try {
            while (loading) {
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    public void setScaleImages(boolean scale) {
        scaleImages = scale;
    }

    /**
     * The static accessors take a canvas and read or write its private animation, dirty and
     * loading state; each setter returns the value it stored.
     */
    static boolean setAnimating(ItemListCanvas canvas, boolean value) {
        canvas.animating = value;
        return value;
    }

    static int setAnimStep(ItemListCanvas canvas, int value) {
        canvas.animStep = value;
        return value;
    }

    static int getStepSize(ItemListCanvas canvas) {
        return canvas.stepSize;
    }

    static int getAnimStep(ItemListCanvas canvas) {
        return canvas.animStep;
    }

    static int getMaxStep(ItemListCanvas canvas) {
        return canvas.maxStep;
    }

    /**
     * Returns animStep after the amount is added.
     */
    static int advanceAnimStep(ItemListCanvas canvas, int amount) {
        return canvas.animStep += amount;
    }

    static boolean isWaiting(ItemListCanvas canvas) {
        return canvas.waiting;
    }

    static boolean setDirty(ItemListCanvas canvas, boolean value) {
        canvas.dirty = value;
        return value;
    }

    static boolean setLoading(ItemListCanvas canvas, boolean value) {
        canvas.loading = value;
        return value;
    }
}
