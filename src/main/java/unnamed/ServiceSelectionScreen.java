/*
 * A canvas that lists one category's search services under a header row so the user can pick one.
 * The constructor loads the category's plugin XMLs and parses those that pass the plugin filter.
 * It places the category default right under the header and the rest at positions chosen by
 * PluginLoader. Choosing a service stores it as the category default, may make it the app-wide
 * default for Web, and activates it. It then shows a confirmation alert through PluginSelector and
 * sends a "serviceselection" analytics record.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class ServiceSelectionScreen extends ItemListCanvas implements CommandListener, ItemCommandListener{
    private SearchController controller;
    /**
     * services, itemViews and serviceIds are kept index-aligned by addItem and insertItem. Index i
     * in them is screen item i+1, because the header is not in the vectors.
     */
    private Vector itemViews;
    private Command backCommand,selectCommand;
    private Vector services;
    private Vector serviceIds;
    private String category;
    /**
     * These hold the hash codes of the last command and item or displayable handled; a repeat of
     * the same pair is ignored.
     */
    private int lastItemCommandHash;
    private int lastItemHash;
    private int lastCommandHash;
    private int lastDisplayableHash;
    private boolean openAfterSelect = false;
    
    /**
     * The header is added even when category is null, but then the constructor returns before the
     * vectors, commands and command listener are set up.
     */
    public ServiceSelectionScreen(String category,SearchController controller){
        super(LocalizedStrings.getInstance().getString(147,null)+" - "+LocalizedStrings.getInstance().getString(CategoryCache.getCategoryNameId(category), null));
        this.centerFocus = true;
        addHeaderItem();
        this.controller = controller;
        this.category = category;
        if(category==null){
            return;
        }
        
        itemViews = new Vector();
        services = new Vector();
        serviceIds = new Vector();
        
        backCommand = new Command(LocalizedStrings.getInstance().getString(156,null),Command.BACK,1);
        selectCommand = new Command(LocalizedStrings.getInstance().getString(165,null),Command.ITEM,1);

        this.addCommand(backCommand);
        
        loadServices(category);
        this.setCommandListener(this);
        
    }
   
   // Adds the header row with the "Select a service" text
   public void addHeaderItem(){
        final ListItem header = new ListItem();
        final TextNode label = new TextNode();
        UiComponent left = new UiComponent(109);
        UiComponent right = new UiComponent(109);
          
        label.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
        label.setDisplayText(LocalizedStrings.getInstance().getString(150,null));
        label.setHorizontalAlign(RichTextItem.ALIGN_LEFT);
        label.setScrollMode(0);
        label.setScale(2, 0);
          
        left.addChild(label);
        right.addChild(label);
          
        header.addChild(left);
        header.addChild(right);
        
        header.setVisibilityMode(0);
	this.addItem(new ContentItem(header,this.getWidth(),this.getHeight()/2,""));
       
   }
   
   public void setOpenAfterSelect(boolean openAfterSelect){
       this.openAfterSelect = openAfterSelect;
   }     
 
   
   public int loadServices(final String category){
       String [] serviceXmls = CategoryCache.getInstance().getItemXmls(category);
       if(serviceXmls==null)return 0;
      
       addServices(serviceXmls);                  
        // Returns the total number of listed services, including any added by earlier calls.
        return serviceIds.size();
   }
   

   private void addServices(String serviceXmls[]){
        int nbr = serviceXmls.length;
        
        int w = this.getWidth();
        int h = this.getHeight();
        
        String defaultServiceId = CategoryCache.getInstance().getDefaultService(category);
        SearchPlugin defaultService = null;
        SearchPlugin sp;
        // Walks the XMLs from last to first. If several carry the default uid, each one overwrites
        // defaultService, so the one nearest the start of the array is the one shown.
        for(int i = nbr-1;i>=0;i--){
            
            if(!PluginLoader.matchesFilter(serviceXmls[i])){
                continue;
            }
            
            sp = PluginXmlParser.parseSearchPlugin(serviceXmls[i],1005);
            
            ContentItem item = createItem(sp,w, h);
           
            //add the default service first
            if(sp.uid.equals(defaultServiceId)){
                defaultService = sp;
                
            }else{
                
                 // The returned position counts screen items, header included, so it maps to
                 // vector index position-1. Example: a header plus three services gives 4 items;
                 // position 2 inserts at vector index 1 and screen index 2, right after the first
                 // service. A position of 0, or one not below the item count, appends instead.
                 int position = PluginLoader.findRandomIndex(sp,services,1);
                 
                 if(position>0&&this.getItemCount()>position){
                     this.insertItem(position-1,position, sp,  item);
                 }else{
                      this.addItem(sp, item); 
                 }   
                 
            }
        
        }
        
        if(defaultService!=null){
            // Inserted last, so it lands at vector index 0 and screen index 1, directly under the
            // header, whatever was inserted before it.
            this.insertItem(0,1,defaultService,createItem(defaultService,w,h));
        }
   }
   
   /**
    * Each service item fires selectCommand as its default command and reports to this screen,
    * which is how a press reaches commandAction(Command, Item).
    */
   public ContentItem createItem(SearchPlugin sp,int w, int h){
                ContentItem item =  new ContentItem(sp.serviceEntry,w, h, sp.uid);
                item.setDefaultCommand(selectCommand);
                item.setItemCommandListener(this);
                return item;
   }
   
   public void addItem(SearchPlugin sp,ContentItem item){
        services.addElement(sp);
        itemViews.addElement(item);

        serviceIds.addElement(sp.uid);
        
        this.addItem(item);
   }
   
   
   public void insertItem(int serviceIndex,int viewIndex,SearchPlugin sp, ContentItem item){
       try{
           services.insertElementAt(sp, serviceIndex);
           itemViews.insertElementAt(item, serviceIndex);
           serviceIds.insertElementAt(sp.uid, serviceIndex);
           // Exceptions are printed and not rethrown, so the caller is not told when an index is
           // out of range.
           this.insertItem(viewIndex, item);
       }catch(Exception e){
           e.printStackTrace();
       }
   }
   
   public void commandAction(Command c,Item item){
        // A call with the same command and item hash codes as the previous one returns without
        // effect. The stored hashes change only through a later, different call or through the
        // static setters below.
        if(c!=null && item!=null && c.hashCode()==lastItemCommandHash && item.hashCode()==lastItemHash){
            
           return;
                   
        }
        lastItemCommandHash = c.hashCode();
        lastItemHash = item.hashCode();
        
        //Start the item command reset thread
         new ServiceSelectionItemCommandResetThread(this).start();
            
        int idx = itemViews.indexOf(item);
        // Items not in itemViews, such as the header, are ignored.
        if(idx<0){
           return;
        }
        String serviceId = (String)serviceIds.elementAt(idx);
        
        if(c.equals(selectCommand)){
                 //Select service
                if(idx>=0){                
                    String msg = LocalizedStrings.getInstance().getString(20, new String[]{((SearchPlugin)services.elementAt(idx)).nameNode.getDisplayText(),LocalizedStrings.getInstance().getString(CategoryCache.getCategoryNameId(category), null)});
                    
                    //Set as default for web
                    if(AppSettings.getDefaultSp()==null&&this.category.equalsIgnoreCase("Web")){
                        String currentDefault = DefaultServiceScreen.loadServiceName(serviceId);
                        String localeStr = "";
                        try{
                            localeStr = System.getProperty("microedition.locale");
                        }catch(Exception e){}
                        if(localeStr.startsWith("zh")){
                             msg = msg + '\u3002';//Chinese period glyph
                        }else{
                             msg = msg + ".";
                        }    
                        msg +=  " " + LocalizedStrings.getInstance().getString(3, new String[]{currentDefault,LocalizedStrings.getInstance().getString(CategoryCache.getCategoryNameId(category), null)});
                        
                        AppSettings.setDefaultSp(serviceId);
                        AppSettings.setDefaultSpCategory(this.category);
                    }
                  
                    //Remember the selected service for this category
                    CategoryCache.storeDefaultService(this.category,serviceId);
                    
                    Alert alert = new Alert(LocalizedStrings.getInstance().getString(113, null),msg,null,AlertType.INFO);
                    // The plugin is activated and the busy flag cleared before PluginSelector
                    // starts with the alert and the chosen index.
                    controller.activatePlugin((SearchPlugin)services.elementAt(idx),this.openAfterSelect);
                    controller.setUserBusy(false);
                    new PluginSelector(this,alert,idx).start();
                } 
                
                
                    // Analytics are sent only for the select command, after the selection has been
                    // applied. The record holds device details, the order in which services were
                    // listed and the chosen uid.
                    Hashtable data = new Hashtable();
                    data.put("cmd","serviceselection");
                    data.put("country",DeviceInfo.getCountryCode());
                    data.put("operator", DeviceInfo.getOperatorCode());
                    data.put("phonemodel",DeviceInfo.getPlatform());
                    data.put("phoneswversion",DeviceInfo.getPlatformVersion());
                    data.put("phoneid",DeviceInfo.getImeiHash());
                    data.put("APPVERSION", SearchMIDlet.getAppVersion());
                    data.put("serviceorder",getServiceOrder());   
                    data.put("selectedservice",((SearchPlugin)services.elementAt(idx)).uid);
            
                    new AnalyticsThread().sendRequest(data,false);
                    
            
            
        }
    }
    
   /**
    * Uses the same duplicate guard as the item version, with its own pair of fields. Back returns
    * through the controller; any other screen command is forwarded as an item command on the
    * selected item, where the item guard applies as well.
    */
   public void commandAction(Command c,Displayable d){
       if(c!=null && d!=null && c.hashCode()==lastCommandHash && d.hashCode()==lastDisplayableHash){
                    return;        
       }
       lastCommandHash = c.hashCode();
       lastDisplayableHash = d.hashCode();
       
       new ServiceSelectionCommandResetThread(this).start();
        
       if(c.equals(backCommand))
        {
            controller.goBack();
        }else{
            
            commandAction(c,this.getItem(this.getSelectedIndex()));
            
        }
    }
    
    protected void showNotify(){
        
        this.scrollToFocus(false);
       
        super.showNotify();
        
    }
    
    // Comma separated list of the listed services, skipping "category"
    private String getServiceOrder(){
        // Example: uids a, category, b give "a,b". a gets a comma because it is not last, category
        // is skipped, and b, being last, gets none.
        StringBuffer b = new StringBuffer();
        int size = services.size();
        SearchPlugin plugin;
        for(int i = 0;i<size;i++){
            plugin = (SearchPlugin)services.elementAt(i);
            
            if(!plugin.uid.equals("category")){
                b.append(plugin.uid);
                //Apply seperator
                if(i!=(size-1)){
                    b.append(",");
                }    
            }
            
        }    
        
        return b.toString();
    }    
    
    static SearchController getController(ServiceSelectionScreen screen){
        return screen.controller;
    }

    static Vector getPlugins(ServiceSelectionScreen screen){
        return screen.services;
    }

    /**
     * Each setter overwrites one duplicate-guard hash and returns it, so the next command with a
     * different hash pair is no longer treated as a repeat.
     */
    static int setLastItemCommandHash(ServiceSelectionScreen screen, int hash){
        screen.lastItemCommandHash = hash;
        return hash;
    }

    static int setLastItemHash(ServiceSelectionScreen screen, int hash){
        screen.lastItemHash = hash;
        return hash;
    }

    static int setLastCommandHash(ServiceSelectionScreen screen, int hash){
        screen.lastCommandHash = hash;
        return hash;
    }

    static int setLastDisplayableHash(ServiceSelectionScreen screen, int hash){
        screen.lastDisplayableHash = hash;
        return hash;
    }

}
