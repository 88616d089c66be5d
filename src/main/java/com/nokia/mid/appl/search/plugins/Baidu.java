/*
 * Turns a search response into SearchResult items through the inherited pull parser. seekTargetTag
 * buffers the stream and makes one pass for the new_question_url text. It then rewinds and makes a
 * second pass to the first known section tag, whose count, offset and total attributes set the
 * paging. Repeated parseResult calls resume from the token kept in parseState and return ad
 * entries, one disabled synthetic IKnow entry before the first web result, and one item per target
 * tag. finishResult types the items of the IKnowResults section.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.DeviceInfo;
import unnamed.Md5;
import unnamed.TextUtils;

public class Baidu extends ResultParser {
	protected final String titleKey = "title";
	protected final String urlKey = "url";
	protected final String abstractKey = "abstract";
	
	final String adTitleKey = "adtitle";
	final String adUrlKey = "adurl";
	
	private final String advertisementType = "advertisement";
	private final String iKnowType = "IKnow";
	private final String iKnowBestType = "IKnowResultBest";
	private final String iKnowAllType = "IKnowResultAll";
	
	private final String webResultsTag = "WebResults";
	
	private final String iKnowResultsTag = "IKnowResults";
	
	private final String tieBarResultsTag = "TieBarResults";
	private final String imageResultsTag = "ImageResults";

	private final String newsResultsTag = "NewsResults";
	

	/**
	 * Section whose tag seekTargetTag stopped on. The loop assigns each candidate before
	 * comparing, so if the target tag is reached before any section tag, this is left as
	 * NewsResults.
	 */
	private String currentSection = "";
	
	/**
	 * Whole response kept in memory so it can be parsed twice; reset() rewinds it to the first
	 * byte.
	 */
	private ByteArrayInputStream inputBuffer = null;

	private String newQuestionUrl = "";
	private final String newQuestionUrlKey = "new_question_url";
	
	private boolean iKnowResultAdded = false;
	
	public Baidu() {
		super("result");
		parserName = "Baidu";
		
	}
	
	/**
	 * Token at which parsing stopped. It persists between parseResult calls, so each call resumes
	 * where the last item ended. The START_TAG reset in seekTargetTag makes the first call inspect
	 * the tag the seek stopped on.
	 */
	int parseState = XmlPullParser.START_TAG;

	private final String haveBestKey = "have_best";

	/** finds target tag in doc */
	public boolean seekTargetTag(SearchResults results, InputStream ins)
			throws IOException, XmlPullParserException {
		currentResults = results;
		parseState = XmlPullParser.START_TAG;
		iKnowResultAdded = false;
		
		parser.setInput(null);
		String[] sections = {webResultsTag,imageResultsTag,tieBarResultsTag,iKnowResultsTag,newsResultsTag};
		String tag = null;
		boolean found = false;
		
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int len;
		byte[] buffer = new byte[100];
		while ((len = ins.read(buffer)) > 0) {
			buf.write(buffer, 0, len);
		}
		inputBuffer = new ByteArrayInputStream(buf.toByteArray());
		parser.setInput(inputBuffer, null);
		// First pass: the text of the last new_question_url element, or null. It reads to
		// END_DOCUMENT, which is why the buffer is reset and set as input again before the second
		// pass.
		newQuestionUrl = findNewQuestionUrl(parser);
		inputBuffer.reset();
		parser.setInput(inputBuffer, null);
		while (tag == null || !tag.equals(targetTag)) {
			int parseToken = parser.next();
			tag = parser.getName();
			
			if (parseToken == XmlPullParser.START_TAG) {
				// Example: <WebResults count="10" offset="0" total="250"> sets 10 per page, first
				// position 0 and total 250, then ends the seek.
				for (int i=0; i<sections.length; i++) {
					currentSection = sections[i];
					if (currentSection.equals(tag)) {
						int attributeCount = parser.getAttributeCount();
						
						for (int y = 0; y < attributeCount; y++) {
							
							String attrName = parser.getAttributeName(y);
							String attrVal = parser.getAttributeValue(y);
							
							if (attrName.equals("count")) {
								results.setResultsPerPage(Integer.parseInt(attrVal));
							} else if (attrName.equals("offset")) {
								results.setFirstResultPosition(Integer.parseInt(attrVal));
							} else if (attrName.equals("total")) {
								results.setTotal(Integer.parseInt(attrVal));
							}
						}
						found = true;
						break;
					}
				}
			} else {
				// Clearing tag on other tokens keeps an end tag named like the target from ending
				// the loop.
				tag = null;
			}
			
			if (found) {
				break;
			}
			
			if (parseToken == XmlPullParser.END_DOCUMENT) {
				return false;
			}
			
		}
		return true;
	}

	/**
	 * @see ResultParser
	 */
	public String extractQuery(String url) {
		return this.query;
	}

	private String findNewQuestionUrl(KXmlParser parser) throws IOException,
			XmlPullParserException {
		String ret = null;

		int parseToken = parser.next();

		while (parseToken != XmlPullParser.END_DOCUMENT) {
			switch (parseToken) {
			case XmlPullParser.START_TAG: {
				String tag = parser.getName();
				if (tag.equals(newQuestionUrlKey)) {
					ret = parser.nextText();
				}
			}
				break;
			}
			parseToken = parser.next();
		}

		return ret;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}

	/**
	 * Fills {baidu_phonemodel} in the base URL with the text Md5.toHex gives for the platform
	 * string's bytes.
	 */
	public String buildRequestUrl(String url) {
		String requestUrl = super.buildRequestUrl(url);
		byte[] hexPlatform = Md5.toHex(DeviceInfo.getPlatform().getBytes());
		requestUrl = TextUtils.replaceText(
				requestUrl, "{baidu_phonemodel}",
				new String(hexPlatform), true);

		return requestUrl;
	}

	/**
	 * Returns null once END_DOCUMENT is reached. An adtitle start tag yields an ad counted as
	 * unranked. The first target tag of the WebResults section yields the synthetic IKnow entry
	 * without advancing the parser, so the next call reads the real item at the same tag. Other
	 * target tags go to readItem. Any exception becomes a RuntimeException.
	 */
	public SearchResult parseResult() {

		SearchResult result = new SearchResult();
		try {
			if (parseState == XmlPullParser.END_DOCUMENT) {
				return null;
			}

			boolean found = false;

			while (true) {
				switch (parseState) {
				case XmlPullParser.END_DOCUMENT:
					return null; // bail out

				case XmlPullParser.START_TAG: {
					String name = parser.getName();

					if (name.equals(adTitleKey)) {
						SearchResult adResult = parseAdResult();
						if (adResult != null) {
							currentResults.setUnrankedCount(currentResults.getUnrankedCount()+1);
							return finishResult(adResult);
						}
						break;
					}
					if (name.equals(targetTag)) {
						if (currentSection.equals(webResultsTag) && !iKnowResultAdded) {
							result = makeIKnowResult();
							currentResults.setUnrankedCount(currentResults.getUnrankedCount()+1);
							iKnowResultAdded = true;
							found = true;
							break;
						}
						result = readItem();
						if (result != null) {
							found = true;
						}
						break;
					}
					break;
				}

				default:
					break;
				}

				if (found) {
					break;
				}

				parseState = parser.next();
			}
		} catch (Exception e) {
			throw new RuntimeException("Baidu parser exception");
		}
		return finishResult(result);
	}

	/**
	 * Reads the children of the current item until the next target or adtitle start tag, or the
	 * document end, and leaves parseState on that token. A repeated name gets its count: when
	 * countOccurrence returns 2 for title, the key is title[2]. Only allowed names and have_best
	 * keep their text.
	 */
	private SearchResult readItem() throws IOException, XmlPullParserException {

		SearchResult result = new SearchResult();

		String tag = "";
		parseState = parser.next();
		boolean done = false;
		while (!tag.equals(targetTag) && !tag.equals(adTitleKey)) {

			switch (parseState) {
			case XmlPullParser.END_DOCUMENT:
				done = true;
				break;

			case XmlPullParser.START_TAG: {
				tag = parser.getName();
				if (tag.equals(targetTag) || tag.equals(adTitleKey)) {
					done = true;
					break;
				}

				int count = countOccurrence(tag);

				if (count > 1) {
					tag = tag + "[" + count + "]";
				}
				// Called while the parser still sits on the start tag, before nextText moves past
				// it.
				copyPrefixed(parser, result.fields, tag);
				if (isAllowed(tag) || tag.equals(haveBestKey)) {
					result.fields.put(tag, parser.nextText());
				}

				break;
			}

			default:
				break;
			}

			if (done) {
				break;
			}

			parseState = parser.next();
		}

		return result;
	}

	/**
	 * Clears occurrence counts for the next item. Untyped results from the IKnowResults section
	 * become IKnowResultBest when have_best is "true" and IKnowResultAll for any other value. They
	 * also receive the new-question URL when it is non-empty. Typed entries such as ads pass
	 * through unchanged.
	 */
	private SearchResult finishResult(SearchResult result) {
		clearOccurrences();
		if (result != null && result.fields.get("nsp:itemExt@type") == null) { // It's not ads
			if (currentSection.equals(iKnowResultsTag)) {
				String haveBest = (String) result.fields.get(haveBestKey);
			    if (haveBest != null) {
			    	if (haveBest.equals("true")) {
			    		result.fields.put("nsp:itemExt@type", iKnowBestType);
			    	} else {
			    		result.fields.put("nsp:itemExt@type", iKnowAllType);
			    	}
			    }
			    if (newQuestionUrl != null && !newQuestionUrl.equals("")) {
					result.fields.put(newQuestionUrlKey, newQuestionUrl);
				}
			}
			
		}
		return result;
	}
	
	private final String iKnowUrlTemplate = "http://nokia.baidu.com:8088/mose/s?from=128d&tn=nokiaiknows&word={searchTerms}&pn={startIndex}&rn=10&srt=50&ua=nokia{baidu_phonemodel}&uid=nokia{userId}&pgid=0x2000A207&ct=0&dq={userCountryCode}";
	
	/**
	 * Disabled entry titled with the raw query; only {searchTerms} in the template is filled, with
	 * the encoded query.
	 */
	private SearchResult makeIKnowResult() {
		SearchResult r = new SearchResult();
		r.fields.put("nsp:itemExt@type", iKnowType);
		String iKnowUrl = TextUtils.replaceText(iKnowUrlTemplate,
				"{searchTerms}", encodedQuery, true);
		r.fields.put(urlKey, iKnowUrl);

		r.fields.put(titleKey, query);
		
		r.setEnabled(false);
		
		return r;
	}
	
	/**
	 * Takes the adtitle text as the title and the text of the very next element as the url, so the
	 * url element must follow directly. parseState is then advanced one token so parseResult
	 * resumes after the ad.
	 */
	private SearchResult parseAdResult() throws IOException, XmlPullParserException {
		// look for: adtitle
		if (!parser.getName().equals(adTitleKey)) {
			return null;
		}
		SearchResult result = new SearchResult();
		String title = parser.nextText();
		result.fields.put("nsp:itemExt@type", advertisementType);
		parser.nextTag();
		String url = parser.nextText();
		result.fields.put(titleKey, title);
		result.fields.put(urlKey, url);
		
		if (result != null) {
			parseState = parser.next();
			result.setEnabled(false);
			
			return finishResult(result);
		}

		return null;
	}

	/**
	 * @see ResultParser
	 */
	public void parseOptions(Hashtable rawOptions, Hashtable options) {
		String value = (String) rawOptions.get(titleKey);
		if (value != null) {
			options.put(titleKey, value);
		}
		value = (String) rawOptions.get(urlKey);
		if (value != null) {
			options.put(urlKey, value);
		}
		value = (String) rawOptions.get(abstractKey);
		if (value != null) {
			options.put(abstractKey, value);
		}
	}

	/**
	 * @see ResultParser
	 */
	public void parseFilters(Hashtable rawOptions, Hashtable filters) {
		parseOptions(rawOptions, filters);
	}
}
