package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.NokiaSearch;
import com.nokia.mid.appl.search.plugins.ResultParser;
import com.nokia.mid.appl.search.plugins.SearchPlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;

public class PluginXmlParser
{
    private static final Logger log = new Logger("MSPluginXMLParser");

    public static final String[] SECTION_TAGS = {"N", "F", "G", "E", "O"};
    public static final String[] SUB_CATEGORY_TAGS = {"G", "E"};

    public static KXmlParser createParser(InputStream iInputStream)
    {
        KXmlParser xr = new KXmlParser();
        try{
            xr.setInput(iInputStream, null);
        }catch(Exception e){
            e.printStackTrace();
        }
        return xr;
    }

    public static Hashtable fetchIcons(byte[] aStoreXmlData)
    {
        Hashtable plugins = new Hashtable();
        ByteArrayInputStream xmlData = new ByteArrayInputStream(aStoreXmlData);
        KXmlParser xmlParser = createParser(xmlData);

        try {
            // 1: end of document, 2: start tag
            int event = xmlParser.next();
            while(event != 1)
            {
                switch(event)
                {
                    case 2:
                         String name = xmlParser.getName();
                         if(name.equals("a0") || name.equals("n") || name.equals("cb"))
                         {   
                             String iconPath = xmlParser.getAttributeValue((String)null, "B");
                             if(iconPath != null && iconPath.charAt(0) != '/')
                                 plugins.put(iconPath, ImageFetcher.fetchBytes(iconPath));
                         }else
                         if(name.equals("ba") || name.equals("O"))
                         {
                             xmlParser.skipSubTree();
                         }
                         break;

                    default: break;
                }
                event = xmlParser.next();
            }
        }catch(Exception e){
            log.log("PluginStore: Image parsing error");
        }finally{
            try {
                xmlData.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return plugins;
    }

    public static String extractUid(byte[] aData)
    {
        String value = "";
        return extractTagValue(aData, "K", 2).toLowerCase();
    }

    public static String extractName(byte[] aData)
    {
        String value = "";
        return extractTagValue(aData, "u", -1);
    }

    public static String extractCategory(byte[] aData)
    {
        String value = "";
        return extractTagValue(aData, "P", 2);
    }

    public String[] extractUidVersionCategory(byte[] aData)
    {
        String tagsToSearch[] = {"K", "D", "P"};
        String values[] = new String[tagsToSearch.length];
        for(int i=0; i < tagsToSearch.length; i++)
        {
            values[i] = extractTagValue(aData, tagsToSearch[i], -1);
            if(i == 0)
                 values[i] = values[i].toLowerCase();
        }
        return values;
    }

    // search the aTag in the byte array and return its content up to the next '<'.
    // if there are two of the same aTag. Only searches the first one
    // aDelimiter is only handed on to the recursive call
    private static String extractTagValue(byte[] aData, String aTag, int aDelimiter)
    {
        String value = "";
        String xml = new String(aData);
        int tagID = xml.indexOf("<" + aTag);
        if(tagID != -1)
        {
            char bracket = xml.charAt(tagID + aTag.length()+1);
            if(bracket == '>' || bracket == ' ' || bracket == '/')
            {
                int from = xml.indexOf(">", tagID)+1;
                 value = xml.substring(from, xml.indexOf("<", from));
            }else
                value = extractTagValue(xml.substring(tagID+1).getBytes(), aTag, aDelimiter);
        }
        
        return value;
    }

    public static String extractVersion(byte[] aData)
    {
        String value = "";
        return extractTagValue(aData, "D", 2);
    }

    // stores, for every entry up to endTag, the string matching the device language,
    // otherwise the one in the default language
    public static void loadLocalizedStrings(String[] aCountries, String endTag, KXmlParser aParser, String aLocaleString)
    {
    	String locale = DeviceInfo.getLocale();
    	String countryCode = DeviceInfo.getLanguage();
    	if(countryCode == null)
    		countryCode = "no_languagecode_defined";
    	
    	if(locale.startsWith("zh") == true)
    		countryCode = locale;

        String defaultLanguage = null;

        try{
            // 1: end of document, 2: start tag, 3: end tag, 4: text
            int eventType = 2;
            aParser.require(2, null, SECTION_TAGS[4]);
            String tagname = "";

            while(eventType != 1 && (eventType != 3 || !aParser.getName().equals(endTag)))
            {
                if(eventType != 2)
                {
                    eventType = aParser.next();
                    continue;
                }
                tagname = aParser.getName();

                if(eventType == 2 && aParser.getDepth() == 2 && !tagname.equalsIgnoreCase(SECTION_TAGS[4]))
                {
                    aParser.skipSubTree();
                    eventType = aParser.next();
                    continue;
                }

                if((tagname.equals(endTag) || tagname.equals("L")) && eventType == 3)
                {
                    return;
                }
                if(tagname.equals(SECTION_TAGS[4]) && eventType == 2)
                {
                    defaultLanguage = aParser.getAttributeValue((String)null, "a2");
                }

                if(tagname.equals("l") && eventType == 2)
                {
                    String key = aParser.getAttributeValue((String)null, "z");
                    boolean parsingDone = false;
                    String defaultValue = null;
                    while(parsingDone == false)
                    {
                        eventType = aParser.next();
                        if(eventType == 4)
                            continue;

                        if(eventType == 1)
                            return;

                        tagname = aParser.getName();

                        if((tagname.equals(endTag) || tagname.equals("L")) && eventType == 3)
                            break;

                        if(tagname.equals("h") && eventType == 2)
                        {
                            String language = aParser.getAttributeValue((String)null, "m");
                            if(language.equals(locale) || language.startsWith(countryCode))
                            {
                                String value = aParser.getAttributeValue((String)null, "k");
                                LocalizedStrings.getInstance().putString(aLocaleString+key, value);
                                parsingDone = true;
                            }
                            else if(language.equals(defaultLanguage))
                                defaultValue = aParser.getAttributeValue((String)null, "k");
                        }

                        if(tagname.equals("l") && eventType == 3)
                        {
                            if(defaultValue != null && parsingDone == false)
                            {
                                LocalizedStrings.getInstance().putString(aLocaleString+key, defaultValue);
                            }
                            parsingDone = true;
                        }
                    }
                }
                eventType = aParser.next();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // parses a search plugin configuration; aType selects the sections that are read
    public static SearchPlugin parseSearchPlugin(String aPlugin, int aType)
    {
        SearchPlugin result = null;
        ByteArrayInputStream byteParam = null;

        String type = PluginXmlParser.extractUid(aPlugin.getBytes());

        String encoding = null;
        if(type.equals("category"))
            encoding = "UTF-8";
         
        result = new SearchPlugin();
        result.xmlSource = aPlugin;
        try {
            String place = SECTION_TAGS[0];
            // 1001 reads every section
            boolean allSections = aType == 1001;
            
            if(encoding != null)
                byteParam = new ByteArrayInputStream(aPlugin.getBytes(encoding));
            else
                byteParam = new ByteArrayInputStream(aPlugin.getBytes());
           
            KXmlParser xmlReader = new KXmlParser();
            xmlReader.setInput(byteParam, null);
            String[] adjoiningTags = PluginSectionParser.collectSectionKeys(xmlReader, SECTION_TAGS);
            result.initSections(adjoiningTags);

            PluginSectionParser resultParser = new PluginSectionParser();
            resultParser.setEngine(result);
            
            if(aType == 1005 || aType == 1001)
            {
                byteParam.reset();
                xmlReader.setInput(byteParam, null);
                resultParser.parseSearchConfig(result, xmlReader);
            }
            byteParam.reset();

            xmlReader = null;
            xmlReader = new KXmlParser();
            xmlReader.setInput(byteParam, null);
            if(allSections)
            {
                for(int i=0;i<SECTION_TAGS.length-1;i++)
                {
                    switch(i)
                    {
                        case 0:
                            result.serviceEntry = new ListItem();
                            resultParser.findSection(result.serviceEntry, place, "DEF_CAT", null, xmlReader);
                            break;
                        case 1:
                            result.formFields = new ListItem();
                            resultParser.findSection(result.formFields, SECTION_TAGS[i], "DEF_CAT", null, xmlReader);
                            break;
                        case 2:
                            resultParser.findSection(result.params, SECTION_TAGS[i], null, adjoiningTags, xmlReader);
                          break;
                        case 3:
                            if(adjoiningTags.length>1)
                            {
                                byteParam.reset();
                                xmlReader.setInput(byteParam, null);
                            }
                            resultParser.findSection(result.extraParams, SECTION_TAGS[i], null, adjoiningTags, xmlReader);
                        break;
                    }
                }
            }else // allSections==false
            {
                switch(aType)
                {
                    case 1003: 
                         result.params = new ListItem();
                         resultParser.findSection(result.params, SECTION_TAGS[2], null, adjoiningTags, xmlReader); 
                   break;
                   case 1004: resultParser.findSection(result.extraParams, SECTION_TAGS[3], null, adjoiningTags, xmlReader); break;
                   case 1002:  
                        result.formFields = new ListItem();
                        resultParser.findSection(result.formFields, SECTION_TAGS[1], "DEF_CAT", null, xmlReader); break;
                   case 1005:
                        result.serviceEntry = new ListItem();
                         resultParser.findSection(result.serviceEntry, SECTION_TAGS[0], "DEF_CAT", null, xmlReader);
                   break;
                }
            }
            byteParam.close();
            byteParam = null;
            xmlReader = null;
            resultParser = null;
            return result;
        }
        catch(Exception e)
        {
            log.logError(e);
        }
        finally
        {
            try{
                byteParam.close();
            }catch(Exception e){
            }
        }

        return null;
    }

    public static int parseFontSize(String aSize)
    {
        int result = Font.SIZE_SMALL;
        if(aSize == null)
            return result;

        aSize = aSize.toLowerCase();
        if(aSize.equals("large"))
            result = Font.SIZE_LARGE;
        else if(aSize.equals("small"))
            result = Font.SIZE_SMALL;
        else if(aSize.equals("medium"))
            result = Font.SIZE_MEDIUM;
        else
            result = Integer.parseInt(aSize);

        return result;
    }

    public static int parseFontStyle(String aStyles)
    {
        int result = -1;
        if(aStyles == null)
            return result;
        try{
            if(aStyles != null && aStyles.length() == 1 && Character.isDigit(aStyles.charAt(0)))
                return Integer.parseInt(aStyles);
        } catch (Exception ex) {
            
        }
        if(aStyles.indexOf("plain") != -1)
        {
            if(result == -1)
                result = 0;
            result += Font.STYLE_PLAIN;
        }

        if(aStyles.indexOf("bold") != -1)
        {
            if(result == -1)
                result = 0;
            result += Font.STYLE_BOLD;
        }

        if(aStyles.indexOf("italic") != -1)
        {
            if(result == -1)
                result = 0;
            result += Font.STYLE_ITALIC;
        }

        if(aStyles.indexOf("underlined") != -1)
        {
            if(result == -1)
                result = 0;
            result += Font.STYLE_UNDERLINED;
        }

        return result;

    }

    public static boolean hasLineAfter(String aStyles)
    {
        boolean result = false;
        if(aStyles != null)
        {
            if(aStyles.indexOf("lineafter") != -1)
                result = true;
        }
        
        return result;
    }
    public static boolean hasLineBefore(String aStyles)
    {
        boolean result = false;
        if(aStyles != null)
        {
            if(aStyles.indexOf("linebefore") != -1)
                result = true;
        }
        
        return result;
    }

    public static int parseColor(String aColor)
    {
        int result = 0xffffffbb;

        if(aColor == null)
            return result;

        if(aColor.indexOf("SYSTEM_") > -1)
        {
             if(aColor.equals("SYSTEM_COLOR_BACKGROUND"))
                    result = SearchMIDlet.getDisplay().getColor(Display.COLOR_BACKGROUND);
             else if(aColor.equals("SYSTEM_COLOR_BORDER"))
                    result = SearchMIDlet.getDisplay().getColor(Display.COLOR_BORDER);
             else if(aColor.equals("SYSTEM_COLOR_FOREGROUND"))
                    result = SearchMIDlet.getDisplay().getColor(Display.COLOR_FOREGROUND);
             else if(aColor.equals("SYSTEM_COLOR_HIGHLIGHTED_BACKGROUND"))
                    result = SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
             else if(aColor.equals("SYSTEM_COLOR_HIGHLIGHTED_BORDER"))
                    result = SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BORDER);
             else if(aColor.equals("SYSTEM_COLOR_HIGHLIGHTED_FOREGROUND"))
                    result = SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);

        }else
                result = Integer.parseInt(aColor, 16);
                        
        return result;

    }

    public static void applyAlignment(String aHori, String aVert, String aText, UiComponent aComp)
    {
        if(aHori != null)
        {
            if(aHori.equals("left")) aComp.setHorizontalAlign(0);
            else if(aHori.equals("right")) aComp.setHorizontalAlign(1);
            else if(aHori.equals("center")) aComp.setHorizontalAlign(2);
        }
        if(aVert != null)
        {
            if(aVert.equals("top")) aComp.setVerticalAlign(0);
            else if(aVert.equals("bottom")) aComp.setVerticalAlign(1);
            else if(aVert.equals("center")) aComp.setVerticalAlign(2);
        }
        if(aText != null)
        {
            if(aText.equals("yes")) aComp.setScrollMode(2);
            else if(aText.equals("once")) aComp.setScrollMode(1);
        }
    }

    public static void addBracedElement(String aElem, Vector aVector)
    {
        if(aElem != null)
        {
            if(aVector == null)
                aVector = new Vector();
            aVector.addElement(new StringBuffer().append('{').append(aElem).append('}').toString());
        }
            
    }

    public static void storeLocalLabel(String aID, SearchPlugin aPlugin)
    {
        String string = LocalLabels.lookupLabel(aID);
        if(string != null)
            LocalizedStrings.getInstance().putString(aPlugin.uid + aID, string);
    }
    public static Hashtable readAttributeTable(KXmlParser aXmlReader)
    {
        Hashtable result = new Hashtable();
        int count = aXmlReader.getAttributeCount();

        if(count > 0)
        {
            for(int i = count-1;i>=0;i--)
            {
                String key = aXmlReader.getAttributeName(i);
                String value = aXmlReader.getAttributeValue(i);
                result.put(key, value);
            }
        }

        return result;
    }

    public static void loadImage(ListItem anItem, KXmlParser aXmlReader, String aLocUrl, ResultParser aProvider)
    {
        String imageUrl = aXmlReader.getAttributeValue((String)null,"B");
        Image image=null;
        
        if(aProvider != null)
            imageUrl = aProvider.buildRequestUrl(imageUrl);
        else
        {
            NokiaSearch search = new NokiaSearch();
            imageUrl = search.buildRequestUrl(imageUrl);
        }
            
        image = CategoryCache.getInstance().loadImage(aLocUrl,imageUrl );
        if(anItem != null && image != null)
             anItem.setIcon(image);
    }

    public static Vector parseCountryRules(String aWords)
    {
        Vector result = new Vector();
        int i = aWords.indexOf("ba");
        if(i != -1)
        {
            i = aWords.indexOf("<w", i);
            CountryRule item = null;
            String tag = null;
            String temp = null;
            while(i != -1)
            {
                 String transcribe = null;
                 String suggest = null;
                 
                 tag = aWords.substring(i, aWords.indexOf(">", i));
                 

                 int j = tag.indexOf("T");
                 if(j != -1 )
                 {
                     j = tag.indexOf('"', j)+1;
                     transcribe = tag.substring(j, j+3);
                 }
                
                 j = tag.indexOf("S");
                 if(j != -1)
                 {
                     j = tag.indexOf('"', j)+1;
                     suggest = tag.substring(j, tag.indexOf('"',j));
                     //suggest have to be either "yes" - suggest, or not "yes" - not suggest
                 }

                 if(transcribe != null && suggest != null)
                 {
                     result.addElement(item = new CountryRule(transcribe, suggest.equals("yes") ? true : false));
                     j = tag.indexOf("cp");
                     if(j != -1)
                     {
                         j = tag.indexOf('"', j)+1;
                         temp = tag.substring(j, tag.indexOf('"', j));
                         if(temp != null && temp.length() > 0)
                         {
                             String cp[] = TextUtils.split(temp, ' ');
                             for(int n = 0;n<cp.length;n++)
                             {
                                 item.setOperator(cp[n]);
                             }

                         }
                     }
                         
                 }

                 i = aWords.indexOf("<w", i+1);
            }
        }

        return result;
    }
}
