/*
 * Resolves placeholder keys of the form SYSTEM_LOCAL_ to localized text. A fixed table pairs each
 * key with a numeric string id. lookupLabel finds a key by exact match and fetches its text
 * through LocalizedStrings.getString, which caches it. replaceLabels checks a larger string for
 * every table key and substitutes each one it finds by calling lookupLabel for it.
 */
package unnamed;

public class LocalLabels {
    
     /**
      * Key to string id table. SYSTEM_LOCAL_CONTENT and SYSTEM_LOCAL_MY CONTENT both carry id 48,
      * so both resolve to the same text.
      */
     private static KeyIndex[] localKeys = {
     new KeyIndex("SYSTEM_LOCAL_BACK", 156),
     new KeyIndex("SYSTEM_LOCAL_RESULT", 148),
     new KeyIndex("SYSTEM_LOCAL_SEARCH", 147),
     new KeyIndex("SYSTEM_LOCAL_ADD_TO_CONTACTS", 111),
     new KeyIndex("SYSTEM_LOCAL_OPEN_WEB_PAGE", 118),
     new KeyIndex("SYSTEM_LOCAL_CALL", 112),
     new KeyIndex("SYSTEM_LOCAL_NEXT_RESULT", 116),
     new KeyIndex("SYSTEM_LOCAL_PREVIOUS_RESULT", 119),
     new KeyIndex("SYSTEM_LOCAL_NEXT_PAGE", 115),
     new KeyIndex("SYSTEM_LOCAL_PREVIOUS_PAGE", 120),
     new KeyIndex("SYSTEM_LOCAL_ANSWERS", 34),
     new KeyIndex("SYSTEM_LOCAL_BLOG", 36),
     new KeyIndex("SYSTEM_LOCAL_BUSINESS_SEARCH", 38),
     new KeyIndex("SYSTEM_LOCAL_BUY_AND_SELL", 40),
     new KeyIndex("SYSTEM_LOCAL_OPERATOR", 88),
     new KeyIndex("SYSTEM_LOCAL_CARS", 42),
     new KeyIndex("SYSTEM_LOCAL_CATALOGUE", 44),
     new KeyIndex("SYSTEM_LOCAL_CLASSIFIEDS", 46),
     new KeyIndex("SYSTEM_LOCAL_CONTENT", 48),
     new KeyIndex("SYSTEM_LOCAL_DATING", 50),
     new KeyIndex("SYSTEM_LOCAL_DIRECTORY", 52),
     new KeyIndex("SYSTEM_LOCAL_EDUCATION", 54),
     new KeyIndex("SYSTEM_LOCAL_ENTERTAINMENT", 56),
     new KeyIndex("SYSTEM_LOCAL_EVENTS", 58),
     new KeyIndex("SYSTEM_LOCAL_FASHION", 60),
     new KeyIndex("SYSTEM_LOCAL_FOOD", 64),
     new KeyIndex("SYSTEM_LOCAL_GAMBLING", 66),
     new KeyIndex("SYSTEM_LOCAL_GAMES", 68),
     new KeyIndex("SYSTEM_LOCAL_IMAGES", 70),
     new KeyIndex("SYSTEM_LOCAL_MY CONTENT", 48),
     new KeyIndex("SYSTEM_LOCAL_INFORMATION", 72),
     new KeyIndex("SYSTEM_LOCAL_JOBS", 74),
     new KeyIndex("SYSTEM_LOCAL_LOCAL", 76),
     new KeyIndex("SYSTEM_LOCAL_MAPS", 78),
     new KeyIndex("SYSTEM_LOCAL_MOVIES", 80),
     new KeyIndex("SYSTEM_LOCAL_MUSIC", 82),
     new KeyIndex("SYSTEM_LOCAL_NEWS", 86),
     new KeyIndex("SYSTEM_LOCAL_PERSON", 90),
     new KeyIndex("SYSTEM_LOCAL_RADIO", 92),
     new KeyIndex("SYSTEM_LOCAL_RENTALS", 94),
     new KeyIndex("SYSTEM_LOCAL_RINGTONES", 96),
     new KeyIndex("SYSTEM_LOCAL_SHOPPING", 98),
     new KeyIndex("SYSTEM_LOCAL_SPORTS", 100),
     new KeyIndex("SYSTEM_LOCAL_TRAVEL", 102),
     new KeyIndex("SYSTEM_LOCAL_TV", 104),
     new KeyIndex("SYSTEM_LOCAL_VIDEO", 106),
     new KeyIndex("SYSTEM_LOCAL_WEB", 108),
     new KeyIndex("SYSTEM_LOCAL_FINANCE", 62),
     new KeyIndex("SYSTEM_LOCAL_YAHOO_ABOUT_TEXT", 152),
     new KeyIndex("SYSTEM_LOCAL_YAHOO_ABOUT_TITLE", 153),
     new KeyIndex("SYSTEM_LOCAL_YAHOO_IMAGE_SEARCHTERMS_LABEL", 154),
     new KeyIndex("SYSTEM_LOCAL_YAHOO_WEB_SEARCHTERMS_LABEL", 155),
     new KeyIndex("SYSTEM_LOCAL_GENERAL_MESSAGE", 136)
    };
    
    
    public LocalLabels() {
    }

    public static String lookupLabel(String key)
    {
        // A null key, or a key absent from the table, yields null rather than a string; only
        // exact, case-sensitive matches count.
        if (key == null)
            return null;
        
        // The table is scanned from the last entry to the first; since no key repeats, this order
        // never changes which id is found.
        for (int i = localKeys.length -1; i >= 0; --i)
        {   
            if (localKeys[i].key.equals(key))
            {
                return LocalizedStrings.getInstance().getString(
                    localKeys[i].stringId ,null);
            }
        }
        return null;            
    }
    
    
    public static String replaceLabels(String s)
    {
        // Null input gives null back.
        if (s == null)
            return null;
        
        // Each key is tried in turn, last entry first, against the string as already rewritten by
        // earlier keys; a string containing no key is returned as passed in.
        for (int i = localKeys.length -1; i >= 0; --i)
        {   
            if (s.indexOf(localKeys[i].key) != -1)
            {
        	s = TextUtils.replaceText(s, localKeys[i].key, lookupLabel(localKeys[i].key), true);
                
            }
        }
        return s;
    }
    
        
     
}
