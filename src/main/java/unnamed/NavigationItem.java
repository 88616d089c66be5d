/*
 * Form item that paints a UiComponent and, when traversed inside the current Form, moves focus to
 * a neighbouring item instead of keeping it.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class NavigationItem extends BaseItem {
    int minWidth;
    int minHeight;

    public NavigationItem( String label, UiComponent node ){
        super( label, node );
        // Measures the node once up front, before any paint.
        node.computeExtent( false );
    }

    protected int getMinContentWidth(){
        return minWidth;
    }

    protected int getMinContentHeight(){
        return minHeight;
    }

    protected void paint(Graphics g, int w, int h) {
        node.paintAt(w, h, false, g);
    }

    /**
     * Remembers the size last given, so the minimum content size reported afterwards matches it.
     */
    protected void sizeChanged( int w, int h ){
        minWidth = w;
        minHeight = h;
        super.sizeChanged( w, h );
    }

    protected boolean traverse(int dir, int w, int h, int[] visRect_inout)  {
       Display display = SearchMIDlet.getDisplay();
        if ( display.getCurrent() instanceof Form ){
            Form f = (Form)display.getCurrent();
	        int index;
			// find this item's index in the form
			for( index = 0;   f.get(index) != null && !f.get(index).equals( this ) ; index++ ){

			}

		// The first item always passes focus to the second, whatever the direction; otherwise
		// up/left moves to the previous item and right/down to the next, and returning true ends
		// traversal here.
		if( index == 0  && index+1 < f.size() ){
            display.setCurrentItem( f.get( index+1 ) );
		}
		else if( (dir == Canvas.UP || dir == Canvas.LEFT ) && index > 0 ){
            display.setCurrentItem( f.get( index-1 ) );
		}
		else if( (dir == Canvas.RIGHT || dir == Canvas.DOWN ) && index + 1 < f.size()  ){
            display.setCurrentItem( f.get( index+1 ) );
		}
        }
	return true;
    }
}
