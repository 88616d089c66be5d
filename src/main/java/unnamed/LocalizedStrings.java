/*
 * Gives one shared instance that fetches localized text from StringResources and keeps it in a
 * Hashtable created on first use. getString stores numeric ids under Integer keys, while putString
 * stores arbitrary String keys that getStringByKey and applyPrefixedStrings read back. The two
 * kinds of key never collide, because an Integer never equals a String.
 */
package unnamed;

import com.nokia.mid.appl.search.StringResources;

import java.util.Hashtable;

/**
 * Singleton access to localized strings. The cache Hashtable is only
 * created when it is first needed.
 */
public class LocalizedStrings {
    
    private static LocalizedStrings instance = null;
    
    private Hashtable cache;

    public static LocalizedStrings getInstance()
    {
        if (instance == null)
        {
            instance = new LocalizedStrings();
        }       
        return instance;
        
    }
    private LocalizedStrings()
    {
    }
    
    public String getString(int id, String[] params)
    {
        if (cache == null)
        {
            cache = new Hashtable(100);
        }
        // Only lookups without params are cached; once an id is cached, later calls return that
        // text whatever params are given.
        if (!cache.containsKey(new Integer(id)))
        {
            if (params == null)
            {
                String value = StringResources.getString(id);
                cache.put(new Integer(id), value);
                return value;
            }
            else
                return StringResources.getString(id, params);
        }
        return (String) cache.get(new Integer(id));
    }
    
    public String getStringByKey(String key, String[] params)
    {
        if (cache == null)
        {
            cache = new Hashtable(100);
        }
        // A key never stored through putString gives an empty string, not null.
        if (!cache.containsKey(key))
        {
            return "";
        }
        return (String) cache.get(key);
    }
    
    
    
    public String applyPrefixedStrings(String text, String prefix)
    {
        String words[] = TextUtils.split(text, ' '); 
             
        // When the split yields fewer than two pieces, the text is returned unchanged. For
        // example, with prefix p_ and a cache key p_b, the word b becomes a candidate for
        // replacement by the cached value.
        if (words.length > 1) {
            boolean replaced = false; 
            String result = text;
            
            for (int i = words.length - 1; i >=0; i--) {
                
                if (cache != null && cache.containsKey(prefix + words[i])) { 
                    replaced = true;
                    result = TextUtils.replaceText(result, words[i], (String)cache.get(prefix + words[i]), true);
                }
            }
            
            if (replaced)
            {
                return result;
            }
        }
        
        // fall back
        // returns default value   
        return text;
    }
    
    
    public boolean putString(String key, String value)
    {
        if (cache == null)
        {
            cache = new Hashtable(100);
        }
        cache.put(key,value);
        return true;
    }
    
    
    
}
