/*
 * A focusable one-pixel form item with no drawing of its own that only redirects focus to one of
 * two fixed neighbouring items when the user presses a direction key. The neighbours are set once
 * in the constructor and passed to the shared Display on each traversal.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class TraversalItem extends CustomItem
{
    Item itemBelow = null;
    Item itemAbove = null;
    public TraversalItem(Item aItemBelow, Item aItemAbove)
    {
        super("");
        itemBelow = aItemBelow;
        itemAbove = aItemAbove;
    }

    /**
     * All four size methods return 1, so the item takes up about one pixel in the form layout.
     */
    protected int getMinContentWidth()
    {
        return 1;
    }

    protected int getMinContentHeight()
    {
        return 1;
    }

    protected int getPrefContentWidth(int height)
    {
        return 1;
    }

    protected int getPrefContentHeight(int width)
    {
        return 1;
    }

    protected void paint(Graphics g, int w, int h)
    {
    }

    // hands the focus on to one of the two neighbouring items
    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
    {
        // UP and RIGHT move to itemAbove, while LEFT and DOWN move to itemBelow. Every other
        // direction also returns true without moving focus, so the item keeps the focus.
        switch(dir)
        {
            case Canvas.UP:
                SearchMIDlet.getDisplay().setCurrentItem(itemAbove);
                return true;
            case Canvas.LEFT:
                SearchMIDlet.getDisplay().setCurrentItem(itemBelow);
                return true;
            case Canvas.RIGHT:
                SearchMIDlet.getDisplay().setCurrentItem(itemAbove);
                return true;
            case Canvas.DOWN:
                SearchMIDlet.getDisplay().setCurrentItem(itemBelow);
                return true;
        }
        return true;
    }
    
}
