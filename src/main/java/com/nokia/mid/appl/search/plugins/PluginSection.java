/*
 * Holds one plugin section's URLs, parameter lists and top/bottom counts;
 * SearchPlugin.initSections creates these, and SearchPlugin's accessors read and write whichever
 * section selectSection made current.
 */
package com.nokia.mid.appl.search.plugins;

import unnamed.ListItem;

// Information on a plugin section
class PluginSection {
	public String key;
	public String defaultBaseUrl;
	public String defaultSearchUrl;
	public ListItem params;
	public ListItem extraParams;
	public String fallbackBaseUrl;
	public String fallbackSearchUrl;
	public int bottomCount;
	public int topCount;
	public String baseUrl;
	public String searchUrl;

	private final SearchPlugin owner;

	// Constructor
	public PluginSection (SearchPlugin owner) {
		this.owner = owner;
		key = null;
		// An empty string marks the default as unset, so SearchPlugin.setDefaultBaseUrl and
		// setDefaultSearchUrl keep the first value written.
		defaultBaseUrl = "";
		defaultSearchUrl = "";
		params = new ListItem ();
		extraParams = new ListItem ();
	}

}
