/*
 * A ContentItem that takes a 1/weight share of the row width after the scroll bar is taken off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class WeightedItem extends ContentItem {
    private int weight = 1;
    
    public WeightedItem(UiComponent content,int width, int height, String label,int weight){
        super(content,width,height,label);
        this.weight = weight;
        // This is integer division, so weight 3 gives 33 percent. weight must be non-zero, or the
        // constructor throws ArithmeticException.
        widthPercent  = (100/weight);
    }
    
     public int getWeight(){
        return weight;
    } 
    public int getItemWidth(){
        // Example: desiredWidth 240, scrollBarWidth 8 and weight 2 give 116.
        return (this.desiredWidth - scrollBarWidth)/weight;
        
    }

    /**
     * Paints at the given size without the base class's resize check.
     */
    public void render(Graphics g, int w, int h) {
        content.paintAt(w, h, focused, g);
    }    

    

    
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
    
    // Only the first call takes effect
    public void setScrollBarWidth(int width){
        if(this.scrollBarWidthSet)return;
        this.scrollBarWidth = width;
        
        this.setScale(this.getItemWidth(),this.getItemHeight());
        
        scrollBarWidthSet = true;
        
    }
    
    
    
}
