/*
 * Parses a response whose root ResultSet element carries the totalResultsAvailable,
 * totalResultsReturned and firstResultPosition attributes and whose results are Result elements.
 * seekTargetTag reads those attributes and stops on the first Result start tag. Each parseResult
 * call must start on a Result start tag; it reads the children token by token and leaves the
 * parser one token past the closing Result tag. It returns null once that token is the ResultSet
 * end tag. buildRequestUrl fills the {region} placeholder from the stored location.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AppSettings;
import unnamed.CountryCodes;
import unnamed.TextUtils;

/**
 * This class is responsible for retrieving data from xml response returned by
 * the server. It then stores it in SearchResult objects. It handles the
 * Yahoo response set: a <code>ResultSet</code> element carrying the paging
 * attributes, followed by <code>Result</code> elements.
 */
public class Yahoo extends ResultParser {
	protected final String titleKey = "Title";
	protected final String urlKey = "Url";
	protected final String clickUrlKey = "ClickUrl";
	protected final String summaryKey = "Summary";
	/**
	 * Token after the last parsed Result; -1 before the first call.
	 */
	private int parseState = -1;

	public Yahoo() {

		super("Result");
		parserName = "Yahoo";
	}

	/**
	 * Seeks to the first result tag and reads the paging data.
	 */
	public boolean seekTargetTag(SearchResults results, InputStream ins)
			throws IOException, XmlPullParserException {
        
		// Adds Width and Height to the configured result fields each time a response is parsed.
		config.resultFields.addElement("Width");
		config.resultFields.addElement("Height");
		
		parser.setInput(null);
		parser.setInput(ins, null);
		String tag = null;

		// Skips to the first start tag, which must be ResultSet; all three paging attributes must
		// be present integers or parsing throws.
		for (int parseToken = parser.next(); parseToken != XmlPullParser.START_TAG; parseToken = parser
				.next())
			;
		parser.require(XmlPullParser.START_TAG, null, "ResultSet");
		results.setTotal(Integer.parseInt(parser.getAttributeValue(null,
				"totalResultsAvailable")));
		results.setResultsPerPage(Integer.parseInt(parser.getAttributeValue(
				null, "totalResultsReturned")));
		results.setFirstResultPosition(Integer.parseInt(parser
				.getAttributeValue(null, "firstResultPosition")));

		for (int parseToken; tag == null || !tag
				.equals(config.parser.targetTag);) {
			parseToken = parser.next();
			if (parseToken == XmlPullParser.START_TAG)
				tag = parser.getName();
			else
				tag = null;
			if (parseToken == XmlPullParser.END_DOCUMENT)
				return false;
		}

		return true;
	}

	/**
	 * Reads the next result, or returns null at the end.
	 */
	public SearchResult parseResult() throws IOException, XmlPullParserException {

		// The token after the last Result end tag is the ResultSet end tag, which means there are
		// no more results.
		if (parseState == XmlPullParser.END_TAG
				&& "ResultSet".equals(parser.getName())) {
			return null;
		}

		SearchResult result = new SearchResult();
		String pathPrefix = null;

		parser.require(XmlPullParser.START_TAG, null, targetTag);

		parseState = parser.nextToken();

		while (true) {
			String tagName = parser.getName();

			// nextToken visits every token kind, but values are stored only for start tags. Cache
			// subtrees are skipped. Thumbnail start and end tokens toggle a Thumbnail/ prefix, so
			// its children are keyed like Thumbnail/Url without occurrence suffixes.
			if (targetTag.equals(tagName)) {
				break;
			} else if ("Cache".equals(tagName)) {
				parser.skipSubTree();
			} else if ("Thumbnail".equals(tagName)) {
				if (parseState == XmlPullParser.START_TAG) {
					pathPrefix = "Thumbnail/";
				} else {
					pathPrefix = null;
				}
			} else {
				if (parseState == XmlPullParser.START_TAG) {
					String value = parser.nextText();

					// Converts bytes to kilobytes rounded up to one decimal: 1500 gives
					// ceil(14.65)/10 = 1.5. A non-numeric size is kept as it is.
					if ("FileSize".equals(tagName)) {
						try {
							double sizeKB = Math
									.ceil(Double.parseDouble(value) / 1024.0
											* 10) / 10;
							value = "" + sizeKB;
						} catch (Exception e) {

						}
					}

					if (pathPrefix != null) {
						tagName = pathPrefix + tagName;

					} else {
						int count = countOccurrence(tagName);

						if (count > 1) {
							tagName = tagName + "[" + count + "]";
						}
					}

					if (isAllowed(tagName)) {
						result.fields.put(tagName, value);
					}
				}

			}

			parseState = parser.nextToken();
		}

		// The closing Result tag must follow; the token after it becomes parseState for the next
		// call's end check.
		parser.require(XmlPullParser.END_TAG, null, targetTag);
		parseState = parser.nextToken();

		clearOccurrences();
		return result;
	}

	/**
	 * @see ResultParser
	 */
	public void parseOptions(Hashtable rawOptions, Hashtable options) {
		// ClickUrl serves as the url only when Url is missing.
		String value = (String) rawOptions.get(titleKey);
		if (value != null) {
			options.put("title", value);
		}
		value = (String) rawOptions.get(urlKey);
		if (value != null) {
			options.put("url", value);
		} else {
			value = (String) rawOptions.get(clickUrlKey);
			if (value != null) {
				options.put("url", value);
			}
		}
		value = (String) rawOptions.get(summaryKey);
		if (value != null) {
			options.put("abstract", value);
		}
	}

	/**
	 * @see ResultParser
	 */
	public void parseFilters(Hashtable rawOptions, Hashtable filters) {
		parseOptions(rawOptions, filters);
	}

	String[] regionCodes = { "ar", "au", "at", "br", "ca", "ct", "dk", "fi",
			"fr", "de", "in", "id", "it", "my", "mx", "nl", "no", "ph", "ru",
			"sg", "es", "se", "ch", "th", "ie", "uk", "us" };

	public String buildRequestUrl(String url) {
		String returnUrl = super.buildRequestUrl(url);
		// The location becomes a lowercase ISO code via CountryCodes, and unsupported codes fall
		// back to us. {region} is replaced only when it is present.
		String region = AppSettings.getLocation();
		region = CountryCodes.getInstance().getIsoByCode(region).toLowerCase();
		region = findSupportedRegion(region);
		if (returnUrl.indexOf("{region}") != -1) {
			returnUrl = TextUtils.replaceText(returnUrl, "{region}", region,
					true);
		}
		return returnUrl;
	}

	// returns the supported region code matching the given one, "us" otherwise
	private String findSupportedRegion(String region) {

		for (int i = 0; i < regionCodes.length; i++) {
			if (regionCodes[i].equalsIgnoreCase(region)) {
				return regionCodes[i];
			}
		}

		return "us";
	}

}
