package com.nokia.mid.appl.search.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.AppSettings;
import unnamed.DeviceInfo;
import unnamed.Logger;
import unnamed.Md5;
import unnamed.TextUtils;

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
		String paramName = param + "=";
		String sessionId = null;
		if (url != null && url.indexOf("http://") >= 0)
		{
			int index = url.indexOf(paramName);
			if (index < 0)
			{
				return sessionId;
			}

			sessionId = url.substring(index + paramName.length());
			index = sessionId.indexOf("&");

			if (index < 0)
			{
				return sessionId;
			}

			sessionId = sessionId.substring(0, index);
		}
		else
		{
			sessionId = url;
		}
		return sessionId;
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
	public void setPageNumber(int limit)
	{
		pageNumber = limit;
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
		int count = countOccurrence(key);

		if (count > 1)
		{
			key = key + "[" + count + "]";
		}

		copyPrefixed(parser, result.fields, key); // i.e.: if [image] tag and it's count !=1, then image[n]@width= 72 will be pushed. for example

		if (isAllowed(key))
		{
			String value = parser.nextText();
			result.fields.put(key, value);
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
		String buildId = url;

		if (buildId.indexOf("{system_screensize}") != -1)
		{
			int[] size = DeviceInfo.getFullScreenSize();
			buildId = TextUtils.replaceText(buildId, "{system_screensize}", "" + size[0] + "x" + size[1], true);
		}

		buildId = TextUtils.replaceText(buildId, "{system_uid}", AppSettings.getBuildId(), true);
		buildId = TextUtils.replaceText(buildId, "{system_phonemodel}", DeviceInfo.getPlatform(), true);
		buildId = TextUtils.replaceText(buildId, "{system_firmware}", DeviceInfo.getPlatformVersion(), true);
		buildId = TextUtils.replaceText(buildId, "{countryCode}", DeviceInfo.getCountryCode(), true);
		buildId = TextUtils.replaceText(buildId, "{networkCode}", DeviceInfo.getOperatorCode(), true);
		buildId = TextUtils.replaceText(buildId, "{SIM_NetworkCode}", DeviceInfo.getMnc(), true);
		buildId = TextUtils.replaceText(buildId, "{userId}", DeviceInfo.getImeiHash(), true);
		buildId = TextUtils.replaceText(buildId, "{appId}", AppSettings.getDeviceModel(), true);
		buildId = TextUtils.replaceText(buildId, "{userCountryCode}", AppSettings.getLocation(), true);
		buildId = signUrl(buildId);

		String lang = DeviceInfo.getLocale();
		if (lang == null)
		{
			lang = "en-US";
		}

		if (config != null)
		{
			// Use language code from search source
			String key = config.getLanguageCode();
			if (key != null)
			{
				lang = key;
			}
			buildId = TextUtils.replaceText(buildId, "{language}", lang, true);

			String domain = config.getDomain(false); // (locale specific) domain
			if (domain != null)
			{
				buildId = TextUtils.replaceText(buildId, "{domain}", domain, true);
			}

			String prefix = config.getDomain(true); // domain's prefix
			if (prefix == null)
			{
				prefix = "";
			}
			buildId = TextUtils.replaceText(buildId, "{domain_prefix}", prefix, true);
		}

		if (sessionId != "")
		{
			buildId = buildId + "&" + sessionIdKey + "=" + sessionId;
		}

		return buildId;
	}


	/**
	 * Replaces the shared secret placeholder with a hash of the configured signing key and the text loaded from the signing URL.
	 */
	private String signUrl(String url)
	{
		String uuid = url;

		if (uuid.indexOf("{sharedSecretKey}") > -1)
		{
			String enterText = fetchText(config.signingUrl);
			String domain = config.signingKey;
			String hash = Md5.digestToString((domain + enterText).getBytes());
			hash = new String(Md5.toHex(hash.getBytes())).toLowerCase();
			uuid = TextUtils.replaceText(uuid, "{sharedSecretKey}", hash, true);
		}

		return uuid;
	}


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

			int res = hc.getResponseCode();

			if (res != HttpConnection.HTTP_OK)
			{
				return "";
			}
			StringBuffer tmp = new StringBuffer();

			in = hc.openInputStream();
			int ch;
			while ((ch = in.read()) != -1)
			{
				tmp.append((char) ch);
			}
			return tmp.toString();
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

		parser.setInput((Reader) null);
		parser.setInput(in, null);

		do
		{
			if (tagName != null && tagName.equals(config.parser.targetTag))
			{
				return true;
			}

			eventType = parser.next();
			if (eventType == 2) // start tag
			{
				tagName = parser.getName();
				LOG.log(" tag= " + tagName);
			}
			else
			{
				tagName = null;
			}
		}
		while (eventType != 1); // end of document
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
	 * @param value prefixed field
	 */
	public boolean isAllowed(String value)
	{
		if (value == null)
		{
			return false;
		}

		if (config.resultFields.indexOf(value) >= 0)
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
		for (int i = count - 1; i >= 0; i--)
		{
			result.put(in.getAttributeName(i), in.getAttributeValue(i));
		}
	}
}
