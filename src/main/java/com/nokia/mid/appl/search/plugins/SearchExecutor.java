package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.SearchListener;
import com.nokia.mid.appl.search.SearchMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.AnalyticsThread;
import unnamed.ChoiceItem;
import unnamed.DeviceInfo;
import unnamed.HttpClient;
import unnamed.ImageCache;
import unnamed.ItemBuilder;
import unnamed.Logger;
import unnamed.TextElement;
import unnamed.TextItem;
import unnamed.TextUtils;
import unnamed.UiComponent;
import unnamed.UrlCodec;

/**
 * Runs searches for one plugin. It builds the request URL, reuses cached text or results when
 * present, parses the response and can append results from a fallback source.
 */
public class SearchExecutor {
	protected final SearchManager manager;
	
	private static final Logger LOG = new Logger ("Search");
	private boolean cancelled = false;
	private boolean searching;
	private HttpClient connection;
	private String pendingUrl;
	private SearchPlugin plugin; // The loaded plugin

	// Constructor
	public SearchExecutor (SearchManager manager, SearchPlugin plugin) {
		this.manager = manager;
		this.plugin = plugin;
		// Every method here dereferences the plugin, so a null plugin is rejected at construction.
		if (plugin == null)
			throw new RuntimeException ("Plugin is null");
	}

	// Transform search query to a URL
	public String buildSearchUrl (String search, int index, int page) {
		// Fills the plugin's search template. Template pages are zero-based, so page 1 is written
		// as "0".
		String result = plugin.getSearchUrl ();
		result = TextUtils.replaceText (result, "{searchTerms}", search, true);
		result = TextUtils.replaceText (result, "{startIndex}", "" + index, true);
		result = TextUtils.replaceText (result, "{startPage}", "" + (page - 1), true);

		// Replace the other template parameters also
		if (plugin.templateKeys != null) {
			Enumeration keys;

			// Template keys keep their delimiters, for example "{lang}"; resolveParam strips the
			// first and last character to match form keywords.
			for (keys = plugin.templateKeys.elements(); keys.hasMoreElements ();) {
				String param = (String) keys.nextElement ();
				String value = resolveParam (param);

				result = TextUtils.replaceText (result, param, value, true);
			}
		}

		// Let the parser build the request URL
		plugin.parser.setEncodedQuery (search);
		result = plugin.parser.buildRequestUrl (result);

		// A text form field with presentation 1003 overrides the plugin base URL.
		return resolveBaseUrl () + result;
	}

	// Send a usage event for the current query
	public void logSearch (String command, String query, int offset) {
		Hashtable params = new Hashtable ();

		params.put ("cmd", command);
		params.put ("q", UrlCodec.encode (plugin.parser.getQuery ()));
		params.put ("offset", "" + offset);
		params.put ("uid", plugin.uid);
		params.put ("phoneid", DeviceInfo.getImeiHash ());
		params.put ("APPVERSION", SearchMIDlet.getAppVersion ());
		params.put ("country", DeviceInfo.getCountryCode ());
		new AnalyticsThread ().sendRequest (params, false);
	}

