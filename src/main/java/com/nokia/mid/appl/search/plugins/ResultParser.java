package com.nokia.mid.appl.search.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AppSettings;
import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.Md5;
import unnamed.TextUtils;

/**
 * Base for the per-plugin result parsers. It holds the per-search state (query, session ID, page)
 * and one KXmlParser that is reused for every response.
 */
public abstract class ResultParser
{
	private static final Logger LOG = new Logger("ResultParser");


	/**
	 * When we parse search result we count each occurrence. And key -> value is <br>
	 * result_node_name -> count_of_that_name We need it to distinguish equal result node names.
	 */
	protected Hashtable occurrenceCounts;


	/** Number of the page being parsed */
	protected int pageNumber = 0;


	/** Parser used for result parsing */
	protected KXmlParser parser;


	/** Target tag name, where result parsing begins */
	protected String targetTag;


	protected SearchPlugin config;


	/** Query parameter name of the session ID */
	protected final String sessionIdKey = "sId";


	/** The user's query text */
	protected String query;


	/** The URL-encoded query */
	protected String encodedQuery;


	/** Session ID */
	protected String sessionId;

	protected String parserName;

	protected SearchResults currentResults;


	public void setQuery(String query)
	{
		this.query = query;
	}


	public String getQuery()
	{
		return query;
	}


	public String extractQuery(String url)
	{
		return extractParameter(url, "q");
	}


	/**
	 * Sets the URL-encoded query
	 */
	public void setEncodedQuery(String encodedQuery)
	{
		this.encodedQuery = encodedQuery;
	}


	/**
	 * Returns the value of the given query parameter of an http URL; any other input is returned as is.
	 */
	public String extractParameter(String url, String param)
	{
		// Only the first "q=" (or other "param=") found anywhere in the URL is used, even when it
		// sits inside a longer parameter name. The value is not URL-decoded: "...?q=cat&p=2" gives
		// "cat".
		String paramName = param + "=";
		String value = null;
		if (url != null && url.indexOf("http://") >= 0)
		{
			int index = url.indexOf(paramName);
			if (index < 0)
			{
				// An http URL without the parameter gives null, not the URL.
				return value;
			}

			value = url.substring(index + paramName.length());
			index = value.indexOf("&");

			if (index < 0)
			{
				return value;
			}

			value = value.substring(0, index);
		}
		else
		{
			value = url;
		}
		return value;
	}

	public ResultParser(String targetTag)
	{
		occurrenceCounts = new Hashtable();
		query = "";
		encodedQuery = "";
		sessionId = "";
		currentResults = null;
		this.targetTag = targetTag;
		parser = new KXmlParser();
	}


	/**
	 * Clears the session ID.
	 */
	public void resetSessionId()
	{
		sessionId = "";
	}


	/**
	 * Sets the number of the page being parsed
	 */
	public void setPageNumber(int pageNumber)
	{
		this.pageNumber = pageNumber;
	}


	public void setConfig(SearchPlugin config)
	{
		this.config = config;
	}


	/**
	 * Returns the URL unchanged by default.
	 */
	public String applyConfig(String url, SearchPlugin config)
	{
		return url;
	}


	/**
	 * Adds the element's attributes as key@name pairs and its text under key.
	 */
	public void addParameter(String key, SearchResult result) throws IOException, XmlPullParserException
	{
		// The first occurrence keeps the bare key; the second becomes "image[2]", and so on.
		// Counts carry over until clearOccurrences().
		int count = countOccurrence(key);

		if (count > 1)
		{
			key = key + "[" + count + "]";
		}

		// Attributes must be copied before nextText(), which moves the parser to the END_TAG,
		// where the attributes can no longer be read.
		copyPrefixed(parser, result.fields, key); // i.e.: if [image] tag and it's count !=1, then image[n]@width= 72 will be pushed. for example

		// The check uses the suffixed key, so resultFields must list "image[2]" for a second image
		// to be kept.
		if (isAllowed(key))
		{
			result.fields.put(key, parser.nextText());
		}
	}

	public abstract SearchResult parseResult() throws IOException, XmlPullParserException;

	public abstract void parseOptions(Hashtable rawOptions, Hashtable options);

	public abstract void parseFilters(Hashtable rawOptions, Hashtable filters);


	/**
	 * Resolves the placeholders in the URL and adds the session ID parameter if we got one earlier.
	 */
	public String buildRequestUrl(String url)
	{
		String result = url;

		// The screen size is only queried when the placeholder is present, and gives for example
		// "240x320".
		if (result.indexOf("{system_screensize}") != -1)
		{
			int[] size = DeviceInfo.getFullScreenSize();
			result = TextUtils.replaceText(result, "{system_screensize}", "" + size[0] + "x" + size[1], true);
		}

		result = TextUtils.replaceText(result, "{system_uid}", AppSettings.getBuildId(), true);
		result = TextUtils.replaceText(result, "{system_phonemodel}", DeviceInfo.getPlatform(), true);
		result = TextUtils.replaceText(result, "{system_firmware}", DeviceInfo.getPlatformVersion(), true);
		result = TextUtils.replaceText(result, "{countryCode}", DeviceInfo.getCountryCode(), true);
		result = TextUtils.replaceText(result, "{networkCode}", DeviceInfo.getOperatorCode(), true);
		result = TextUtils.replaceText(result, "{SIM_NetworkCode}", DeviceInfo.getMnc(), true);
		result = TextUtils.replaceText(result, "{userId}", DeviceInfo.getImeiHash(), true);
		result = TextUtils.replaceText(result, "{appId}", AppSettings.getDeviceModel(), true);
		result = TextUtils.replaceText(result, "{userCountryCode}", AppSettings.getLocation(), true);
		// When {sharedSecretKey} is present, this does a blocking HTTP request on the calling
		// thread.
		result = signUrl(result);

		String lang = DeviceInfo.getLocale();
		if (lang == null)
		{
			// Used when the device reports no locale; a language code set on the plugin overrides
			// both.
			lang = "en-US";
		}

		// Without a config, {language}, {domain} and {domain_prefix} stay in the URL as written.
		if (config != null)
		{
			// Use language code from search source
			String key = config.getLanguageCode();
			if (key != null)
			{
				lang = key;
			}
			result = TextUtils.replaceText(result, "{language}", lang, true);

			String domain = config.getDomain(false); // (locale specific) domain
			// A null domain leaves {domain} in place, while a null prefix is replaced by an empty
			// string.
			if (domain != null)
			{
				result = TextUtils.replaceText(result, "{domain}", domain, true);
			}

			String prefix = config.getDomain(true); // domain's prefix
			if (prefix == null)
			{
				prefix = "";
			}
			result = TextUtils.replaceText(result, "{domain_prefix}", prefix, true);
		}

		if (sessionId != "")
		{
			// Appended with "&", so the URL must already carry a query part.
			result = result + "&" + sessionIdKey + "=" + sessionId;
		}

		return result;
	}


