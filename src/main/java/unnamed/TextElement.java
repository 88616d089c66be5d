/*
 * A text component holding a title, keyword, value and presentation code, with offsets taken from
 * the base component.
 */
package unnamed;

public class TextElement extends UiComponent{
    private String title;
    private String keyword;
    private String value = "";
    private int presentation  = 1002;

	
    public TextElement(){
        super(102);
        this.keyword = "";
    }
        
    public void setPresentation(int presentation){
        this.presentation = presentation;
    }
    
    public int getPresentation(){
        return this.presentation ;
    }
    
    public String getValue(){
        return this.value;
    }
    
    public void setValue(String value){
        this.value=value;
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
    
    /**
     * A null keyword is ignored, so keyword starts as "" and never becomes null.
     */
    public void setKeyword(String keyword){
        if(keyword!=null){
            this.keyword = keyword;
        }
    }
    
    /**
     * When a text key is set, each call overwrites title with the localized string for that key,
     * replacing any value given to setTitle.
     */
    public String getTitle(){
        //Get language specific variant
        if(this.getTextKey()!=null){
            title = LocalizedStrings.getInstance().getStringByKey(getTextKey(), null);
        }
        return this.title;
    }
    
    public String getKeyword(){
        return this.keyword;
    }
    
    
}
