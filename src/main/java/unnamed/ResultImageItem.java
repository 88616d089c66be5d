/*
 * Form item that shows one image, or a white placeholder box half the usable width, optionally
 * with a focus highlight and with blank text lines above and below taken from its ListItem node.
 * Sizing and painting both cast the node to ListItem, so the node must be one. setAlignment
 * derives the horizontal image offset from the available width, scroll bar width and image width,
 * and setImage and setScrollBarWidth rerun it when those change. Once the item is focused, left
 * and right presses or traversals go to the listener.
 */
package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultImageItem extends BaseItem {
    Image image = null;
    Image placeholderImage = null;
    Image fallbackImage = null;

    /**
     * Horizontal image offset; 2 means left aligned, and setAlignment recomputes it.
     */
    int imageX = 2;

    int availWidth = 0;
    boolean focused = false;
    boolean visibleHint = false;
    boolean tentative = false;
    private boolean imageLoaded = false;
    int fontHeight = Font.getDefaultFont().getHeight();
    boolean imageSet = false;
    public ResultImageItem(String id, Image image, Displayable parent, UiComponent node){
        super( id, node );
        this.image = image;
        // Width is captured from the parent once, so later parent resizes are not reflected.
        this.availWidth = parent.getWidth();
    }



    public void setNode( UiComponent node ){
        this.node = node;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public Image getImage() {
        return image;
    }

    protected int getMinContentWidth(){
        return getPrefContentWidth(0);
    }

    protected int getMinContentHeight(){
        return getPrefContentHeight(0);
    }

    protected int getPrefContentWidth(int w){
        // Without an image the item is half the usable width, e.g. availWidth 240 and
        // scrollBarWidth 6 give 117 + 4 = 121.
        int myWidth = (availWidth - scrollBarWidth) / 2 + 4;
        if( image != null ){
           myWidth = image.getWidth() + 4;
        }
        return myWidth;
    }

    protected int getPrefContentHeight(int w){
        int myHeight = (availWidth - scrollBarWidth) / 2 + 6;
        if( image != null ){
           myHeight = image.getHeight() + 6;
        }
        ListItem li = (ListItem)getNode();
        // Each blank line before or after adds one default font height.
        myHeight += (li.hasLineAfter() ? fontHeight : 0) + (li.hasLineBefore() ? fontHeight : 0);
        return myHeight;
    }

    protected void paint(Graphics g, int w, int h){
        ListItem li = (ListItem)getNode();
        int topMarg = li.hasLineBefore() ? fontHeight : 0;
        int bottomMarg = li.hasLineAfter() ? fontHeight : 0;
        if ( focused ){
           int color = li.getFocusColor();
           // A focus color of -1 falls back to the display's highlighted border color.
           if ( color != -1 ) {
             g.setColor(color);
           }
           else {
                g.setColor( SearchMIDlet.getDisplay().getColor( Display.COLOR_HIGHLIGHTED_BORDER ) );
           }
           g.fillRect( imageX-3, topMarg, w+2, h-bottomMarg-topMarg );
        }
        if ( image != null ){
            g.drawImage( image, imageX, 3 + topMarg, 0 ); //anchor
        }
        else{
            int prevColor = g.getColor();
            g.setColor( 0xffffff );
            // The placeholder is drawn at y 3, without the top margin that images get.
            g.fillRect( imageX, 3, w-5, h-7 );
    	    g.setColor( 0 );
            g.drawRect( imageX, 3, w-5, h-7 );
            g.setColor( prevColor );
        }
    }

    protected boolean traverse(int dir, int w, int h, int[] visRect_inout)  {
      // The first traversal only takes focus; later left/right traversals go to the listener, and
      // other directions return false so focus can leave.
      if ( ! focused ){
        focused = true;
        return true;
      }
      if ( listener == null )  {
            return false;
        }
      switch (dir) {
        case Canvas.LEFT:
            listener.onItemAction(dir, this);
            return true;
        case Canvas.RIGHT:
            listener.onItemAction(dir, this);
            return true;

        default:
            return false;
        }
    }

    protected void traverseOut() {
        focused = false;
    }

    protected void keyPressed(int keyCode) {
      int gameAction = getGameAction(keyCode);
      if ( listener == null )  {
            return;
      }
      switch (gameAction) {
        case Canvas.LEFT:
            listener.onItemAction(gameAction, this);
            break;
        case Canvas.RIGHT:
            listener.onItemAction(gameAction, this);
            break;
        default:
        }
      repaint();
    }

    public void setImage(Image image, boolean repaintNow ){
        if( image != null ){
            imageLoaded = true;
            this.image = image;
        }
        else{
            // With no image the placeholder width applies, so imageX is re-derived from the
            // current alignment.
            setAlignment( this.alignment );
        }
        this.imageSet = true;
        if( repaintNow ){
           repaint();
        }
    }

    public void render(Graphics g, int w, int h){
        paint(g, w, h);
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;

        if( alignment == RichTextItem.ALIGN_RIGHT ){

            // Right alignment leaves 2 pixels at the edge, e.g. 240 - 6 - 100 - 2 = 132 for a
            // 100-pixel image, or 240 - 6 - 117 - 2 = 115 for the placeholder.
            if (getImage() != null)
                imageX= availWidth - scrollBarWidth - getImage().getWidth()-2;
            else
                imageX= availWidth - scrollBarWidth - (availWidth - scrollBarWidth) /2 -2;
        }
        else if ( alignment == RichTextItem.ALIGN_CENTER ){

            // Centering halves the leftover width, e.g. (240 - 6 - 100) / 2 = 67.
            if (getImage() != null)
                imageX = (availWidth-scrollBarWidth-getImage().getWidth()) / 2;
            else
              imageX = (availWidth-scrollBarWidth-(availWidth-scrollBarWidth) /2) / 2;
        }
        else if ( alignment == RichTextItem.ALIGN_LEFT ){
                imageX = 2;
        }
    }

    public void setScrollBarWidth(int w) {
      super.setScrollBarWidth(w);
      // imageX depends on the scroll bar width, so the alignment is recomputed.
      setAlignment(getAlignment());
    }

    public int getItemWidth(){
        return getPrefContentWidth(0);
    }

    public int getItemHeight(){
        return getPrefContentHeight(0);
    }
}
