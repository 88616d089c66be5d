/*
 * Runs the update handshake with a configuration server and manages the action requests that come
 * back. buildConfigRequest must run first, because it stores the midlet and the request XML that
 * checkForUpdates posts. The response is parsed twice: once for the log-level cookie and once for
 * actionRequest elements, with missing URIs filled in from the pluginList details. The actions
 * then either wait in pendingActions until flushActions or applyForcedActions hands them to the
 * callback, or are saved to the "actions" record store as four UTF strings each and later reloaded
 * by the load methods.
 */
package unnamed;

import com.nokia.mid.appl.search.ActionRequest;
import com.nokia.mid.appl.search.SearchMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class UpdateManager {
	
	/**
	 * Receives every applied action; it must be set before flushActions or applyForcedActions
	 * runs.
	 */
	private ActionRequestHandler callback;
	/**
	 * Set by startBackgroundCheck before its worker thread starts; it is static, so all instances
	 * share it.
	 */
	static boolean running = false;
	
	/**
	 * Request body built by buildConfigRequest and posted unchanged by checkForUpdates.
	 */
	private String configXml;
	
	/**
	 * Actions awaiting application; replaced wholesale by the load methods and by a manual
	 * checkForUpdates that finds actions.
	 */
	private Vector pendingActions;

	private SearchMIDlet midlet;

	public void setCallback(ActionRequestHandler callback) {
		this.callback = callback;
	}

	/**
	 * Builds the request once and keeps it in configXml. Each plugins entry maps an id, written
	 * lowercased, to a version string: for example "Maps" -> "2.1" becomes <detail id="maps"
	 * value="2.1"/>.
	 */
	public void buildConfigRequest(Hashtable plugins, SearchMIDlet midlet)
	{
		this.midlet = midlet;
		
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<configurationRequest version=\"1.0\" type=\"mobileSearch\" xmlns=\"http://nokia.com/preminet/protocol/configuration/v/1/0\"> \n");
		// Network
		xml.append("<network ");
		xml.append("mcc=\"" + DeviceInfo.getMcc() + "\" ");
		xml.append("mnc=\"" + DeviceInfo.getMnc() + "\" ");
		xml.append("currentMcc=\"" + DeviceInfo.getCountryCode() + "\" ");
		xml.append("currentMnc=\"" + DeviceInfo.getOperatorCode() + "\" ");
		xml.append("smsc=\"" + DeviceInfo.getSmscAddress() + "\" ");
		xml.append(">\n");
		// The ampersand is escaped first; escaping it after the angle brackets would turn an
		// inserted "&lt;" into "&amp;lt;".
		xml.append("<serviceProviderName>" + TextUtils.replaceText(TextUtils.replaceText(TextUtils.replaceText(
				DeviceInfo.getOperatorName(), "&", "&amp;", true), "<", "&lt;", true), ">", "&gt;", true) + "</serviceProviderName>");
		xml.append("</network>\n");
		// Client
		xml.append("<client>\n");
		// Software
		xml.append("<software ");
		xml.append("type=\"" + AppSettings.getDeviceModel() + "\" ");
		xml.append("version=\"" + SearchMIDlet.getAppVersion() + "\" ");
		xml.append("uid=\"" + AppSettings.getBuildId() + "\"");
		xml.append(">\n");
		String language = DeviceInfo.getLanguage();
		if (language == null) language = "en-US";
		xml.append("<language>" + language + "</language>\n");
		xml.append("<details>\n");
		xml.append("<detail groupId=\"plugins\">\n");
		
		// Iterate through keys
 		for (Enumeration keys = plugins.keys(); keys.hasMoreElements(); ) {
 			String key = (String) keys.nextElement();
 			String version = (String) plugins.get(key);
 			xml.append("<detail id=\"" + key.toLowerCase() + "\" value=\"" + version + "\"/>\n");
 		}
		
		xml.append("</detail>\n");
		xml.append("<detail id=\"selectedCountry\" value=\"" + AppSettings.getLocation() + "\"/>");
		xml.append("</details>\n");
		xml.append("</software>\n");
		// Hardware
		xml.append("<hardware>\n");
		xml.append("<identification>" + DeviceInfo.getImeiHash() + "</identification>\n");
		xml.append("<platform>" + DeviceInfo.getPlatform() + "</platform>\n");
		xml.append("<firmwareVersion>" + DeviceInfo.getPlatformVersion() + "</firmwareVersion>\n");
		xml.append("</hardware>\n");
		xml.append("</client>\n");
		
		// Cookies
		xml.append("<cookies>\n");
		
		xml.append("<cookie key=\"logLevel\">\n");
		xml.append("<value>");
		
		// Sent under the logLevel cookie key, which applyLogLevel looks for in the response.
		xml.append(AnalyticsThread.getPrivacyMode());
		
		xml.append("</value>\n");
		
		xml.append("</cookie>\n");
		
		
		xml.append("</cookies>\n");
		
		xml.append("</configurationRequest>\n");
		
		configXml = xml.toString();
	}
	
	/**
	 * Drops the whole actions store; used once the stored actions have been taken into memory.
	 */
	public static void clearActions() {
		RecordStoreHelper helper = new RecordStoreHelper();
		
		helper.deleteStore("actions");
	}
	
	/**
	 * True only when the actions store holds at least one record.
	 */
	public static boolean hasActions() {
		RecordStoreHelper helper = new RecordStoreHelper();
		Vector actions = helper.getAllRecords("actions");
		
		if (actions != null && actions.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Restores the stored actions and applies the forced ones at once through the callback. It
	 * then rewrites the store so that only the unforced actions remain for later.
	 */
	public void loadAndSyncActions() {
		RecordStoreHelper helper = new RecordStoreHelper();
		Vector actions = helper.getAllRecords("actions");
		
		if (actions != null && actions.size() > 0) {
			Vector save = new Vector();
			
			// LIFO
			for (int i = actions.size()-1; i > -1; --i) {
				byte[] record = (byte[]) actions.elementAt(i);
						
				ByteArrayInputStream byteStream = null;
				DataInputStream dataStream = null;
				try {
					byteStream = new ByteArrayInputStream(record);
					dataStream = new DataInputStream(byteStream);
					// The record layout, as written by saveActions, is target, URI (an empty
					// string when none), type, and the forced flag as the text "true" or "false".
					// A record that fails to decode is skipped.
					String target = dataStream.readUTF();
					String actionUri = dataStream.readUTF();
					String actionType = dataStream.readUTF();
					String force = dataStream.readUTF();
					ActionRequest action = new ActionRequest(target, actionType, force);
					// A URI stored as empty comes back as "" rather than null.
					action.uri = actionUri;
					save.addElement(action);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dataStream != null) {
						try {
							dataStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (byteStream != null) {
						try {
							byteStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}						
				}			
			}
		
			pendingActions = save;
			applyForcedActions();
			
			// Clearing comes first, so afterwards the store holds only what saveActions writes
			// back.
			UpdateManager.clearActions();
			
			saveActions(pendingActions);
		}
	}	
	
	/**
	 * Restores every stored action, hands each one to the callback in loaded order, and then
	 * empties the store.
	 */
	public void loadPendingActions() {
		RecordStoreHelper helper = new RecordStoreHelper();
		Vector actions = helper.getAllRecords("actions");
		
		if (actions != null && actions.size() > 0) {
			Vector save = new Vector();
			
			// LIFO
			for (int i = actions.size()-1; i > -1; --i) {
				byte[] record = (byte[]) actions.elementAt(i);
						
				ByteArrayInputStream byteStream = null;
				DataInputStream dataStream = null;
				try {
					byteStream = new ByteArrayInputStream(record);
					dataStream = new DataInputStream(byteStream);
					String target = dataStream.readUTF();
					String actionUri = dataStream.readUTF();
					String actionType = dataStream.readUTF();
					String force = dataStream.readUTF();
					ActionRequest action = new ActionRequest(target, actionType, force);
					action.uri = actionUri;
					save.addElement(action);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (dataStream != null) {
						try {
							dataStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (byteStream != null) {
						try {
							byteStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}						
				}			
			}
		
			pendingActions = save;
			
			flushActions();
			
			UpdateManager.clearActions();
		}
	}
	
	/**
	 * Adds one record per action to the actions store without clearing it first, walking the
	 * vector from its end; a null vector is ignored.
	 */
	public void saveActions(Vector actions) {
		if (actions == null) return;
		
		RecordStoreHelper rshelper = new RecordStoreHelper();
		
		for (int i = actions.size()-1; i > -1; --i) {
			ActionRequest action = (ActionRequest) actions.elementAt(i);

			ByteArrayOutputStream byteStream = null;
			DataOutputStream dataStream = null;						
			try {
				byteStream = new ByteArrayOutputStream();
				dataStream = new DataOutputStream(byteStream);
				dataStream.writeUTF(action.target);
				dataStream.writeUTF(action.uri == null ? "" : action.uri);
				dataStream.writeUTF(action.getType());
				// Stored as text so that the loaders can pass it back as the force argument of
				// ActionRequest.
				dataStream.writeUTF("" + action.isForced());
				rshelper.addRecord("actions", byteStream.toByteArray(), true);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dataStream != null) {
					try {
						dataStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (byteStream != null) {
					try {
						byteStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}						
			}			
		}		
	}
	
	/**
	 * Posts configXml to the UpdateServerAddress application property and returns a status. It
	 * returns 1 when the post yields nothing, 2 when no actions were found or parsing failed, 3
	 * when actions were put in pendingActions, and 4 for any automatic check that got a response.
	 * buildConfigRequest must have run first, since it supplies midlet and configXml.
	 */
	public int checkForUpdates(boolean automatic)
	{
		int status = 1;
		
		HttpClient client = new HttpClient("Update");
		StringBuffer config = client.post(midlet.getAppProperty("UpdateServerAddress"), configXml);
		
		if (config == null) {
			return status;
		}
		
		String configString = config.toString();
		
		// Apply the log level cookie, then parse actions
		Vector actions = null;
		
		ByteArrayInputStream bis = null;

		try {
			bis = new ByteArrayInputStream(configString.getBytes());
			applyLogLevel(PluginXmlParser.createParser(bis));
			// With no mark set, ByteArrayInputStream.reset returns to the start, so the second
			// parser reads the same response from its first byte.
			bis.reset();
			// parseActions returns a vector even when parsing fails partway, so actions stays null
			// only if an exception escapes before it returns.
			actions = parseActions(PluginXmlParser.createParser(bis));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The plugin list is parsed at most once, and only when some action arrives without a URI.
		boolean pluginsNotParsed = true;
		Hashtable pluginUris = null;
		
		if (actions != null) {
			for (int i = 0, len = actions.size(); i < len; ++i) {
				ActionRequest action = (ActionRequest) actions.elementAt(i);
				
				if (action.uri == null) {
					if (pluginsNotParsed) {
						pluginUris = parsePlugins(configString);
						pluginsNotParsed = false;
					}
					if (pluginUris != null) {
						// Both the map keys and the action targets are lowercased, so ids match
						// whatever case the server used.
						String url = (String) pluginUris.get(action.target);
						if (url != null) {
							action.uri = url;
						}
					}
				}
			}
		} else {
			status = 2;
		}
		
		// Automatic checks leave pendingActions alone. Fresh actions are stored only when the
		// store is empty; otherwise the stored actions are kept and the new ones dropped.
		if (automatic) {
			RecordStoreHelper rshelper = new RecordStoreHelper();
			Vector existingActions = rshelper.getAllRecords("actions");
			
			if (existingActions != null && existingActions.size() > 0) {
				return 4;
			}

			saveActions(actions);
			
			return 4;
		}
		
		if (actions == null || actions.size() == 0) {
			status = 2;
		} else {
			status = 3;
			pendingActions = actions;
		}
		
		return status;
	}
	
	public int getPendingCount() {
		if (pendingActions == null) return 0;
		else return pendingActions.size();
	}
	
	/**
	 * Applies each pending action in order and then empties the vector; pendingActions must be
	 * non-null and the callback set.
	 */
	public void flushActions() {
		
		for (int i = 0, len = pendingActions.size(); i < len; ++i) {
			ActionRequest action = (ActionRequest) pendingActions.elementAt(i);

			// Apply
			callback.apply(action);
		}
		
		pendingActions.removeAllElements();
	}
	
	public void applyForcedActions() {
		if (pendingActions == null) return;
		
		// Walking backwards means removeElement shifts only entries that have already been
		// visited.
		for (int i = pendingActions.size()-1; i > -1; --i) {
			ActionRequest action = (ActionRequest) pendingActions.elementAt(i);
			
			if (action.isForced()) {
				callback.apply(action);
				
				pendingActions.removeElement(action);
			}
		}
	}
	
	/**
	 * Collects uid to version from every cached plugin XML, in the same key and value shape that
	 * buildConfigRequest writes out; a repeated uid keeps the last version. Returns null when the
	 * cache gives no item list.
	 */
	public Hashtable getPluginVersions() {
		String[] pluginXmls = CategoryCache.getInstance().getItemXmls(null);
		
		if (pluginXmls != null) {
			Hashtable versions = new Hashtable();
			
			PluginXmlParser parser = new PluginXmlParser();
			String[] values = null;
			
			for (int i = 0; i < pluginXmls.length; ++i) {
				 values = parser.extractUidVersionCategory(pluginXmls[i].getBytes());
				 versions.put(values[0], values[1]);
			}
			
			return versions;
		}
		
		return null;
	}
	
	/**
	 * When stored plugin XML is present, drops any stored action for the target and the cached
	 * item, adds the new XML, and records "name category (version)" as an updated service. Returns
	 * the XML that was read, which may be null.
	 */
	public String replacePlugin(String target, String storageName) {
		String pluginXml = CategoryCache.readPluginStore(storageName);
		
		if (pluginXml != null && pluginXml != "") {
			// Silently remove plugin
			removeAction(target);
			CategoryCache.getInstance().removeItem(target, false);
			// Replace plugin
			CategoryCache.getInstance().addRecord(pluginXml.getBytes());
			UpdatedServices.getInstance().addValue(PluginXmlParser.extractName(pluginXml.getBytes()) + " " + PluginXmlParser.extractCategory(pluginXml.getBytes()) + " (" + PluginXmlParser.extractVersion(pluginXml.getBytes()) + ")", false);			
		}
		
		return pluginXml;
	}
	
	/**
	 * Target matching ignores case; each record's streams are closed and cleared in finally before
	 * the next record is read.
	 */
	private void removeAction(String target) {
		RecordStoreHelper rshelper = new RecordStoreHelper();
		Vector actions = rshelper.getAllRecords("actions");
		ByteArrayInputStream byteStream = null;
		DataInputStream dataStream = null;
		
		if (actions != null) {
			for (Enumeration e = actions.elements(); e.hasMoreElements();) {			
				try {
					byteStream = new ByteArrayInputStream((byte[]) e.nextElement());
					dataStream = new DataInputStream(byteStream);							
					String storedTarget = dataStream.readUTF();
					
					if (storedTarget.equalsIgnoreCase(target)) {
						rshelper.removeRecord("actions", target);
						dataStream.close();
						byteStream.close();
					}					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					if (dataStream != null) {
						try {
							dataStream.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					if (byteStream != null) {
						try {
							byteStream.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					byteStream = null;
					dataStream = null;									
				}				
			}			
		}		
	}
	
	/**
	 * Copies the current start tag's attributes into a name to value map; a repeated name keeps
	 * the last value.
	 */
	private Hashtable readAttributes(KXmlParser xpp) 
	{
		Hashtable attributes = new Hashtable();
		int numAttributes = xpp.getAttributeCount();

		for (int d = 0; d < numAttributes; ++d) {
			attributes.put(xpp.getAttributeName(d), xpp.getAttributeValue(d));
		}
		
		return attributes;
	}
	
	/**
	 * Collects one ActionRequest per actionRequest element. An action whose target equals this
	 * build's id is kept only when its update version is newer than the running app version;
	 * actions for any other target are always kept. An exception ends parsing and keeps what was
	 * collected so far.
	 */
	private Vector parseActions(KXmlParser xpp)
	{
		Vector actionList = new Vector();
		
		try {
			int eventType = xpp.next();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("actionRequest".equals(xpp.getName())) {
						// Add action
						Hashtable attributes = readAttributes(xpp);
						String type = (String) attributes.get("type");
						// The target attribute is required; without it toLowerCase throws and
						// parsing stops with the actions found so far.
						String target = ((String) attributes.get("target")).toLowerCase();
						String force = (String) attributes.get("force");
						ActionRequest action = new ActionRequest(target, type, force);
						parseActionDetails(action, xpp, eventType);
						if (AppSettings.getBuildId().equals(target)) {
							if (TextUtils.isVersionNewer(action.version, AppSettings.getAppVersion())) {
								actionList.addElement(action);
							}
						} else {
							actionList.addElement(action);
						}
						// The reader already stands on the tag where the details ended
						continue;
					}
				}
				eventType = xpp.next();
			}
		}		
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return actionList;
	}

	/**
	 * Reads only the first cookie in the response. If its key is logLevel and its next tag is
	 * value, the text full, none or no_userid sets the log level to 1001, 1009 or 1002. Any other
	 * text, key or layout leaves the setting unchanged.
	 */
	public void applyLogLevel(KXmlParser reader) 
	{
		try {
			
		int eventType = reader.next();
		// Move to the first cookie tag
		do {
			// Reaching the end of the document without a cookie leaves the log level as it was.
			if (eventType == XmlPullParser.END_DOCUMENT) {
				return;
			}
			eventType = reader.next();
		} while (eventType != XmlPullParser.START_TAG || !"cookie".equals(reader.getName()));
		
		int numAttributes = reader.getAttributeCount();
		
		for (int index = 0; index < numAttributes; ++index) {
			String key = reader.getAttributeName(index);
			String value = reader.getAttributeValue(index);
			
			if ("key".equals(key) && value.equals("logLevel")) {
				if (reader.nextTag() == XmlPullParser.START_TAG && reader.getName().equals("value")) {
					
					String level = reader.nextText();
			
					if (level.equals("full")) {
						AppSettings.getInstance().setLogLevel(1001);
						return;
					}
					if (level.equals("none")) {
						AppSettings.getInstance().setLogLevel(1009);
						return;
					}
					if (level.equals("no_userid")) {
						AppSettings.getInstance().setLogLevel(1002);
						return;
					}
				}
				
				return;
			}							
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves the reader forward to the first updateDetails or the next actionRequest start tag.
	 * updateDetails sets the lowercased id, the uri and the version on the action. Stopping at
	 * actionRequest leaves the reader on that tag for parseActions to handle.
	 */
	public void parseActionDetails(ActionRequest action, KXmlParser reader, int currentEvent)
	{	
		try {
		int eventType = reader.next();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:

				String tag = reader.getName();
				
				if ("updateDetails".equals(tag)) {
					if (action == null) {
						return;
					}
					
					Hashtable attributes = readAttributes(reader);
					String uri = (String)attributes.get("uri");
					action.setUpdateDetails(((String)attributes.get("id")).toLowerCase(), uri, (String)attributes.get("version"));

					return;
				}
				else if ("actionRequest".equals(tag)) {
					// Next action starts here
					
					return;
				}
				break;				
			default:
				break;
			}
			
			eventType = reader.next();
		}
		} catch (Exception e) {
			// Malformed details are ignored
		}
	}
	
	
	/**
	 * Builds a map from lowercased plugin id to URI out of a detail with groupId pluginList.
	 * Children one level below that detail name a plugin through their id, and deeper details with
	 * id version or uri carry a value attribute. Example: <detail groupId="pluginList"><detail
	 * id="Maps"><detail id="version" value="2"/><detail id="uri" value="u"/></detail></detail>
	 * yields maps -> u.
	 */
	private Hashtable parsePlugins(String config) {
		Hashtable pairs = new Hashtable();
		
		ByteArrayInputStream bis = null;
		
		try {
			bis = new ByteArrayInputStream(config.getBytes());
			
			String id = null;
			String version = null;
			String uri = null;
			String param = null;
			
			KXmlParser reader = PluginXmlParser.createParser(bis);
			int eventType = XmlPullParser.START_DOCUMENT;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = reader.next();
				
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("detail".equals(reader.getName())) {
						Hashtable attributes = readAttributes(reader);
						param = (String) attributes.get("groupId");
						if (param != null && ("pluginList".equals(param))) {
							id = null;
							version = null;
							uri = null;
							
							boolean stop = false;
							// Depth of the list element. Under XmlPullParser its end tag reports
							// the same depth, so the loop stops only at the end tag of the element
							// that encloses the list.
							final int depth = reader.getDepth();
							
							eventType = reader.next();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								// Check for depth
								int curDepth = reader.getDepth();
								
								switch (eventType) {
								case XmlPullParser.START_TAG:
									if ("detail".equals(reader.getName())) {
										attributes = readAttributes(reader);
										if (depth + 1 < curDepth) {
											// Read attributes of a plugin detail
											param = (String) attributes.get("id");
											
											if (param != null && param.equals("version")) {
												version = reader.getAttributeValue(null, "value");
											} else if (param != null && param.equals("uri")) {
												uri = reader.getAttributeValue(null, "value");
											}
											
											if (version != null && uri != null && id != null) {
												pairs.put(id, uri);
												// version is not cleared, so once any version has
												// been seen, a later plugin is stored as soon as its
												// id and uri are known.
												id = null;
												uri = null;
											}
											
										} else {
											id = (String) attributes.get("id");
											id = id.toLowerCase();
										}
									}
									
									break;
								case XmlPullParser.END_TAG:
									// Left the plugin list
									if (depth > curDepth) {
										stop = true;
									}
									
									break;
								default:
									break;
								}
								
								if (stop) break;

								eventType = reader.next();								
							}
						}
					}
					break;
				default:
					break;
				}
			}
		    
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return pairs;
	}
	
	/**
	 * Runs PluginUpdateCheckTask on a new thread and returns at once; running is set before the
	 * thread starts.
	 */
	public static void startBackgroundCheck(boolean automatic, Callback callback) {
		running = true;
		
		// Do the async handler here
		(new Thread(new PluginUpdateCheckTask(automatic, callback))).start();
	}
}
