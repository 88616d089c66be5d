package unnamed;

import javax.microedition.lcdui.Graphics;

public class WeightedItem extends ContentItem {
    private int weight = 1;
    
    public WeightedItem(UiComponent content,int width, int height, String label,int weight){
        super(content,width,height,label);
        this.weight = weight;
        widthPercent  = (100/weight);
    }
    
     public int getWeight(){
        return weight;
    } 
    public int getContentWidth(){
        return (this.desiredWidth - columns)/weight;
        
    }

    public void renderContent(Graphics g, int w, int h) {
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
    public void setColumns(int c){
        if(this.columnsSet)return;
        this.columns = c;
        
        this.setScale(this.getContentWidth(),this.getContentHeight());
        
        columnsSet = true;
        
    }
    
    
    
}
