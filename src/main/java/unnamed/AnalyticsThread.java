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
	
	private static int mode;
	
	private String[] urls;
		
	public AnalyticsThread() {
		mode = AppSettings.getInstance().getLogLevel();
	}
	
	/**
	 * Records the request to the persistent queue and, unless fast is set,
	 * sends the queued requests
	 *
	 */
	public synchronized void sendRequest(Hashtable parameters, boolean fast) {
		
		// Don't send at all if logging is switched off
		if(mode == 1009){
        	return;
        }
		
		if(!parameters.containsKey("v")) {
			String ver = SearchMIDlet.getLogVersion();
			if (ver == null) {
				ver = "1";
			}
			parameters.put("v", ver);	
		}
		
		if(!parameters.containsKey("tz")) {
			TimeZone tz = TimeZone.getTimeZone("GMT");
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
		
		int delims = 0;
		while(e.hasMoreElements()) {
			
			if (delims != 0) {
				sb.append("&");
			}
			String key = (String)e.nextElement();
			if (mode == 1002 && key.equals("phoneid")) {
				//skip
			} else {
			
				sb.append(key);
				
				sb.append("=");
				String value = (String)parameters.get(key);
				if (key.equals("APPVERSION")) {
					value = "S40_" + value;
				}
				if (!key.equals("q")) {
					String[] terms = TextUtils.split(value, ',');
					for (int term = 0; term < terms.length; term++) {
						if(term!=0) {
							sb.append(",");
						} 
					
					
						sb.append(UrlCodec.encode(terms[term]));
					}
					delims++;
				} else {
					sb.append(value);
					delims++;
				}
				
			}
		}

		String data = sb.toString();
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
		LogQueue.getInstance().add(data);
		
		if(!fast){
			String[] urls = LogQueue.getInstance().getAll();
			LogQueue.getInstance().clear();
			setUrlsAndStart(urls);
		}
	}
	
	/**
	 * The core logging thread.
	 */
	public void run() {
			
		HttpClient connector = new HttpClient("Log");
			
		//send the requests to server
		int index=0;
		for(int i=0; i<urls.length; i++) {
			if (!connector.send("http://log.example/advertservlet/advert?", urls[i].trim())) {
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
		String result = "full";
		switch(mode) {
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

	public void setUrlsAndStart(String[] urls) {
		
		if(urls == null) {
			return;
		}
		this.urls = urls;
		//send to the network asap in a background thread
		start();
	}
	
	
}
