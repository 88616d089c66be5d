/*
 * Parses an RSS-style response whose results are item elements. seekTargetTag reads page size,
 * start index and session id from nsp:channelExt attributes. It also sums the per-category counts
 * of nsp:mRslt tags into the total, stopping at the first item start tag. parseResult then gathers
 * each item's child tags through addParameter, and finishResult decides whether the result is
 * shown. parseOptions maps raw fields to title, url and abstract, using phone and address for the
 * local category.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.LocalLabels;
import unnamed.Logger;

/*
 * Parses the RSS result format returned by NokiaSearch.
 */
public class NokiaSearch extends ResultParser {
	/**
	 * LOG[Rss]
	 */
	private static final Logger log = new Logger("Rss");

	private boolean hasResults = false;

	private int resultCount = 0;

	protected final String titleKey = "title";

	protected final String linkKey = "link";

	protected final String descriptionKey = "description";

	protected final String telKey = "nsp:tel";

	protected final String addressKey = "nsp:cAddr@str";

	protected final String postalCodeKey = "nsp:cAddr@pCd";

	protected final String cityKey = "nsp:cAddr@cty";

	protected final String channelExtKey = "nsp:channelExt";

	protected final String resultsTag = "nsp:mRslt";

	protected final String categoryKey = "cat";

	protected final String totalKey = "tot";

	protected final String countKey = "n";

	protected final String startIndexKey = "sIndx";

	protected final String pageSizeKey = "numRsltPp";

	protected final String searchIdKey = "sId";

	/**
	 * Sets the value for <code>parserName</code>.
	 */
	public NokiaSearch() {
		super("item");
		parserName = "Rss";
	}

	/**
	 * Seeks to the first result tag and reads the paging data.
	 */
	public boolean seekTargetTag(SearchResults results, InputStream ins)
			throws IOException, XmlPullParserException {
		parser.setInput(null);
		resultCount = 0;
		hasResults = false; // reset it
		// Total starts at zero; category counts from nsp:mRslt tags are added to it.
		results.setTotal(resultCount);

		currentResults = results;
		parser.setInput(ins, null);
		boolean found = false;
		String tag = null;
		int parseToken;
		while (tag == null || !tag.equals(targetTag)) {
			parseToken = parser.next();
			tag = parser.getName();

			if (parseToken == XmlPullParser.START_TAG) {

				if (channelExtKey.equals(tag)) {
					Hashtable keyVal = new Hashtable();
					// Page size, start index and search id come from this tag's attributes; the
					// numeric ones throw NumberFormatException when they are not integers.
					copyAllReversed(parser, keyVal);
					String value = (String) keyVal.get(pageSizeKey);
					if (value != null) {
						results.setResultsPerPage(Integer.parseInt(value));
					}
					value = (String) keyVal.get(startIndexKey);
					if (value != null) {
						results.setFirstResultPosition(Integer.parseInt(value));
					}
					value = (String) keyVal.get(searchIdKey);
					if (value != null) {
						sessionId = value;
					}
				} else if (resultsTag.equals(tag)) { // "nsp:mRslt"
					Hashtable keyVal = new Hashtable();
					copyAllReversed(parser, keyVal);
					String value = (String) keyVal.get(categoryKey);

					// A cat of tot sets the total outright from n, while other categories add
					// their n. Example: cat=a n=5 then cat=b n=3 give 8, and a later cat=tot n=20
					// replaces that with 20.
					if (value != null) {
						if (value.equals(totalKey)) {
							value = (String) keyVal.get(countKey);
							results.setTotal(Integer.parseInt(value));
						} else {
							value = (String) keyVal.get(countKey);
							if (value != null) {
								results.setTotal(results.getTotal()
										+ Integer.parseInt(value));
								hasResults = true;
							}
						}
					}
				} else if (targetTag.equals(tag)) {
					found = true;
					break;
				}
			}

			if (parseToken == XmlPullParser.END_DOCUMENT) {
				return false;
			}

			// only a start tag of the target ends the search
			tag = null;
		}
		return found;
	}

