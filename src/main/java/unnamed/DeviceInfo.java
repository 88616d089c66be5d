package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Utility class for detecting some features of the mobile device
 */
public class DeviceInfo {
    
    /**
     * Values are cached only when the property exists. An "Unknown" result is not cached, so the
     * property is read again on the next call.
     */
    private static String cachedPlatform;
    private static String cachedPlatformVersion;
    private static String cachedImeiHash;
    private static String cachedMcc;
    private static String cachedMnc;
    
   
    /**
     * @return Platform product id
     */
    public static String getPlatform(){
        if(cachedPlatform!=null){
            return cachedPlatform;
        }
        
        String str  = System.getProperty("microedition.platform");
        if(str==null){
            return "Unknown";
        }
        
        //Nokia platform strings have the form model/version
        //Only provide device model description
        if(str.toLowerCase().startsWith("nokia")){
            // Example: "Nokia1234/5.6" becomes "Nokia1234". Strings from other vendors are kept
            // whole.
            int i = str.indexOf("/");
            if(i!=-1){
                str = str.substring(0,i); 
            }
        }
        
        cachedPlatform = str;
        
        return str;
       
    }
    
  
    /**
     * Retrieves the software version part of the platform string
     */
    public static String getPlatformVersion(){
        
        if(cachedPlatformVersion!=null){
            return cachedPlatformVersion;
        }
        
        String str  = System.getProperty("microedition.platform");
        if(str==null){
            return "Unknown";
        }
        
        //Nokia platform strings have the form model/version
        //Only provide the version part
        if(str.toLowerCase().startsWith("nokia")){
            int i = str.indexOf("/");
            if(i!=-1){
                try{
                    // Example: "Nokia1234/5.6" gives "5.6". A trailing "/" gives an empty string.
                    str = str.substring(i+1);
                }catch(Exception e){
                    e.printStackTrace();
                    str = "Unknown"; 
                }
            }
        }
        
        cachedPlatformVersion = str;
        
        return str;
       
    }
    
    /**
     * Returns current locale in use
     */
    public static String getLocale(){
        return  System.getProperty("microedition.locale");
    }
    
    /**
     * Returns language code of current locale,
     * e.g. "pt" for "pt-BR"
     * 
     */
    public static String getLanguage(){
        String l = getLocale();
        // A missing locale gives null. "pt_BR" gives "pt", and a locale with no separator, such as
        // "en", is returned as it is.
        if(l==null)return null;
        
        String lang = null;
        int index = l.indexOf("-");
        
        if(index==-1){
            index = l.indexOf("_");
        }
        
        if(index!=-1){
            lang = l.substring(0,index);
        }else{
            lang = l;
        }
        
        
        return lang;
    }
    
    
    
    
    /**
     * Reads current mobile country code (MCC) if this information has been provided
     * by the handset
     * 
     */
    public static String getMcc(){
        
        // A cached "-1" counts as missing, so the property is read again.
        if(cachedMcc != null && !cachedMcc.equals("-1")){
            return cachedMcc;
        }
        
        // The MCC is the first three characters of the same property that getMnc reads.
        String str = System.getProperty("com.nokia.mid.mnc");
        
        if(str==null||str.equals("")){
            return "-1";
        }
        
        cachedMcc = extractMcc(str);
        return cachedMcc;
       
    }
    
    /**
     * Reads current mobile network code (MNC) if this information has been provided
     * by the handset
     */
    public static String getMnc(){
        
        if(cachedMnc!=null&&!cachedMnc.equals("-1")){
            return cachedMnc;
        }
        
        String str = System.getProperty("com.nokia.mid.mnc");
        
        if(str==null||str.equals("")){
            return "-1";
        }
        
        cachedMnc = extractMnc(str);
        return cachedMnc;
        
    }
    
