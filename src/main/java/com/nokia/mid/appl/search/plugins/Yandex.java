/*
 * Parses a response whose results are group elements. seekTargetTag reads the whole stream into a
 * string, strips the hlword highlight tags and newlines, and creates a fresh parser over the
 * cleaned text. It reads the page size from grouping, the total from a found element with priority
 * all and the first position from page, stopping at the first group start tag. parseResult
 * collects each group's allowed child elements. buildRequestUrl signs the request when the URL
 * contains {yandex_password}, using a time fetched from the configured signing URL.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.Md5;
import unnamed.PluginXmlParser;
import unnamed.TextUtils;

/**
 * This class is responsible for retrieving data from xml response returned by
 * the server. It then stores it in SearchResult objects. It handles the
 * Yandex response set, whose results are <code>group</code> elements.
 */
public class Yandex extends ResultParser {
	protected final String titleKey = "title";

	protected final String urlKey = "url";

	protected final String abstractKey = "abstract";

	private SearchResults resultSink = null;

	/**
	 * While pageCounted is false, each parseResult call writes the running parsedCount as the
	 * results per page, overriding the groups-on-page value; both are reset per response.
	 */
	private boolean pageCounted = false;

	private int parsedCount = 0;

	public Yandex() {
		super("group");
		parserName = "Yandex";

	}

	/**
	 * Seeks to the first result tag and reads the paging data.
	 */
	public boolean seekTargetTag(SearchResults results, InputStream ins)
			throws IOException, XmlPullParserException {
		parser.setInput(null);
		parsedCount = 0;
		pageCounted = false;

		StringBuffer buffer = new StringBuffer();
		int ch = 0;

		// The raw bytes are gathered into a string so the highlight markup can be removed as text
		// before parsing.
		while (ch != -1) {
			ch = ins.read();
			buffer.append((char) ch);
		}

		String content = buffer.toString();
		// With the hlword tags gone, highlighted words stay plain text inside their parent
		// element. nextText throws on a nested start tag, so this lets it read each field as one
		// string.
		content = TextUtils.removeText(content,
				"<hlword priority=\"strict\">", true);
		content = TextUtils.removeText(content,
				"<hlword priority=\"phrase\">", true);
		content = TextUtils
				.removeText(content, "<hlword priority=\"all\">", true);
		content = TextUtils.removeText(content, "\n", true);
		content = TextUtils.removeText(content, "</hlword>", true);

		ByteArrayInputStream bis = new ByteArrayInputStream(content.getBytes());

		try {
			// Replaces the inherited parser; parseResult continues on this one.
			this.parser = PluginXmlParser.createParser(bis);

			resultSink = results;

			String tag = null;

			int token;

			while (tag == null || !tag.equals(this.targetTag)) {
				token = this.parser.next();

				if (token == XmlPullParser.START_TAG) {
					tag = this.parser.getName();
					Hashtable map = new Hashtable();
					String value = null;

					if ("grouping".equals(tag)) {
						copyAllReversed(parser, map);

						value = (String) map.get("groups-on-page");

						if (value != null) {
							results.setResultsPerPage(Integer.parseInt(value));
						}

					} else if ("found".equals(tag)) {
						copyAllReversed(parser, map);

						value = (String) map.get("priority");

						if (value != null && value.equals("all")) {
							// The total is the element's text, not an attribute.
							results.setTotal(Integer.parseInt(parser.nextText()));
						}

					} else if ("page".equals(tag)) {
						copyAllReversed(parser, map);

						value = (String) map.get("first");

						if (value != null) {
							results.setFirstResultPosition(Integer
									.parseInt(value));
						}
					}

				} else {
					tag = null;
				}

				if (token == XmlPullParser.END_DOCUMENT) {
					return false;
				}

			}

			return true;
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the next result, or returns null at the end.
	 */
	public SearchResult parseResult() {

		SearchResult result = new SearchResult();
		// Returns null only when the first token is the end of the document. Otherwise it stores
		// the text of allowed child elements until the next group start tag or the document end,
		// with suffixes such as title[2] when countOccurrence gives 2. Errors become a
		// RuntimeException.
		try {
			// get next token actually
			boolean isEnd = false;
			int token = this.parser.next();
			if (token == XmlPullParser.END_DOCUMENT) {
				return null;
			}

			String tag = "";

			while (!tag.equals(this.targetTag)) {

				switch (token) {
				case XmlPullParser.END_DOCUMENT:
					isEnd = true;
					break;
				case XmlPullParser.START_TAG:
					tag = this.parser.getName();

					if (tag.equals(this.targetTag)) {
						isEnd = true;
						break;
					}

					int count = countOccurrence(tag);
					if (count > 1) {
						tag = tag + "[" + count + "]";
					}
					if (isAllowed(tag)) {
						result.fields.put(tag, parser.nextText());
					}
					break;
				}

				if (isEnd) {
					break;
				}

				token = this.parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Yandex parser exception");
		}

		if (!pageCounted) {
			parsedCount++;
			resultSink.setResultsPerPage(parsedCount);
		}

		clearOccurrences();
		return result;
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

	/**
	 * @see ResultParser
	 */

	public String buildRequestUrl(String url) {

		// When {yandex_password} appears, the fetched server time replaces {timeNow}. The password
		// is the lowercased Md5.toHex text of the Md5.digestToString result over the signing key
		// followed by that time. The time is fetched over HTTP on the calling thread.
		String key = config.signingKey;

		String returnUrl = super.buildRequestUrl(url);

		if (returnUrl.indexOf("{yandex_password}") != -1) {
			String serverTime = fetchServerTime(config.signingUrl);
			returnUrl = TextUtils.replaceText(returnUrl, "{timeNow}",
					serverTime, true);

			String digest = Md5.digestToString((key + serverTime)
					.getBytes());
			String password = new String(Md5.toHex(digest
					.getBytes()));
			password = password.toLowerCase();
			returnUrl = TextUtils.replaceText(returnUrl, "{yandex_password}",
					password, true);

		}

		return returnUrl;
	}

	// fetches the server time found between <time> and </time> in the response
	private String fetchServerTime(String url) {
		// Returns null without a signing URL, and an empty string on a non-OK status, a missing
		// tag pair or an IOException.
		if (url == null) {
			return null;
		}

		HttpConnection conn = null;
		String timeNow = "";
		try {

			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {

				StringBuffer buffer = new StringBuffer();
				InputStream ins = conn.openInputStream();
				try {
					int ch = 0;

					while (ch != -1) {
						ch = ins.read();
						buffer.append((char) ch);
					}
				} finally {
					if (ins != null) {
						try {
							ins.close();
						} catch (Exception e) {
						}
					}
				}

				String response = buffer.toString();
				// Lowercasing makes the tag search case-insensitive and also applies to the
				// returned time text.
				response = response.toLowerCase();

				String start = "<time>";
				String end = "</time>";
				int startPos = response.indexOf(start);
				int endPos = response.indexOf(end);

				if (startPos != -1 && endPos != -1) {
					timeNow = response.substring(startPos + start.length(), endPos);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}

		}

		return timeNow;
	}

}
