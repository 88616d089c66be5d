/*
 * Static helpers that read plugin configuration XML, partly with the kXML pull parser and partly
 * by plain string search over the raw text. parseSearchPlugin drives a full parse into a
 * SearchPlugin, rewinding one byte stream between passes and handing each section to a
 * PluginSectionParser. loadLocalizedStrings and storeLocalLabel write into the shared
 * LocalizedStrings singleton under keys built from a prefix and an entry id. The remaining helpers
 * turn attribute strings into MIDP font, colour, alignment and image values, or pull uid, version,
 * category, icons and country rules out of the raw plugin bytes.
 */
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
import org.xmlpull.v1.XmlPullParser;

public class PluginXmlParser
{
    private static final Logger log = new Logger("MSPluginXMLParser");

    /**
     * Indexes 0 to 3 name the sections parseSearchPlugin reads into serviceEntry, formFields,
     * params and extraParams; index 4 is the localized-string section that loadLocalizedStrings
     * requires the parser to be positioned on.
     */
    public static final String[] SECTION_TAGS = {"N", "F", "G", "E", "O"};
    public static final String[] SUB_CATEGORY_TAGS = {"G", "E"};

    /**
     * Passing a null encoding lets kXML detect the encoding from the stream; if setInput throws,
     * the trace is printed and the parser is still returned, so callers get no error signal here.
     */
    public static KXmlParser createParser(InputStream aStream)
    {
        KXmlParser parser = new KXmlParser();
        try{
            parser.setInput(aStream, null);
        }catch(Exception e){
            e.printStackTrace();
        }
        return parser;
    }