    /**
     * Returns the country code (MCC) of the currently active GSM operator
     */
    public static String getCountryCode(){
        String str = System.getProperty("com.nokia.mid.networkID");
        try{
            // A fake MCC from SearchMIDlet replaces the network ID. Errors are printed and
            // ignored.
            if(SearchMIDlet.getFakeMcc()!=null){
                str = SearchMIDlet.getFakeMcc();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        if(str==null||str.equals("")){
            return "-1";
        }
        
        String ret = extractMcc(str);
        // Codes that CountryCodes does not know are reported as "-1".
        if(CountryCodes.getInstance().getNameByCode(ret)==null){
            ret = "-1";
        }
        
        return ret;
    } 

    /**
     * Returns the operator code (MNC) of the currently active GSM operator
     */
    public static String getOperatorCode(){
        String str = System.getProperty("com.nokia.mid.networkID");
        if(str==null||str.equals("")){
            return "-1";
        }
        
        // No fake override and no country check apply here, unlike getCountryCode.
        return extractMnc(str);
    } 
    
    /**
     * Example: "24405" gives "244". Input shorter than three characters, or null, gives "-1".
     */
    private static String extractMcc(String mncOrId){
        if(mncOrId==null||(mncOrId.length()<3)){
            return "-1";
        }
        
        return mncOrId.substring(0,3);
    } 
    
    /**
     * Example: "24405" gives "05". Exactly three characters give an empty string, and shorter
     * input gives "-1".
     */
    private static String extractMnc(String mncOrId){
        if(mncOrId==null||(mncOrId.length()<3)){
            return "-1";
        }
        
        return mncOrId.substring(3);
    } 
    
    /**
     * Returns address of the current SMS center. If not avavilable,returns "Unknown"
     */
    public static String getSmscAddress(){
        String str = System.getProperty("wireless.messaging.sms.smsc");
        if(str==null){
            return "Unknown";
        }
        return str;
    }
    
    /**
     * Returns name of current GSM operator if provided ("Unknown" if not).
     * 
     */
    public static String getOperatorName(){
        String str = System.getProperty("com.nokia.mid.spn");
        if(str==null){
            return "Unknown";
        }
        return str;
    }
    
    /**
     * Returns the hashed IMEI (unique device ID)
     */
    public static String getImeiHash(){
        if(cachedImeiHash!=null){
            return cachedImeiHash;
        }
                
        String str = System.getProperty("com.nokia.mid.imei");
        if(str==null){
            return "Unknown";
        }
        
        
        // The digest string is turned into hex. A missing IMEI is not cached, so the property is
        // read again next time.
        cachedImeiHash = Md5.digestToString(str.getBytes()); 
        cachedImeiHash = new String(Md5.toHex(cachedImeiHash.getBytes()));
        
        return cachedImeiHash;
        
    }
    
    /**
     * Returns the full screen size in pixels calculated as (width,height)
     */
    public static int[] getFullScreenSize(){
        Canvas c = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        // Full-screen mode is switched on before the size is read. That is the only difference
        // from getScreenSize.
        c.setFullScreenMode(true);
        return new int[]{c.getWidth(),c.getHeight()};
        
    }
    
    
    /**
     * Screen size of a normal canvas in pixels, calculated as (width,height)
     */
    public static int[] getScreenSize(){
         Canvas c = new Canvas() {
             protected void paint(Graphics g) {
             }
         };
         
         return new int[]{c.getWidth(),c.getHeight()};
    }
    
    
    /**
    * Returns the series name in which this application currently running
    */
    public static String getSeriesName(){
         // The same constant is returned on every device.
         return "S40";
    }
    
    
    
    /**
     * Returns true if the text runs left to right (string 164 is unset or "0")
     */
    public static boolean isLeftToRight(){
        String direction = LocalizedStrings.getInstance().getString(164, null);
        
        if(direction==null){//If none set, left to right by default
            return true;
        }
        
        return direction.equals("0");
        
    }
    
}