	// Fetch one page of results
	public synchronized InputStream fetchStream (String url, SearchListener listener, String query, int index) {
		if (pendingUrl != null && pendingUrl.equals (url)) {
			new WaitForWorkerThread (this).start ();
		}
		// pendingUrl is cleared only after a complete, uncancelled fetch, so a failed or cancelled
		// URL stays pending.
		pendingUrl = url;
		
		// First check if we have it cached
		String cachedString = (String) ImageCache.getEntry (url);
		// Cache hits return at once and send no analytics event.
		if (cachedString != null)
			return new ByteArrayInputStream (cachedString.getBytes ());

		// Check if we were asked to cancel
		if (cancelled)
			return null;

		
		// Do the HTTP connection and request
		connection = new HttpClient ("search");
		InputStream in = null;
		String postContent = null;

		// For POST, whatever follows the plugin base URL becomes the request body, and the request
		// goes to the listener's current plugin base URL.
		if ("POST".equals (plugin.httpMethod)) {
			postContent = TextUtils.removeText (url, plugin.getBaseUrl (), false);
			url = listener.getCurrentPlugin ().getBaseUrl ();
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
		
		try {
			int count;
			
			// Cancellation is checked again because it can be set from another thread while the
			// request is being prepared.
			if (cancelled)
				return null;
			in = connection.request (url, postContent, listener, listener.getCurrentPlugin ().timeout);
			
			count = 0;
			byte[] buf = new byte[1024];
			while (!cancelled && (count = in.read (buf)) != -1) {
				buffer.write (buf, 0, count);
			}
			
			// The loop stopped before end of stream, which only happens on cancel, so the partial
			// data is dropped rather than cached.
			if (count != -1)
				buffer = null;
		} catch (Exception e) {
			buffer = null;
			e.printStackTrace ();
		}
		finally {		
			if (in != null)
				try {
					in.close ();
				} catch (Exception e) {
					e.printStackTrace ();
				}
			
			if (connection != null)
				try {
					connection.close ();
				} catch (Exception e) {
					e.printStackTrace ();
				}
		}
		// Only complete, uncancelled responses are logged, cached under the request URL and clear
		// pendingUrl.
		if (!cancelled && buffer != null) {
			logSearch ("search", query, index);

			// Bytes are turned into text and back with the platform default charset.
			String stringResult = new String (buffer.toByteArray ());
			ImageCache.storeEntry (url, stringResult);
			pendingUrl = null;
			return new ByteArrayInputStream (stringResult.getBytes ());
		}
		else
			return null;
	}

	// Find a new base URL by search of the configuration section in the tree
	private String resolveBaseUrl () {
		// Returns the value of the first text field with presentation 1003, or the plugin base URL
		// if there is none.
		int count = plugin.formFields.getChildCount ();

		for (int i = 0; i < count; ++i) {
			if (plugin.formFields.getChild (i).getType () == 102) {
				TextElement te = (TextElement) plugin.formFields.getChild (i);

				if (te.getPresentation () == 1003) {
					return te.getValue ();
				}
			}
		}

		return plugin.getBaseUrl ();
	}

	// Find the value of a specific parameter
	private String resolveParam (String name) {
		// Names shorter than two characters make substring throw.
		String shortName = name.substring (1, name.length () - 1);
		int count = plugin.formFields.getChildCount ();

		for (int i = 0; i < count; ++i) {
			UiComponent comp = plugin.formFields.getChild (i);

			switch (comp.getType ()) {
				case 102:
					TextElement te = (TextElement) comp;

					if (te.getKeyword ().equals (shortName)) {
						return encodeQuery (te.getValue ());
					}
					break;

				case 106:
					ChoiceItem ch = (ChoiceItem) comp;

					if (ch.getKeyword ().equals (shortName)) {
						// Choice type 3 returns every selected item's text joined with no
						// separator and without encodeQuery.
						if (ch.getChoiceType () != 3) {
							return encodeQuery (ch.getSelectedItemText ());
						}
						else {
							StringBuffer sb = new StringBuffer ();
							boolean[] chosen = ch.getSelectedFlags ();

							for (int k = 0; k < chosen.length; ++k) {
								if (chosen[k]) {
									sb.append (ch.getItemText (k)); 
								}
							}

							return sb.toString ();
						}
					}
					break;
			}
		}

		// If not found, return nothing
		return "";
	}

	// Encode the search query according to the plugin's encoding mode
	protected String encodeQuery (String search) {
		// Mode -1 leaves the text unchanged and 10001 uses encodeSpaces. Every other mode,
		// including the plugin default 10002, gets full URL encoding.
		switch (plugin.getEncodingMode ()) {
			case -1 :
				break;

			case 10001 :
				search = UrlCodec.encodeSpaces (search);
				break;

			default :
				// All other modes use standard encoding
				search = UrlCodec.encode (search);
				break;
		}
		return search;
	}

	/**
	 * Gathers every direct child whose group matches the name under a new type 109 node. Only if
	 * none match does it search each child subtree depth-first and return the first hit. Returns
	 * null when nothing matches.
	 */
	public static UiComponent findNode (String name, UiComponent node) {
		UiComponent matches = null;
		int count = node.getChildCount ();

		for (int i = 0; i < count; ++i) {
			UiComponent child = node.getChild (i);
			String group = child.getGroup ();

			if (ItemBuilder.wordsMatch (group, name)) {
				if (matches == null) {
					matches = new UiComponent (109);
					matches.setGroupNonNull (name);
				}

				matches.addChild (child);
			}
		}

		// If not found, find from children
		if (matches == null) {
			for (int i = 0; i < count; ++i) {
				UiComponent found = findNode (name, node.getChild (i));

				if (found != null)
					return found;
			}
		}

		return matches;
	}

	// Parse the response and return search result data
	protected SearchResults parseResults (InputStream in, int index, SearchListener listener) {
		// Returns null when the target tag is missing, on cancel, or after an exception, which is
		// also reported to the listener.
		SearchResult result = null;
		try {
			SearchResults results = new SearchResults ();

			results.setFirstResultPosition (index);

			// Seek meta data (such as total and resultsPerPage)
			if (!plugin.parser.seekTargetTag (results, in)) {
				return null;
			}

			// An Msn_post parser supplies its own total instead of the one read into the metadata.
			if (plugin.parser instanceof Msn_post) {
				manager.setTotalResults(((Msn_post) plugin.parser).getTotal());	
			} else {
				// Set total here
				manager.setTotalResults(results.getTotal());						
			}

			manager.setResultsPerPage(results.getResultsPerPage());

			// First index
			index = results.getFirstResultPosition();
			// A missing or negative first position is treated as 0.
			if(index <= 0){
				index = 0;
			}

			int firstRank, previousIndex, nextIndex;
			Hashtable ordering = new Hashtable(); // Table to store ordering of results.
			plugin.parser.setPageNumber(manager.getPageNumber());
			firstRank = manager.getFirstRank();
			// The loop uses <=, so it can read up to resultCount + 1 results.
			for (int i = 0; i <= plugin.resultCount; ++i) {
				result = plugin.parser.parseResult();

				// Return NULL if page cycle is interrupted
				if (cancelled)
					return null;

				if (result == null) // No more results
					break;

				// Rank of the current result
				int rank = i + index;

				if (manager.getFirstIndex() == -1)
					manager.setFirstIndex(index);

				result.setPosition(rank - results.getUnrankedCount());
				nextIndex = index;
				// Next page beginning index.
				if (!manager.isFirstPage()) {
					previousIndex = (manager.isForward()) ? manager.getBeginIndex() : manager.getEndIndex(); 
					manager.setFirstRank(previousIndex);
					nextIndex = previousIndex;
				}
				// When the first index is 0 or below, numbering starts at 1.
				if (manager.getFirstIndex() <= 0) 
					nextIndex++;
				applyIndex(ordering, result, nextIndex);
				// Return NULL if page cycle is interrupted
				if (cancelled)
					return null;

				// Add result to results structure
				results.addItem(result);
			}
			// Calculate next page starting index.
			nextIndex = results.countEnabled() * manager.getPageNumber();
			int autoIndex = -1;
			try {
				// The auto entry exists only if some result used SYSTEM_INDEXING_AUTO; if it is
				// missing or unparsable, -1 keeps the computed value.
				autoIndex = Integer.parseInt((String) ordering.get("SYSTEM_INDEXING_AUTO"));
			} catch (Exception e) {}
			nextIndex = (autoIndex > -1) ? autoIndex : nextIndex;
			manager.setBeginIndex(nextIndex);
			if (manager.isForward()) {
				manager.setEndIndex(firstRank - manager.getFirstIndex());
			} else {
				manager.setEndIndex(manager.getFirstRank() - manager.getSkippedCount() - manager.getFirstIndex());
			}
			ordering.clear();
			ordering = null;
			return results;
		} catch (Exception e) {
			listener.showSearchError (e.toString ());
			LOG.logError (e);
			return null;
		}
	}

	/**
	 * Computes the index of a result and stores it as its rank.
	 */
	private void applyIndex(Hashtable ordering, SearchResult result, int startIndex) {
		// Results without an ordering table or without a result are left unnumbered.
		if (result == null || ordering == null)
			return;

		int index = computeIndex(result, ordering, startIndex);

		// Store current rank
		result.setRank(index);
	}

	/**
	 * Calculate the index of a result from its type.
	 */
	private int computeIndex(SearchResult result, Hashtable ordering, int startIndex) {
		// The type decides which counter in the ordering table numbers this result.
		String type = (String) result.fields.get("nsp:itemExt@type");
		// Results without a type get the default type "ds".
		if (type == null)
			type = "ds";
		return nextIndex(ordering, result, type, startIndex);
	}

	/**
	 * Search the proper indexing key (element) for a given type and
	 * return the next index for it.
	 */
	private int nextIndex(Hashtable ordering, SearchResult result, String type, int startIndex) {
		// The ordering table keeps one counter per type. The first result of a type gets
		// startIndex and later ones the last value plus 1, so two "ds" results from 11 get 11 and
		// 12. Types marked SYSTEM_INDEXING_AUTO share a single counter.
		String lastIndex;
		String indexingKey = findIndexingKey(plugin.params.findDescendant(type));
		indexingKey = indexingKey != null ? indexingKey : "SYSTEM_INDEXING_TYPE";
		if (indexingKey.equals("SYSTEM_INDEXING_AUTO")) type = "SYSTEM_INDEXING_AUTO";
		// Continue from the last index stored for this type.
		if ((lastIndex = (String) ordering.get(type)) != null) {
			startIndex = Integer.parseInt(lastIndex);
			ordering.remove(type);
			startIndex++;
		}
		// Apply current index.
		recordIndex(ordering, result, type, indexingKey, startIndex);
		return startIndex;
	}

	/**
	 * Record each index in all their relevant datastructures.
	 */
	private void recordIndex(Hashtable order, SearchResult result, String type, String key, int index) {
		// The index is also written into the result fields under the indexing key name.
		order.put(type, "" + index);
		result.fields.put(key, "" + index);
		// Only enabled results are ranked here; applyIndex then sets the rank regardless.
		if (result.isEnabled()) result.setRank(index);
	}

	/**
	 * Lookup the node matching the indexing element and return its value.
	 * @param node
	 * @return The value for indexing key.
	 */
	public String findIndexingKey(UiComponent node) {
		// Text items of type 103 or 104 are checked for the markers, with SYSTEM_INDEXING_AUTO
		// taking precedence over SYSTEM_INDEXING_TYPE. Any other node is searched depth-first
		// through its children.
		if (node == null) return null;
		switch (node.getType()) {
		case 103:
		case 104:
			String value = ((TextItem) node).getText();
			if (value != null) {
				int location = value.indexOf("SYSTEM_INDEXING_AUTO");
				if (location > -1)
					return "SYSTEM_INDEXING_AUTO";
				if (value.indexOf("SYSTEM_INDEXING_TYPE") > -1)
					return "SYSTEM_INDEXING_TYPE";
				// If not found then the match should be on the descendants.
				for (int i = 0, count = node.getChildCount(); i < count; i++) {
					String key = findIndexingKey(node.getChild(i));
					if (key != null) return key;
				}
			}
			break;
		default:
			for (int i = 0, count = node.getChildCount(); i < count; i++) {
				String key = findIndexingKey(node.getChild(i));
				if (key != null) return key;
			}
			break;
		}
		return null;
	}

	public SearchResults search (String search, final int index, int page, SearchListener listener) {
		// The flags are reset under the lock so a cancel from a previous search does not stop this
		// one.
		synchronized (this) {
			cancelled = false;
			searching = true;
		}
		
		// First check if there are cached results
		SearchResults results = null;
		boolean cached = true;
		InputStream in = null;
		
		try {
			plugin.parser.setQuery(search);
			// The parser keeps the raw query; the URL and fetch use the encoded form.
			search = encodeQuery (search);
			if(cancelled)
				return null;
			String url = buildSearchUrl (search, index, page);

			if (cancelled)
				return null;
			
			results = (SearchResults)ImageCache.getResults(url);
			
			if(results == null) {
				cached = false;
				in = fetchStream (url, listener, search, index);

				if (in == null || cancelled)
					return null;

				results = parseResults (in, index, listener);

				if (results == null)
					listener.reportEmpty ();

				// Results are cached with a manager snapshot even when null, and before the cancel
				// check.
				ImageCache.setResults (url, results, manager.createSnapshot ());

				// Decide whether to use the results already here or no
				if (cancelled)
					results = null;
			} else {
				// Cached results bring back the manager state saved with them.
				manager.restoreSnapshot(ImageCache.getSnapshot(url));
			}
		} catch (Exception e) {
			listener.showSearchError(e.toString());
			LOG.logError(e);
		} finally {
			try {
				if (in != null) {
					in.close ();
					in = null;
				}
			} catch (IOException ioex) {}
		}

		// The fallback source is queried only when the main results were fetched rather than taken
		// from cache.
		try {
			// If data not cached, apply the additional search
			if (!cached) {

				String additionalSearchUrl = buildFallbackUrl (search, index, page);

				if (additionalSearchUrl != null)
					in = fetchStream(additionalSearchUrl, listener, search, index);
			
				if (in != null) {
					results = appendResults(results, in, listener);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			return results;
		} finally {
			try {
				if (in != null) {
					in.close ();
				}
			} catch (IOException ioex) {		
			}
			// The searching flag is cleared only here, after both fetches.
			searching = false;
		}
		return results;
	}
	

	// Cancel current operation
	public void cancel () {
		// Does nothing unless a search is running. Closing the connection makes a blocked read end
		// sooner.
		if (searching) {
			cancelled = true;

			if (connection != null) {
				connection.close ();
				connection = null;
			}
			while (!searching) {
				try {
					Thread.sleep(100); // sleep for 100 ms
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds the results read by the alternative parser to the given results.
	 * 
	 * @param results
	 * @param in
	 * @param listener
	 * @return
	 */
	private SearchResults appendResults(SearchResults results, InputStream in,
			SearchListener listener) {
		// The first topCount alternative results go to the front and the next bottomCount to the
		// end. A null parse is skipped but still uses up a slot.
		SearchResults resultsAlt = new SearchResults();
		try {
			if (!plugin.altParser.seekTargetTag(resultsAlt, in)) {
				return results;
			}
			boolean enabled = false;
			int typeChecked = 0;
			// The first results are inserted at the front, the rest appended at the end.
			for (int i = 0, topCount = plugin.getTopCount(); i < topCount; i++) {
				SearchResult sr = plugin.altParser.parseResult();
				// Whether the type of the first non-null result appears in extraParams sets the
				// enabled state of every appended result.
				if (sr != null && typeChecked == 0) {
					String type = (String) sr.fields.get("nsp:itemExt@type");
					if (findNode(type, plugin.extraParams) != null)
						enabled = true;
					typeChecked = 1;
				}
				if (sr != null) {
					// Return NULL if page cycle is interrupted
					if (cancelled)
						return null;
					// Appended results are marked UNSET, so they carry no rank.
					sr.setRank(SearchResult.UNSET);
					sr.setEnabled(enabled);
					// Add result to results structure
					results.insertItem(i, sr);
				}
			}
			for (int i = 0, bottomCount = plugin.getBottomCount(); i < bottomCount; i++) {
				SearchResult sr = plugin.altParser.parseResult();
				if (sr != null && typeChecked == 0) {
					String type = (String) sr.fields.get("nsp:itemExt@type");
					if (findNode(type, plugin.extraParams) != null)
						enabled = true;
					typeChecked = 1;
				}
				if (sr != null) {
					// Return NULL if page cycle is interrupted
					if (cancelled)
						return null;

					sr.setRank(SearchResult.UNSET);
					sr.setEnabled(enabled);
					// Add result to results structure
					results.insertItem(results.getItemCount(), sr);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Aux method for composing the fallback url
	 * @param search
	 * @param index
	 * @param page
	 * @return
	 */
	public String buildFallbackUrl(String search, int index, int page) {
		// Returns null when the section has no fallback search URL. Unlike the main URL, no form
		// field can override the base.
		String result = plugin.getFallbackSearchUrl();
		if (result == null)
			return null;
		result = TextUtils.replaceText (result, "{searchTerms}", search, true);
		result = TextUtils.replaceText (result, "{startIndex}", "" + index, true);
		result = TextUtils.replaceText (result, "{startPage}", "" + (page - 1), true);

		// Replace the other template parameters also
		if (plugin.templateKeys != null) {
			Enumeration keys;

			for (keys = plugin.templateKeys.elements(); keys.hasMoreElements ();) {
				String param = (String) keys.nextElement ();
				String value = resolveParam (param);

				result = TextUtils.replaceText (result, param, value, true);
			}
		}

		// Let the alternative parser build the request URL
		plugin.altParser.setEncodedQuery (search);
		result = plugin.altParser.buildRequestUrl (result);

		return plugin.getFallbackBaseUrl() + result;
	}

	/**
	 * Package-level access to the pending URL of an executor.
	 */
	static String getPendingUrl (SearchExecutor executor) {
		return executor.pendingUrl;
	}
}
