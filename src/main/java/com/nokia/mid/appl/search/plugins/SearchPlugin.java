/*
 * Holds one search plugin's settings, its result parsers and its section data. URL and count
 * accessors delegate to the current PluginSection, so initSections and then selectSection must run
 * before any of them, or current is null. The public params and extraParams fields mirror the
 * current section's lists. getDomain chooses a domain by matching locale rules against the
 * location stored in AppSettings, and parseResultFields collects the result field names a plugin
 * declares.
 */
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
	public String xmlSource;
	public Vector countryRules;
	public float version;
	public String uid;
	public String signingKey;
	public String signingUrl;
	public String httpMethod;
	public ListItem params = null; 
	public ListItem extraParams = null;

	private String languageCode = null;

	/**
	 * Starts as an empty array rather than null, so with no rules getDomain scans nothing and
	 * falls back to defaultDomain or "".
	 */
	private LocaleRule[] localeRules = new LocaleRule[0];
	private String defaultDomain = null;
	public String nullPlaceholder = "-";
	public String separator = "-";
	public int resultCount;
	public ResultParser parser;
    public ResultParser altParser;
	public TextNode nameNode;
	public TextNode altNameNode;
	public ListItem serviceEntry;
	public ListItem formFields;
	public int timeout;
	public Vector resultFields;
	public Vector templateKeys;
	public String category;

	// Ordering weights
	private int randomWeight = 0;
	private int weight = 0;
	
	/**
	 * 10002 falls to the default branch of SearchExecutor.encodeQuery, which means full URL
	 * encoding; -1 skips encoding and 10001 encodes spaces only.
	 */
	protected int encodingMode = 10002;
	
	public String getLanguageCode () {
		return languageCode;
	}
	
	public void setLanguageCode (String code) {
		languageCode = code;
	}

	/**
	 * Grows the array by one and appends, keeping the insertion order that getDomain depends on.
	 */
	public void addLocaleRule (String location, String domain, String domainPrefix) {
		LocaleRule[] rules = new LocaleRule[localeRules.length + 1];

		System.arraycopy(localeRules, 0, rules, 0, localeRules.length);
		rules[localeRules.length] = new LocaleRule (this, location, domain, domainPrefix);
		localeRules = rules;
	}

	public String getDomain (boolean prefix) {
		if (localeRules == null)
			return prefix ? "" : defaultDomain;

		String location = AppSettings.getLocation ();

		// Scanning from the end makes the latest rule for a location win; for example, with two
		// rules for "fi", the second one added is used. A rule whose location is null never
		// matches.
		for (int i = localeRules.length-1; i >= 0; --i) {
			if (localeRules[i].location != null 
				&& localeRules[i].location.equals (location))
				return !prefix ? localeRules[i].domain : localeRules[i].domainPrefix;
		}

		return prefix ? "" : defaultDomain;
	}

	private PluginSection current = null;
	private PluginSection[] sections = null;

	public String getKey() {
		return current.key;
	}

	/**
	 * Replaces any previous sections with fresh ones, one per key, but leaves current untouched,
	 * so it may still point to an old section until selectSection runs.
	 */
	public void initSections(String[] keys) {
		sections = new PluginSection[keys.length];

		for (int i = 0; i < keys.length; ++i) {
			sections[i] = new PluginSection(this);
			sections[i].key = keys[i];
		}
	}

	
	/**
	 * Copies the section defaults into the active URLs, discarding any values set through
	 * setBaseUrl or setSearchUrl.
	 */
	public void resetUrls () {
		current.baseUrl = current.defaultBaseUrl;
		current.searchUrl = current.defaultSearchUrl;
	}
	
		
	public String getSearchUrl () {
		return current.searchUrl;
	}
	
	public String getBaseUrl () {
		return current.baseUrl;
	}

	/**
	 * Scans from the end, so a duplicated key selects its last section. An unknown key leaves
	 * current, params and extraParams unchanged.
	 */
	public void selectSection(String key) {
		for (int i = sections.length - 1; i >= 0; --i) {
			PluginSection section = sections[i];

			if (section.key.equals(key)) {
				current = section;

				params = current.params;
				extraParams = current.extraParams;
				break;
			}
		}
	}

	public String getDefaultBaseUrl () {
		return current.defaultBaseUrl;
	}

	public void setDefaultBaseUrl (String val) {
		// Writes only while the default is still "". So setDefaultBaseUrl("a") followed by
		// setDefaultBaseUrl("b") keeps "a".
		if (current.defaultBaseUrl.equals(""))
			current.defaultBaseUrl = val;
	}

	public void setBaseUrl(String url) {
		current.baseUrl = url;
	}

	public void setSearchUrl(String url) {
		current.searchUrl = url;
	}

	public String getDefaultSearchUrl () {
		return current.defaultSearchUrl;
	}

	public void setDefaultSearchUrl(String val) {
		if (current.defaultSearchUrl.equals(""))
			current.defaultSearchUrl = val;
	}

	public String getFallbackBaseUrl () {
		return current.fallbackBaseUrl;
	}
	
	public void setFallbackBaseUrl (String val) {
		current.fallbackBaseUrl = val;
	}

	public String getFallbackSearchUrl () {
		return current.fallbackSearchUrl;
	}
	
	public void setFallbackSearchUrl (String val) {
		current.fallbackSearchUrl = val;
	}
	
	public int getBottomCount () {
		return current.bottomCount;
	}
	
	public void setBottomCount (int val) {
		current.bottomCount = val;
	}
	
	public int getTopCount () {
		return current.topCount;
	}
	
	public void setTopCount(int val) {
		current.topCount = val;
	}
	
	public int getEncodingMode () {
		return encodingMode;
	}
	
	public void setEncodingMode (int val) {
		encodingMode = val;
	}

	public int getRandomWeight () {
		return randomWeight;
	}
	
	public void setRandomWeight (int val) {
		randomWeight = val;
	}
	
	public int getWeight () {
		return weight;
	}
	
	public void setWeight (int val) {
		weight = val;
	}
	
	// Constructor
	public SearchPlugin () {
		countryRules = new Vector ();
		resultFields = new Vector();
		// Every plugin starts with the type field, which SearchExecutor reads to find each
		// result's indexing key.
		resultFields.addElement("nsp:itemExt@type");
		httpMethod = "GET";
		// Passed unchanged to HttpClient.request as the timeout of each fetch.
		timeout = -1;
		templateKeys = new Vector ();
	}

	private void addResultField(String key) {
		// The localized lookup uses the key prefixed by this plugin's uid.
		String localized = LocalizedStrings.getInstance().getStringByKey(uid + key, null);

		// Only result fields without a localized text are added
		if (localized == null || "".equals(localized)) {
			// Skip result fields already listed or known as labels
			if (resultFields.indexOf(key) < 0 && LocalLabels.lookupLabel(key) == null) {
				// Adds the key only if it has no localized text, is not already listed and has no
				// label in LocalLabels.
				resultFields.addElement(key);
			}
		}
	}

	public void parseResultFields(String val) {
		if (val == null) return;
		try {
			String[] spl = TextUtils.split(val, '\'');
			int i;
			// More than two parts means the fields are quoted, so the walk starts at the last part
			// and steps back by two. Exactly two parts means a single quote, which is stripped
			// before splitting on spaces. Fields are added in reverse order, and any exception
			// stops parsing but keeps the fields added so far.
			if (spl.length > 2) {
				// Quoted result fields: take every second part.
				for (i = spl.length - 1; i > -1; i -= 2)
					addResultField(spl[i].trim());
			} else if (spl.length == 2) {
				// A single quote: drop it and split by spaces.
				String[] spl2 = TextUtils.split(TextUtils.removeText(val, "'", true), ' ');
				for (i = spl2.length - 1; i > -1; --i) 
					addResultField(spl2[i].trim());
			} else {
				String[] spl2 = TextUtils.split(val, ' ');
				for (i = spl2.length - 1; i > -1; --i) 
					addResultField(spl2[i].trim());
			}
		} catch (Exception e) {
		}
	}

	public void setDefaultDomain(String domain) {
		defaultDomain = domain;
	}

	// A location-specific domain pair (<tyo T= lti= tyr=>): the location code,
	// the domain and the domain prefix.
	static class LocaleRule {
		String location;
		String domain;
		String domainPrefix;

		LocaleRule (SearchPlugin plugin, String location, String domain, String domainPrefix) {
			this.location = location;
			this.domain = domain;
			this.domainPrefix = domainPrefix;
		}
	}

}