	/**
	 * Replaces the shared secret placeholder with a hash of the configured signing key and the text loaded from the signing URL.
	 */
	private String signUrl(String url)
	{
		String result = url;

		// config must be set here. The MD5 digest string is hex-encoded again and lowercased
		// before substitution.
		if (result.indexOf("{sharedSecretKey}") > -1)
		{
			String secret = fetchText(config.signingUrl);
			String hash = Md5.digestToString((config.signingKey + secret).getBytes());
			hash = new String(Md5.toHex(hash.getBytes())).toLowerCase();
			result = TextUtils.replaceText(result, "{sharedSecretKey}", hash, true);
		}

		return result;
	}


	/**
	 * Returns null for a null URL, and "" for a non-200 response or an IOException. Each byte
	 * becomes one char, with no charset decoding.
	 */
	private String fetchText(String url)
	{
		if (url == null)
		{
			return null;
		}

		HttpConnection hc = null;
		InputStream in = null;
		try
		{
			hc = (HttpConnection) Connector.open(url);
			hc.setRequestMethod("GET");

			int responseCode = hc.getResponseCode();

			if (responseCode != HttpConnection.HTTP_OK)
			{
				return "";
			}
			StringBuffer text = new StringBuffer();

			in = hc.openInputStream();
			int ch;
			while ((ch = in.read()) != -1)
			{
				text.append((char) ch);
			}
			return text.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (hc != null)
			{
				try
				{
					hc.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return "";
	}


	/**
	 * Reads the response until the configured target tag is found.
	 * @param in response input stream.
	 * @return true if found target tag.
	 */
	public boolean seekTargetTag(SearchResults results, InputStream in) throws IOException, XmlPullParserException
	{
		String tagName = null;
		int eventType;

		// Drops any previous input before the new stream is attached.
		parser.setInput(null);
		parser.setInput(in, null);

		do
		{
			// Matches config.parser.targetTag, not this.targetTag. On true, the parser is still on
			// the target START_TAG, so the caller reads its attributes and children next. Returns
			// false at the end of the document.
			if (tagName != null && tagName.equals(config.parser.targetTag))
			{
				return true;
			}

			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				tagName = parser.getName();
				LOG.log(" tag= " + tagName);
			}
			else
			{
				tagName = null;
			}
		}
		while (eventType != XmlPullParser.END_DOCUMENT);
		return false;
	}


	/**
	 * Pushes [key@tag=value] pairs into result.
	 */
	public void copyPrefixed(KXmlParser in, Hashtable result, String key)
	{
		if (in == null || result == null)
		{
			return;
		}

		int count = in.getAttributeCount();

		for (int i = 0; i < count; i++)
		{
			String tag = key + "@" + in.getAttributeName(i);
			String value = in.getAttributeValue(i);

			if (isAllowed(tag))
			{
				result.put(tag, value);
			}
		}
	}

	/**
	 * Clear occurrences table. Is used for resetting calculation of similar tags occurrences.
	 */
	public void clearOccurrences()
	{
		occurrenceCounts.clear();
	}

	/*
	 * Increases the occurrence count for specified tag name.
	 */
	public int countOccurrence(String name)
	{
		// Counts are stored as strings. The first call for a name returns 1.
		int count = 1;
		String value = (String) occurrenceCounts.get(name);

		if (value != null)
		{
			count = Integer.parseInt(value);
			count++;
			occurrenceCounts.remove(name);
			occurrenceCounts.put(name, "" + count);
		}
		else
		{
			occurrenceCounts.put(name, "" + count);
		}
		return count;
	}


	/**
	 * Checks whether the key is among the configured result fields.
	 * @param key prefixed field
	 */
	public boolean isAllowed(String key)
	{
		if (key == null)
		{
			return false;
		}

		// config must be set before any field is checked.
		if (config.resultFields.indexOf(key) >= 0)
		{
			return true;
		}
		return false;
	}


	/**
	 * Copies all attributes as [name=value] pairs.
	 */
	public void copyAllReversed(KXmlParser in, Hashtable result)
	{
		if (in == null || result == null)
		{
			return;
		}

		int count = in.getAttributeCount();
		// Runs last to first, so with duplicate attribute names the first one in the document
		// wins.
		for (int i = count - 1; i >= 0; i--)
		{
			result.put(in.getAttributeName(i), in.getAttributeValue(i));
		}
	}
}
