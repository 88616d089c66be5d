package com.nokia.mid.appl.search.plugins;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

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

	private boolean pageCounted = false;

	private int parsedCount = 0;

	public Yandex() {
		super("group");
		parserName = "Yandex";

	}

	/**
	 * Description: seek to the result tag;;<BR>
	 */
	public boolean seekTargetTag(SearchResults results, InputStream ins)
			throws IOException, XmlPullParserException {
		parser.setInput((Reader) null);
		parsedCount = 0;
		pageCounted = false;

		StringBuffer buffer = new StringBuffer();
		int val = 0;

		while (val != -1) {
			val = ins.read();
			buffer.append((char) val);
		}

		String content = buffer.toString();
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
			this.parser = PluginXmlParser.createParser(bis);

			resultSink = results;

			String tag = null;

			// parser event types: 1 = end of document, 2 = start tag
			int token = 2;

			while (tag == null || !tag.equals(this.targetTag)) {
				token = this.parser.next();

				if (token == 2) {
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

				if (token == 1) {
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
	 * Description: moves the pull parser to wanted tag;;<BR>
	 */
	public SearchResult parseResult() {

		SearchResult result = new SearchResult();
		try {
			// get next token actually
			boolean isEnd = false;
			int token = 2;

			token = this.parser.next();
			if (token == 1) {
				return null;
			}

			String tag = "";

			while (!tag.equals(this.targetTag)) {

				switch (token) {
				case 1:
					isEnd = true;
					break;
				case 2:
					tag = this.parser.getName();

					if (tag.equals(this.targetTag)) {
						isEnd = true;
						break;
					}

					int occured = countOccurrence(tag);
					if (occured > 1) {
						tag = tag + "[" + occured + "]";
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
		} catch (Exception xx) {
			xx.printStackTrace();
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
		String value;
		value = (String) rawOptions.get(titleKey);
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

	public String buildRequestUrl(String query) {

		String startIndex = config.signingKey;

		String returnUrl = super.buildRequestUrl(query);

		if (returnUrl.indexOf("{yandex_password}") != -1) {
			String tsForward = fetchServerTime(config.signingUrl);
			String timeStamp4Parse = tsForward;
			returnUrl = TextUtils.replaceText(returnUrl, "{timeNow}",
					timeStamp4Parse, true);

			String unwrapped = Md5.digestToString((startIndex + tsForward)
					.getBytes());
			String encryptedPassword = new String(Md5.toHex(unwrapped
					.getBytes()));
			encryptedPassword = encryptedPassword.toLowerCase();
			returnUrl = TextUtils.replaceText(returnUrl, "{yandex_password}",
					encryptedPassword, true);

		}

		return returnUrl;
	}

	// fetches the server time found between <time> and </time> in the response
	private String fetchServerTime(String sUrl) {
		if (sUrl == null) {
			return null;
		}

		HttpConnection conn = null;
		String timeNow = "";
		try {

			conn = (HttpConnection) Connector.open(sUrl);
			conn.setRequestMethod("GET");

			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {

				StringBuffer buffer = new StringBuffer();
				InputStream ins = conn.openInputStream();
				try {
					int val = 0;

					while (val != -1) {
						val = ins.read();
						buffer.append((char) val);
					}
				} finally {
					if (ins != null) {
						try {
							ins.close();
						} catch (Exception e) {
						}
					}
				}

				String out = buffer.toString();
				out = out.toLowerCase();

				String start = "<time>";
				String end = "</time>";
				int s = out.indexOf(start);
				int e = out.indexOf(end);

				if (s != -1 && e != -1) {
					timeNow = out.substring(s + start.length(), e);
				}
			}
		} catch (IOException e2) {
			e2.printStackTrace();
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