    /**
     * Maps each icon path found in attribute B of a0, n or cb tags to the bytes ImageFetcher
     * returns for it; a repeated path is fetched again and overwrites the earlier entry.
     */
    public static Hashtable fetchIcons(byte[] aPluginXml)
    {
        Hashtable icons = new Hashtable();
        ByteArrayInputStream xmlData = new ByteArrayInputStream(aPluginXml);
        KXmlParser xmlParser = createParser(xmlData);

        try {
            int event = xmlParser.next();
            while(event != XmlPullParser.END_DOCUMENT)
            {
                switch(event)
                {
                    case XmlPullParser.START_TAG:
                         String name = xmlParser.getName();
                         if(name.equals("a0") || name.equals("n") || name.equals("cb"))
                         {   
                             String iconPath = xmlParser.getAttributeValue(null, "B");
                             // Only paths not starting with '/' are fetched; an empty value makes
                             // charAt throw, which, like any other exception, ends the scan and
                             // returns the icons gathered so far.
                             if(iconPath != null && iconPath.charAt(0) != '/')
                                 icons.put(iconPath, ImageFetcher.fetchBytes(iconPath));
                         }else
                         if(name.equals("ba") || name.equals("O"))
                         {
                             // The ba and O subtrees are skipped whole, so icon attributes inside
                             // them are never collected.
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
        return icons;
    }

    /**
     * Lowercased so uid comparisons, such as the "category" check in parseSearchPlugin, ignore
     * case; a missing K tag yields "".
     */
    public static String extractUid(byte[] aData)
    {
        return extractTagValue(aData, "K", 2).toLowerCase();
    }

    public static String extractName(byte[] aData)
    {
        return extractTagValue(aData, "u", -1);
    }

    public static String extractCategory(byte[] aData)
    {
        return extractTagValue(aData, "P", 2);
    }

    /**
     * Returns {uid, version, category} from tags K, D and P in that order, each "" when its tag is
     * absent; only the uid is lowercased.
     */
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
        // Finds the first "<" + aTag, which also matches longer tag names sharing the prefix; the
        // next check tells them apart.
        int tagPos = xml.indexOf("<" + aTag);
        if(tagPos != -1)
        {
            // The character right after the tag name must end the name. For "<K>abc</K>" and tag
            // K, tagPos is 0, nextChar at index 2 is '>', from becomes 3 and the value is "abc",
            // the text up to the next '<'.
            char nextChar = xml.charAt(tagPos + aTag.length()+1);
            if(nextChar == '>' || nextChar == ' ' || nextChar == '/')
            {
                int from = xml.indexOf(">", tagPos)+1;
                 value = xml.substring(from, xml.indexOf("<", from));
            }else
                value = extractTagValue(xml.substring(tagPos+1).getBytes(), aTag, aDelimiter);
        }
        
        return value;
    }

    public static String extractVersion(byte[] aData)
    {
        return extractTagValue(aData, "D", 2);
    }

    // stores, for every entry up to endTag, the string matching the device language,
    // otherwise the one in the default language
    public static void loadLocalizedStrings(String[] aCountries, String endTag, KXmlParser aParser, String aKeyPrefix)
    {
    	// The language code is matched as a prefix and the full locale exactly, against attribute
    	// m of each h entry.
    	String locale = DeviceInfo.getLocale();
    	String languageCode = DeviceInfo.getLanguage();
    	// Replaced by a placeholder because startsWith(null) would throw.
    	if(languageCode == null)
    		languageCode = "no_languagecode_defined";
    	
    	// For locales starting with "zh" the whole locale becomes the prefix, so entries for
    	// another Chinese variant do not match on the bare language code.
    	if(locale.startsWith("zh"))
    		languageCode = locale;

        String defaultLanguage = null;

        try{
            int eventType = XmlPullParser.START_TAG;
            // The parser must already sit on an O start tag; otherwise require throws, the catch
            // below prints it and nothing is stored.
            aParser.require(XmlPullParser.START_TAG, null, SECTION_TAGS[4]);
            String tagname = "";

            // Runs until the end tag named endTag or the end of the document, advancing through
            // non-start events one at a time.
            while(eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || !aParser.getName().equals(endTag)))
            {
                if(eventType != XmlPullParser.START_TAG)
                {
                    eventType = aParser.next();
                    continue;
                }
                tagname = aParser.getName();

                // Start tags at depth 2 other than O belong to other sections and are skipped
                // entirely.
                if(eventType == XmlPullParser.START_TAG && aParser.getDepth() == 2 && !tagname.equalsIgnoreCase(SECTION_TAGS[4]))
                {
                    aParser.skipSubTree();
                    eventType = aParser.next();
                    continue;
                }

                if((tagname.equals(endTag) || tagname.equals("L")) && eventType == XmlPullParser.END_TAG)
                {
                    return;
                }
                if(tagname.equals(SECTION_TAGS[4]) && eventType == XmlPullParser.START_TAG)
                {
                    // The O tag's a2 attribute names the fallback language used when no h entry
                    // matches the device.
                    defaultLanguage = aParser.getAttributeValue(null, "a2");
                }

                if(tagname.equals("l") && eventType == XmlPullParser.START_TAG)
                {
                    // Attribute z is the entry id; it is stored under aKeyPrefix + id.
                    String key = aParser.getAttributeValue(null, "z");
                    boolean parsingDone = false;
                    String defaultValue = null;
                    while(!parsingDone)
                    {
                        eventType = aParser.next();
                        if(eventType == XmlPullParser.TEXT)
                            continue;

                        if(eventType == XmlPullParser.END_DOCUMENT)
                            return;

                        tagname = aParser.getName();

                        if((tagname.equals(endTag) || tagname.equals("L")) && eventType == XmlPullParser.END_TAG)
                            break;

                        if(tagname.equals("h") && eventType == XmlPullParser.START_TAG)
                        {
                            String language = aParser.getAttributeValue(null, "m");
                            // A device match stores value k at once and ends this entry's scan, so
                            // later h tags of the same l are not examined. Example: locale "en-US"
                            // with language code "en" matches an h whose m is "en".
                            if(language.equals(locale) || language.startsWith(languageCode))
                            {
                                String value = aParser.getAttributeValue(null, "k");
                                LocalizedStrings.getInstance().putString(aKeyPrefix+key, value);
                                parsingDone = true;
                            }
                            else if(language.equals(defaultLanguage))
                                defaultValue = aParser.getAttributeValue(null, "k");
                        }

                        // At the end of an l with no device match, the default-language value is
                        // stored if one was seen; otherwise the key stays unset.
                        if(tagname.equals("l") && eventType == XmlPullParser.END_TAG)
                        {
                            if(defaultValue != null && !parsingDone)
                            {
                                LocalizedStrings.getInstance().putString(aKeyPrefix+key, defaultValue);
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
    public static SearchPlugin parseSearchPlugin(String aPluginXml, int aType)
    {
        SearchPlugin result = null;
        ByteArrayInputStream input = null;

        // The uid is read by string search before parsing, because it decides how the text is
        // turned into bytes.
        String pluginId = PluginXmlParser.extractUid(aPluginXml.getBytes());

        String encoding = null;
        if(pluginId.equals("category"))
            encoding = "UTF-8";
         
        result = new SearchPlugin();
        result.xmlSource = aPluginXml;
        try {
            // 1001 reads every section
            boolean allSections = aType == 1001;
            
            // Only the plugin with uid "category" is encoded as UTF-8; all others use the platform
            // default encoding.
            if(encoding != null)
                input = new ByteArrayInputStream(aPluginXml.getBytes(encoding));
            else
                input = new ByteArrayInputStream(aPluginXml.getBytes());
           
            KXmlParser xmlReader = new KXmlParser();
            xmlReader.setInput(input, null);
            // First pass: collects the section keys from the whole document, which initSections
            // uses to prepare the plugin.
            String[] sections = PluginSectionParser.collectSectionKeys(xmlReader, SECTION_TAGS);
            result.initSections(sections);

            PluginSectionParser sectionParser = new PluginSectionParser();
            sectionParser.setEngine(result);
            
            if(aType == 1005 || aType == 1001)
            {
                // reset rewinds the ByteArrayInputStream to its start, since the first pass has
                // consumed it; the search config is read only for types 1005 and 1001.
                input.reset();
                xmlReader.setInput(input, null);
                sectionParser.parseSearchConfig(result, xmlReader);
            }
            input.reset();

            // A fresh parser over the rewound stream serves the section reads below.
            xmlReader = new KXmlParser();
            xmlReader.setInput(input, null);
            if(allSections)
            {
                // Stops before index 4, so the O section is not read in this loop.
                for(int i=0;i<SECTION_TAGS.length-1;i++)
                {
                    switch(i)
                    {
                        case 0:
                            result.serviceEntry = new ListItem();
                            sectionParser.findSection(result.serviceEntry, SECTION_TAGS[0], "DEF_CAT", null, xmlReader);
                            break;
                        case 1:
                            result.formFields = new ListItem();
                            sectionParser.findSection(result.formFields, SECTION_TAGS[i], "DEF_CAT", null, xmlReader);
                            break;
                        case 2:
                            sectionParser.findSection(result.params, SECTION_TAGS[i], null, sections, xmlReader);
                          break;
                        case 3:
                            // With more than one section key the stream is rewound, so the E
                            // search starts again from the top of the document.
                            if(sections.length>1)
                            {
                                input.reset();
                                xmlReader.setInput(input, null);
                            }
                            sectionParser.findSection(result.extraParams, SECTION_TAGS[i], null, sections, xmlReader);
                        break;
                    }
                }
            }else // allSections==false
            {
                // Each single type reads one section: 1002 the F form fields, 1003 the G params,
                // 1004 the E extra params, 1005 the N service entry; any other value reads none
                // and returns the plugin with only its sections initialised.
                switch(aType)
                {
                    case 1003: 
                         result.params = new ListItem();
                         sectionParser.findSection(result.params, SECTION_TAGS[2], null, sections, xmlReader); 
                   break;
                   case 1004: sectionParser.findSection(result.extraParams, SECTION_TAGS[3], null, sections, xmlReader); break;
                   case 1002:  
                        result.formFields = new ListItem();
                        sectionParser.findSection(result.formFields, SECTION_TAGS[1], "DEF_CAT", null, xmlReader); break;
                   case 1005:
                        result.serviceEntry = new ListItem();
                         sectionParser.findSection(result.serviceEntry, SECTION_TAGS[0], "DEF_CAT", null, xmlReader);
                   break;
                }
            }
            input.close();
            input = null;
            xmlReader = null;
            sectionParser = null;
            return result;
        }
        catch(Exception e)
        {
            // Any failure during parsing gives null instead of a partly filled plugin.
            log.logError(e);
        }
        finally
        {
            try{
                // On the success path input is already null here, and the resulting exception is
                // swallowed by the empty catch.
                input.close();
            }catch(Exception e){
            }
        }

        return null;
    }

    /**
     * A null size gives SIZE_SMALL; "large", "small" and "medium" match in any case; anything else
     * must be a decimal number, e.g. "8" gives 8, and a non-number throws NumberFormatException to
     * the caller.
     */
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

    /**
     * Returns -1 when no style is given or recognised. A single digit is returned as its value;
     * otherwise the keyword constants found anywhere in the string are added, e.g. "bold italic"
     * gives STYLE_BOLD + STYLE_ITALIC = 1 + 4 = 5, and "plain" alone gives 0.
     */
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

    /**
     * True when "lineafter" occurs anywhere in the style string; null gives false.
     */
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
    /**
     * True when "linebefore" occurs anywhere in the style string; null gives false.
     */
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

    /**
     * A null colour gives the fixed default below.
     */
    public static int parseColor(String aColor)
    {
        int result = 0xffffffbb;

        if(aColor == null)
            return result;

        // Any value containing "SYSTEM_" is looked up as a Display colour; an unknown SYSTEM_ name
        // keeps the default.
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

    /**
     * Null or unrecognised values leave that property of the component unchanged.
     */
    public static void applyAlignment(String aHori, String aVert, String aScroll, UiComponent aComp)
    {
        if(aHori != null)
        {
            if(aHori.equals("left")) aComp.setHorizontalAlign(RichTextItem.ALIGN_LEFT);
            else if(aHori.equals("right")) aComp.setHorizontalAlign(RichTextItem.ALIGN_RIGHT);
            else if(aHori.equals("center")) aComp.setHorizontalAlign(RichTextItem.ALIGN_CENTER);
        }
        if(aVert != null)
        {
            // Vertical codes are top 0, bottom 1, center 2.
            if(aVert.equals("top")) aComp.setVerticalAlign(0);
            else if(aVert.equals("bottom")) aComp.setVerticalAlign(1);
            else if(aVert.equals("center")) aComp.setVerticalAlign(2);
        }
        if(aScroll != null)
        {
            // Scroll "yes" gives mode 2 and "once" mode 1; any other value keeps the current mode.
            if(aScroll.equals("yes")) aComp.setScrollMode(2);
            else if(aScroll.equals("once")) aComp.setScrollMode(1);
        }
    }

    /**
     * Appends the element wrapped in braces, e.g. "q" becomes "{q}"; a null element is ignored.
     */
    public static void addBracedElement(String aElem, Vector aVector)
    {
        if(aElem != null)
        {
            if(aVector == null)
                aVector = new Vector();
            aVector.addElement(new StringBuffer().append('{').append(aElem).append('}').toString());
        }
            
    }

    /**
     * Stores the label under the plugin uid followed by the id; nothing is stored when LocalLabels
     * has no label for the id.
     */
    public static void storeLocalLabel(String aID, SearchPlugin aPlugin)
    {
        String label = LocalLabels.lookupLabel(aID);
        if(label != null)
            LocalizedStrings.getInstance().putString(aPlugin.uid + aID, label);
    }
    /**
     * getAttributeCount is -1 when the parser is not on a start tag, so the count > 0 check leaves
     * the table empty in that case.
     */
    public static Hashtable readAttributeTable(KXmlParser aXmlReader)
    {
        Hashtable result = new Hashtable();
        int count = aXmlReader.getAttributeCount();

        if(count > 0)
        {
            // Walking from last to first means that for a repeated name, the first attribute's
            // value is the last put and stays.
            for(int i = count-1;i>=0;i--)
            {
                String key = aXmlReader.getAttributeName(i);
                String value = aXmlReader.getAttributeValue(i);
                result.put(key, value);
            }
        }

        return result;
    }

    /**
     * Attribute B is turned into a request URL by the given provider, or by a new NokiaSearch when
     * none is given, then loaded through CategoryCache under the plugin id.
     */
    public static void loadImage(ListItem anItem, KXmlParser aXmlReader, String aPluginId, ResultParser aProvider)
    {
        String imageUrl = aXmlReader.getAttributeValue(null,"B");
        
        if(aProvider != null)
            imageUrl = aProvider.buildRequestUrl(imageUrl);
        else
        {
            imageUrl = new NokiaSearch().buildRequestUrl(imageUrl);
        }
            
        Image image = CategoryCache.getInstance().loadImage(aPluginId,imageUrl );
        // The icon is set only when both the item and the loaded image are present.
        if(anItem != null && image != null)
             anItem.setIcon(image);
    }

    /**
     * Scans the raw text from the first "ba" for each "<w" tag, reading attributes by string
     * search rather than by parsing.
     */
    public static Vector parseCountryRules(String aPluginXml)
    {
        Vector result = new Vector();
        int i = aPluginXml.indexOf("ba");
        if(i != -1)
        {
            i = aPluginXml.indexOf("<w", i);
            CountryRule item = null;
            String tag = null;
            String operators = null;
            while(i != -1)
            {
                 String countryCode = null;
                 String show = null;
                 
                 // The tag text runs up to its first '>'; attributes are found by the first
                 // occurrence of their name anywhere in that text.
                 tag = aPluginXml.substring(i, aPluginXml.indexOf(">", i));
                 

                 int j = tag.indexOf("T");
                 if(j != -1 )
                 {
                     j = tag.indexOf('"', j)+1;
                     // The country code is always the three characters after the opening quote of
                     // T.
                     countryCode = tag.substring(j, j+3);
                 }
                
                 j = tag.indexOf("S");
                 if(j != -1)
                 {
                     j = tag.indexOf('"', j)+1;
                     show = tag.substring(j, tag.indexOf('"',j));
                     //show has to be either "yes" - show, or not "yes" - do not show
                 }

                 // A rule is added only when both T and S are present. Example: <w T="abc" S="yes"
                 // cp="01 05"> gives CountryRule("abc", true) with operators "01" and "05"; any S
                 // value other than "yes" gives false.
                 if(countryCode != null && show != null)
                 {
                     result.addElement(item = new CountryRule(countryCode, show.equals("yes")));
                     j = tag.indexOf("cp");
                     if(j != -1)
                     {
                         j = tag.indexOf('"', j)+1;
                         operators = tag.substring(j, tag.indexOf('"', j));
                         if(operators != null && operators.length() > 0)
                         {
                             String operatorCodes[] = TextUtils.split(operators, ' ');
                             for(int n = 0;n<operatorCodes.length;n++)
                             {
                                 item.setOperator(operatorCodes[n]);
                             }

                         }
                     }
                         
                 }

                 // The next search starts one character later, so each w tag is visited once.
                 i = aPluginXml.indexOf("<w", i+1);
            }
        }

        return result;
    }
}
