package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class TraversalItem extends CustomItem
{
    Item previousItem = null;
    Item nextItem = null;
    public TraversalItem(Item aPreviousItem, Item aNextItem)
    {
        super("");
        previousItem = aPreviousItem;
        nextItem = aNextItem;
    }

    protected int getMinContentWidth()
    {
        return 1;
    }

    protected int getMinContentHeight()
    {
        return 1;
    }

    protected int getPrefContentWidth(int i)
    {
        return 1;
    }

    protected int getPrefContentHeight(int i)
    {
        return 1;
    }

    protected void paint(Graphics graphics, int i, int i1)
    {
    }

    // hands the focus on to one of the two neighbouring items
    protected boolean traverse(int i, int i1, int i2, int[] ai)
    {
        switch(i)
        {
            case Canvas.UP:
                SearchMIDlet.getDisplay().setCurrentItem(nextItem);
                return true;
            case Canvas.LEFT:
                SearchMIDlet.getDisplay().setCurrentItem(previousItem);
                return true;
            case Canvas.RIGHT:
                SearchMIDlet.getDisplay().setCurrentItem(nextItem);
                return true;
            case Canvas.DOWN:
                SearchMIDlet.getDisplay().setCurrentItem(previousItem);
                return true;
        }
        return true;
    }
    
}
