/*
 * Builds one ampersand-joined query string per analytics event from a parameter table, appends it
 * to the shared LogQueue, and can then drain the whole queue into this thread, whose run posts
 * each entry through HttpClient. sendRequest fills defaults for v and tz, pulls url, title and
 * abstract out so they go last, and URL-encodes each comma-separated term of every value except q.
 * run stops at the first failed send and stores log level 1009, the level at which sendRequest
 * returns at once. Because startSending calls start(), each instance can send only one batch.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Logs analytics data to a remote server
 *
 */
public class AnalyticsThread extends Thread{
	
	/**
	 * Static, so each new instance overwrites it from AppSettings, and getPrivacyMode reports the
	 * level read by the most recently constructed instance.
	 */
	private static int logLevel;
	
	/**
	 * Snapshot of queued entries handed over by startSending and read by run.
	 */
	private String[] queries;
		
	public AnalyticsThread() {
		logLevel = AppSettings.getInstance().getLogLevel();
	}
	
	/**
	 * Records the request to the persistent queue and, unless queueOnly is set,
	 * sends the queued requests
	 *
	 */
	public synchronized void sendRequest(Hashtable parameters, boolean queueOnly) {
		
		// Don't send at all if logging is switched off
		if(logLevel == 1009){
        	return;
        }
		
		// Defaults fill only missing keys, so a caller-supplied v or tz is kept; the version falls
		// back to "1" when SearchMIDlet returns null.
		if(!parameters.containsKey("v")) {
			String ver = SearchMIDlet.getLogVersion();
			if (ver == null) {
				ver = "1";
			}
			parameters.put("v", ver);	
		}
		
		if(!parameters.containsKey("tz")) {
			TimeZone tz = TimeZone.getTimeZone("GMT");
			// The raw offset of the GMT zone, sent as a decimal string.
			parameters.put("tz", tz.getRawOffset()+"");	
		}
		
		// never URL encode these explicitly, only individual terms
		String url = (String)parameters.get("url");
		String title = (String)parameters.get("title");
		String abstr = (String)parameters.get("abstract");
		if (url != null) {
			parameters.remove("url");
		}
		if (title != null) {
			parameters.remove("title");
		}
		if (abstr != null) {
			parameters.remove("abstract");
		}

		Enumeration e = parameters.keys();
		
		StringBuffer sb = new StringBuffer();
		
		int paramCount = 0;
		while(e.hasMoreElements()) {
			
			if (paramCount != 0) {
				sb.append("&");
			}
			String key = (String)e.nextElement();
			// At level 1002, which getPrivacyMode reports as no_userid, the phoneid key is left
			// out of the entry.
			if (logLevel == 1002 && key.equals("phoneid")) {
				//skip
			} else {
			
				sb.append(key);
				
				sb.append("=");
				String value = (String)parameters.get(key);
				if (key.equals("APPVERSION")) {
					value = "S40_" + value;
				}
				if (!key.equals("q")) {
					// Each comma-separated term is encoded on its own and rejoined with a literal
					// comma, so the separators stay unencoded.
					String[] terms = TextUtils.split(value, ',');
					for (int term = 0; term < terms.length; term++) {
						if(term!=0) {
							sb.append(",");
						} 
					
					
						sb.append(UrlCodec.encode(terms[term]));
					}
					paramCount++;
				} else {
					// The q value is appended exactly as given, with no encoding.
					sb.append(value);
					paramCount++;
				}
				
			}
		}

		String data = sb.toString();
		// url, title and abstract are always appended after every other key, in that fixed order,
		// using the same per-term encoding.
		if (url != null) {
			data += "&url=";
			String[] terms = TextUtils.split(url, ',');
			for (int term = 0; term < terms.length; term++) {
				data += UrlCodec.encode(terms[term]);
				if (term < terms.length - 1) {
					data += ",";
				}
			}
		}
		if (title != null) {
			data += "&title=";
			String[] terms = TextUtils.split(title, ',');
			for (int term = 0; term < terms.length; term++) {
				data += UrlCodec.encode(terms[term]);
				if (term < terms.length - 1) {
					data += ",";
				}
			}
		}
		if (abstr != null) {
			data += "&abstract=";
			String[] terms = TextUtils.split(abstr, ',');
			for (int term = 0; term < terms.length; term++) {
				data += UrlCodec.encode(terms[term]);
				if (term < terms.length - 1) {
					data += ",";
				}
			}
		}
		// The entry is queued before any send, so with queueOnly set it waits for a later call
		// that drains the queue.
		LogQueue.getInstance().add(data);
		
		if(!queueOnly){
			String[] queries = LogQueue.getInstance().getAll();
			// The queue is cleared right after the copy, so entries that fail to send in run are
			// not put back.
			LogQueue.getInstance().clear();
			startSending(queries);
		}
	}
	
	/**
	 * The core logging thread.
	 */
	public void run() {
			
		HttpClient client = new HttpClient("Log");
			
		//send the requests to server
		for(int i=0; i<queries.length; i++) {
			// Each entry is trimmed before sending; the first false return ends the loop and
			// leaves the remaining entries unsent.
			if (!client.send("http://log.example/advertservlet/advert?", queries[i].trim())) {
				AppSettings.getInstance().setLogLevel(1009);
				break;
			}
		}
	}

	/**
	 * Gets the current privacy mode 
	 * 
	 * @return named privacy mode for inclusion in ad log
	 */
	public static String getPrivacyMode() {
		// Any level other than the three listed reports full.
		String result = "full";
		switch(logLevel) {
			case 1001:
				result = "full";
				break;
			case 1009:
				result = "none";
				break;
			case 1002:
				result = "no_userid";
				break;	
		}
		return result;
	}

	public void startSending(String[] queries) {
		
		// A null array means nothing to send, and the thread is not started.
		if(queries == null) {
			return;
		}
		this.queries = queries;
		//send to the network asap in a background thread
		start();
	}
	
	
}
