package com.nokia.mid.appl.search.plugins;

import unnamed.ListItem;

// Information on a plugin section
class PluginSection {
	public String key;
	public String baseUrl;
	public String encoding;
	public ListItem paramMap;
	public ListItem headerMap;
	public String charset;
	public String contentType;
	public int pageCount;
	public int pageSize;
	public String nextUrl;
	public String searchUrl;

	private final SearchPlugin owner;

	// Constructor
	public PluginSection (SearchPlugin owner) {
		this.owner = owner;
		key = null;
		baseUrl = "";
		encoding = "";
		paramMap = new ListItem ();
		headerMap = new ListItem ();
	}

}
