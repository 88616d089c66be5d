package unnamed;

public class TextElement extends UiComponent{
    private String title;
    private String hint;
    private String subtitle2 = "";
    private int rowType  = 1002;

	
    public TextElement(){
        super(102);
        this.hint = "";
    }
        
    public void propagateFlags(int flags){
        this.rowType = flags;
    }
    
    public int getRowType(){
        return this.rowType ;
    }
    
    public String getSubtitle2(){
        return this.subtitle2;
    }
    
    public void setSubtitle2(String subtitle2){
        this.subtitle2=subtitle2;
    }
     
    public int getOffsetY(){
        return this.measure(0);
    }
            
     public void setTitle(String title){
        this.title = title;
    }  
    
     public int getOffsetX(){
        return this.offsetX;
    }
    
    public void setHint(String hint){
        if(hint!=null){
            this.hint = hint;
        }
    }
    
    public String getTitle(){
        //Get language specific variant
        if(this.getTooltip()!=null){
            title = LocalizedStrings.getInstance().getStringByKey(getTooltip(), (String[]) null);
        }
        return this.title;
    }
    
    public String getHint(){
        return this.hint;
    }
    
    
}
