package com.nokia.mid.appl.search.plugins;

import java.util.Vector;

import unnamed.AppSettings;
import unnamed.ListItem;
import unnamed.TextNode;
import unnamed.LocalLabels;
import unnamed.LocalizedStrings;
import unnamed.TextUtils;

// Implements a search plugin: its settings, sections and the UI component
// tree representing the plugin.
public class SearchPlugin {
	public String title;
	public Vector nodes;
	public float rating;
	public String localePrefix;
	public String version;
	public String label;
	public String httpMethod;
	public ListItem params = null; 
	public ListItem extraParams = null;

	private String sectionKey = null;

	private LocaleRule[] localeRules = new LocaleRule[0];
	private String defaultText = null;
	public String nullPlaceholder = "-";
	public String separator = "-";
	public int resultCount;
	public ResultParser parser;
    public ResultParser altParser;
	public TextNode queryTransformer;
	public TextNode queryTransformerAlt;
	public ListItem pending;
	public ListItem tree;
	public int pageLimit;
	public Vector keywords;
	public Vector templateKeys;
	public String userAgent;

	// Paging data
	private int pageOffset = 0;
	private int resultLimit = 0;
	
	protected int encodingMode = 10002;
	
	public String getSectionKey () {
		return sectionKey;
	}
	
	public void setSectionKey (String key) {
		sectionKey = key;
	}

	public void addLocaleRule (String code, String text, String altkey) {
		LocaleRule[] rules = new LocaleRule[localeRules.length + 1];

		System.arraycopy(localeRules, 0, rules, 0, localeRules.length);
		rules[localeRules.length] = new LocaleRule (this, code, text, altkey);
		localeRules = rules;
	}

	public String getText (boolean showAlt) {
		if (localeRules == null)
			return showAlt ? "" : defaultText;

		String curLanguageCode = AppSettings.getLocation ();

		for (int i = localeRules.length-1; i >= 0; --i) {
			if (localeRules[i].key != null 
				&& localeRules[i].key.equals (curLanguageCode))
				return !showAlt ? localeRules[i].value : localeRules[i].altValue;
		}

		return showAlt ? "" : defaultText;
	}

	private PluginSection current = null;
	private PluginSection[] sections = null;

	public String getKey() {
		return current.key;
	}

	public void initSections(String[] keys) {
		sections = new PluginSection[keys.length];

		for (int i = 0; i < keys.length; ++i) {
			sections[i] = new PluginSection(this);
			sections[i].key = keys[i];
		}
	}

	
	public void commit () {
		current.nextUrl = current.baseUrl;
		current.searchUrl = current.encoding;
	}
	
		
	public String getSearchUrl () {
		return current.searchUrl;
	}
	
	public String getNextUrl () {
		return current.nextUrl;
	}

	public void selectSection(String key) {
		for (int i = sections.length - 1; i >= 0; --i) {
			PluginSection section = sections[i];

			if (section.key.equals(key)) {
				current = section;

				params = current.paramMap;
				extraParams = current.headerMap;
				break;
			}
		}
	}

	public String getBaseUrl () {
		return current.baseUrl;
	}

	public void setBaseUrl (String val) {
		if (current.baseUrl.equals(""))
			current.baseUrl = val;
	}

	public void setNextUrl(String url) {
		current.nextUrl = url;
	}

	public void setSearchUrl(String url) {
		current.searchUrl = url;
	}

	public String getEncoding () {
		return current.encoding;
	}

	public void setEncoding(String val) {
		if (current.encoding.equals(""))
			current.encoding = val;
	}

	public String getCharset () {
		return current.charset;
	}
	
	public void setCharset (String val) {
		current.charset = val;
	}

	public String getContentType () {
		return current.contentType;
	}
	
	public void setContentType (String val) {
		current.contentType = val;
	}
	
	public int getMaxPages () {
		return current.pageCount;
	}
	
	public void setMaxPages (int val) {
		current.pageCount = val;
	}
	
	public int getPageSize () {
		return current.pageSize;
	}
	
	public void setPageSize(int val) {
		current.pageSize = val;
	}
	
	public int getEncodingMode () {
		return encodingMode;
	}
	
	public void setEncodingMode (int val) {
		encodingMode = val;
	}

	public int getPageOffset () {
		return pageOffset;
	}
	
	public void setPageOffset (int val) {
		pageOffset = val;
	}
	
	public int getResultLimit () {
		return resultLimit;
	}
	
	public void setResultLimit (int val) {
		resultLimit = val;
	}
	
	// Constructor
	public SearchPlugin () {
		nodes = new Vector ();
		keywords = new Vector();
		keywords.addElement("nsp:itemExt@type");
		httpMethod = "GET";
		pageLimit = -1;
		templateKeys = new Vector ();
	}

	private void addKeyword(String key) {
		String val = LocalizedStrings.getInstance().getStringByKey(localePrefix + key, (String[]) null);

		// Only keywords without a localized text are added
		if (val == null || "".equals(val)) {
			// Skip keywords already listed or known as labels
			int stat = keywords.indexOf(key);

			if (stat < 0 && LocalLabels.lookupLabel(key) == null) {
				keywords.addElement(key);
			}
		}
	}

	public void parseKeywords(String val) {
		if (val == null) return;
		try {
			String[] spl = TextUtils.split(val, '\'');
			int i;
			if (spl.length > 2) {
				// Quoted keywords: take every second part.
				for (i = spl.length - 1; i > -1; i -= 2)
					addKeyword(spl[i].trim());
			} else if (spl.length == 2) {
				// A single quote: drop it and split by spaces.
				String[] spl2 = TextUtils.split(TextUtils.removeText(val, "'", true), ' ');
				for (i = spl2.length - 1; i > -1; --i) 
					addKeyword(spl2[i].trim());
			} else {
				String[] spl2 = TextUtils.split(val, ' ');
				for (i = spl2.length - 1; i > -1; --i) 
					addKeyword(spl2[i].trim());
			}
		} catch (Exception np) {
		}
	}

	public void setDefaultText(String txt) {
		defaultText = txt;
	}

	// A location-specific text pair (<tyo T= lti= tyr=>): the location code,
	// the text and the alternative text.
	static class LocaleRule {
		String key;
		String value;
		String altValue;

		LocaleRule (SearchPlugin plugin, String key, String value, String altValue) {
			this.key = key;
			this.value = value;
			this.altValue = altValue;
		}
	}

}