	/**
	 * Reads the next result, or returns null at the end.
	 */
	public SearchResult parseResult() {
		// Starts from the item start tag left by the seek or by the previous call. Each child
		// start tag goes to addParameter, and the loop stops on the next item start tag, which the
		// next call steps past. If the document ends mid-item, the partial result is returned and
		// the next call returns null. Errors are logged and rethrown as RuntimeException.
		SearchResult result = new SearchResult();
		try {
			// get next token actually
			boolean isEnd = false;
			int parseToken = parser.next();

			if (parseToken == XmlPullParser.END_DOCUMENT) {
				return null;
			}

			String tag = null;
			if (parseToken == XmlPullParser.END_DOCUMENT) {
				return null;
			}
			while (tag == null || !tag.equals(targetTag)) {

				switch (parseToken) {

				case XmlPullParser.END_DOCUMENT:
					isEnd = true;
					break;
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					if (tag.equals(targetTag)) {
						isEnd = true;
						break;
					}
					addParameter(tag, result);
					break;
				}

				if (isEnd) {
					break;
				}

				tag = null;
				parseToken = parser.next();
			}
		} catch (Exception e) {
			log.logError(e);
			throw new RuntimeException("nokiasearch type result parsing error");
		}

		clearOccurrences();
		finishResult(result);
		
		return result;
	}

	/**
	 * An untyped item gets type ds and is enabled. A typed item is enabled only if
	 * SearchExecutor.findNode finds its type in config.extraParams; otherwise it is disabled and
	 * counted as unranked.
	 */
	private void finishResult(SearchResult result) {
		if ( result == null ) {
			return;
		}
		
		boolean isDisplayed = false;

		String type = (String) result.fields.get("nsp:itemExt@type");
		
		if (type == null) {
			type = "ds";
			result.fields.put("nsp:itemExt@type", type);
			isDisplayed = true;
		} else {
			
			Object displayNode = SearchExecutor.findNode(type,
					config.extraParams);
			if (displayNode != null) {
				isDisplayed = true;
			}

			if (!isDisplayed) {
				currentResults.setUnrankedCount(currentResults.getUnrankedCount() + 1);
			}
		}

		result.setEnabled(isDisplayed);
	}

	/**
	 * inherited
	 */
	public void parseOptions(Hashtable rawOptions, Hashtable options) {
		String value = null;

		String category = config.category;

		String localLabel = LocalLabels.lookupLabel("SYSTEM_LOCAL_LOCAL");

		value = (String) rawOptions.get(titleKey);
		if (value != null) {
			options.put(titleKey, value);
		}

		// For the category named by the SYSTEM_LOCAL_LOCAL label, the phone number becomes the
		// url. The abstract joins street, postal code and city with commas, with no comma after an
		// empty street: "Main 1", "00100", "X" give "Main 1,00100,X". Without a street address
		// nothing further is added.
		if (category.equals(localLabel)) {
			value = (String) rawOptions.get(telKey);
			if (value != null) {
				options.put("url", value);
			}

			value = (String) rawOptions.get(addressKey);
			if (value == null) {
				return;
			}

			String postalCode = (String) rawOptions.get(postalCodeKey);
			if (postalCode != null) {
				if (!value.equals("")) {
					value = value + "," + postalCode;
				} else {
					value = value + postalCode;
				}
			}

			String city = (String) rawOptions.get(cityKey);
			if (city != null) {
				if (!value.equals("")) {
					value = value + "," + city;
				} else {
					value = value + city;
				}
			}

			if (value != null) {
				options.put("abstract", value);
			}
		} else {
			// Other categories take url from link and abstract from description.
			value = (String) rawOptions.get(linkKey);
			if (value != null) {
				options.put("url", value);
			}

			value = (String) rawOptions.get(descriptionKey);
			if (value != null) {
				options.put("abstract", value);
			}
		}

	}

	public void parseFilters(Hashtable rawOptions, Hashtable filters) {
		parseOptions(rawOptions, filters);
	}

	/**
	 * @see ResultParser
	 */
	public String applyConfig(String url, SearchPlugin searchPlugin) {
		// The appended parts start with &, so the URL is expected to carry a query already;
		// searchPlugin is not used.
		StringBuffer sb = new StringBuffer(url);
		sb.append("&p={startPage}");
		sb.append("&i={startIndex}");
		return sb.toString();
	}

}
