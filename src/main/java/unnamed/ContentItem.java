/*
 * Wraps a UiComponent as a focusable list item. Its height is capped at a percentage of its
 * desired height, and its width is a percentage of the content's width. Layout is lazy: setScale,
 * refresh, focus changes and width changes set needsLayout, and the next height query re-measures
 * the content and caches the result. Entering focus makes the content visible and notifies an
 * optional listener; leaving focus hides it again.
 */
package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.plugins.SearchResult;

import javax.microedition.lcdui.Graphics;

public class ContentItem extends BaseItem{
    
    protected boolean focused;
    protected String serviceId = null;
    protected UiComponent content;
    protected ListItem layout;
    protected int contentWidth;
    protected int contentHeight;
    /**
     * These are percentages, not pixels: by default an item is at most a fifth of its desired
     * height and the full content width.
     */
    protected double heightPercent = 20;
    protected double widthPercent = 100;
    protected int desiredWidth;
    protected int desiredHeight;
    protected boolean needsLayout = true;
    protected ItemActionListener focusListener;
    protected SearchResult result = null;
    int offsetX = 0;
    int offsetY = 0;
    Attachment attachment = null;
    
    /**
     * The content starts hidden (visibility mode 0) and sized to the requested box, which is also
     * kept as the desired size. contentWidth and contentHeight stay 0 until the first layout or
     * size change.
     */
    public ContentItem(UiComponent content,int width, int height, String serviceId){
         super("",content);
         this.serviceId = serviceId;
         this.content = content;
         this.content.setVisibilityMode(0);
         this.content.setSize(width, height);
         desiredHeight = height;
         desiredWidth = width;
         layout = new ListItem(1,100,100);
         
         contentWidth = 0;
         contentHeight = 0;
         
         
    }    
    
    public int getItemHeight(){
        return getMinContentHeight();
    }
    
    public String getServiceId(){
        return serviceId;
    }
    
    public SearchResult getResult(){
        return result;
    }
    
    public int getDesiredHeight(){
        return desiredHeight;
    }
    
    public int getDesiredWidth(){
        return desiredWidth;
    }
    
    public int getItemWidth(){
        return content.getWidth();
    }
    
    public boolean isFocused(){
        return focused;
    }
    // the content changed (e.g. its images arrived): measure it again
    public void refresh(){
        needsLayout = true;
        this.repaint();
    }

    // Resize to fit beside the scroll bar; only the first call takes effect
    public void setScrollBarWidth(int w){
        if(!scrollBarWidthSet){
            resize(getItemWidth() - w, getItemHeight());
        }
        super.setScrollBarWidth(w);
    }
    
    public void render(Graphics g,int w, int h){
        // Re-layout when the paint area differs from the content size
       if(content.getWidth()!=w||content.getHeight()!=h){
           this.sizeChanged(w,h);
       }
        content.paintAt(w,h, focused, g);
    }
    
    public void setFocusListener(ItemActionListener aListener){
        this.focusListener = aListener;
    }
    
    public void setResult(SearchResult result){
        this.result = result;
    }
    
    
    public void setScale(double widthPercent,double heightPercent){
            this.widthPercent = widthPercent;
            this.heightPercent = heightPercent;
            this.needsLayout = true;
    }
    
    
    protected int getMinContentHeight(){
        // Height is capped at heightPercent of the desired height
        int h = (int)(desiredHeight*(heightPercent/100));
        
        if( h!=0)this.content.setMaxHeight(h);
        // Re-measures only when needsLayout is set; otherwise the cached contentHeight is
        // returned. Example: desiredHeight 200 at 20% gives a cap of 40, so an extent of 30 yields
        // 30 and an extent of 55 yields 40. A cap of 0 skips setMaxHeight and gives 0 for any
        // non-negative extent.
        if(needsLayout){
                   int extent = content.computeExtent(focused);
                    contentHeight = h;
                    if(extent<h){
                        contentHeight = extent;
                    }else if(extent>=h){
                        contentHeight = h;
                    }
        }
        
        this.needsLayout = false;
        return contentHeight;
    }
    
    protected int getMinContentWidth(){
        // Example: content 240 wide at widthPercent 50 gives 120; the result is also stored in
        // contentWidth.
        contentWidth = (int)(content.getWidth()*(widthPercent/100));
        
        return contentWidth;
    }
    
    protected int getPrefContentHeight(int width){
       
        return getMinContentHeight();
    }

    protected int getPrefContentWidth(int height) {
        contentWidth = (int)(content.getWidth()*(widthPercent/100));
        return  contentWidth;
    }
    
    protected void paint(Graphics g, int w, int h) {
        content.paintAt(w, h, focused, g);
    }
    
    /**
     * Resizes and lays out both the content and the inner layout while holding the item's lock.
     * Only a width change forces re-measuring, and the stored height is replaced by the next
     * getMinContentHeight call whenever needsLayout is set.
     */
    protected void sizeChanged(int w, int h) {
        synchronized(this) {
            content.setSize(w, h);
            content.layout();
            
            
            layout.setSize(w, h);
            
            if(contentWidth!=w){
                needsLayout = true;
            }
            contentWidth = w;
            contentHeight = h;
        }
    }
 
   protected boolean traverse(int dir,
                            int viewportWidth,
                            int viewportHeight,
                            int[] visRect_inout) {
        // Once focused, further traversal stays inside this item and reports success without
        // calling the base class, so the base traverse runs only on the entry call.
        if(focused){
            return true;
        }
        
        focused = true;
        // The focused flag is passed to computeExtent and paintAt, so a focus change means the
        // height must be measured again.
        needsLayout = true;
        content.setVisibilityMode(1);
        if(focusListener!=null){
            focusListener.onRefresh(focused);
        }
        return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
    }

    protected void traverseOut() {
        super.traverseOut();
        focused = false;
        needsLayout = true;
        content.setVisibilityMode(0);
    }


}
