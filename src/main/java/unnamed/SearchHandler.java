/*
 * Routes a search result query to actions on the SearchController, such as saving a contact,
 * opening a URL, placing a call, downloading a file, or pushing a message form. dispatch validates
 * the query and picks type codes, either the extracted aid or the group of each parsed key.
 * dispatchByType maps each code to a handler. Each handler re-parses the full query with
 * QueryParser and reads the specific keys it needs. One lazily created shared instance is used,
 * and it holds no per-query state.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.SearchMIDlet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIMException;

public class SearchHandler {

	private static SearchHandler instance = null;

	private SearchHandler() {
		
	}

	/**
	 * Creates the single instance on first call and returns the same object afterwards.
	 */
	public static SearchHandler getInstance() {
		if (instance == null) {
			instance = new SearchHandler();
		}
		return instance;
	}

	/**
	 * Returns false only when the query is null, fails the PropertyKeysChecker test or cannot be
	 * parsed. Once dispatching starts it returns true, even when the handlers themselves return
	 * false.
	 */
	public boolean dispatch(String query, SearchController owner) {

		if (query == null) {
			return false;
		}

		if (!PropertyKeysChecker.allKeysListed(query)) {
			return false;
		}

		// When an aid is present, only that one code is dispatched and the individual keys are
		// ignored.
		String aid = QueryParser.extractAid(query);
		if (aid != null) {
			dispatchByType(aid, query, owner);
		}

		else {
			Hashtable parsedQuery = QueryParser.parseQuery(query);
			if (parsedQuery == null) {
				return false;
			}

			Enumeration dataKeys = parsedQuery.keys();
			if (dataKeys == null) {
				return false;
			}

			// Collects group codes already dispatched; codes are compared as strings, so two keys
			// in the same group trigger one handler call.
			Vector parsedTypes = new Vector(3);

			// Each type group is dispatched only once
			boolean containsType = false;
			while (dataKeys.hasMoreElements()) {

				String type = ServiceCodes.findGroupOf(dataKeys.nextElement().toString());

				for (int i = 0; i < parsedTypes.size(); i++) {
					if (type.equals(parsedTypes.elementAt(i).toString())) {
						containsType = true;
					}
				}
				if (!containsType) {
					dispatchByType(type, query, owner);
					parsedTypes.addElement(type);
				}
				// Reset for the next key; without it, one match would suppress every later group.
				containsType = false;
			}
		}

		return true;
	}

	/**
	 * Compares the type against fixed codes and calls the matching handler. Codes marked as not
	 * handled, and any unknown code, return true without acting, so callers cannot tell them apart
	 * from a successful handler.
	 */
	private boolean dispatchByType(String type, String query, SearchController owner) {

		if (type.equals("769")) {
			return handleContact(query, owner);
		}

		else if (type.equals("257")) {
			return handleBrowser(query, owner);
		}

		else if (type.equals("513")) {
			return handlePhoneCall(query, owner);
		}

		else if (type.equals("3000")) {
			return handleRedirect(query, owner);
		}

		// Not handled here
		else if (type.equals("2310")) {
			return true;
		}
		
		else if (type.equals("1282")) {
			return handleOpenUrl(query, owner);
		}

		// Not handled here
		else if (type.equals("258")) {
			return true;
		}

		else if (type.equals("1281")) {
			return handleDownload(query, owner);
		}

		// Not handled here
		else if (type.equals("2305")) {
			return true;
		}

		else if (type.equals("5000")) {
			return handleNote(query, owner);
		}

		else if (type.equals("5200")) {
			return handleTextMessage(query, owner);
		}

		else if (type.equals("5100")) {
			return handlePictureMessage(query, owner);
		}

		else if (type.equals("5300")) {
			return handleLandmarkMessage(query, owner);
		}

		else if (type.equals("5400")) {
			return handleVcard(query, owner);
		}

		return true;
	}

	/**
	 * Returns false only when the query cannot be parsed; a query with no contact keys still saves
	 * an empty ContactInfo.
	 */
	private boolean handleContact(String query, SearchController owner) {
		ContactInfo contact = parseContact(query, owner);
		if (contact != null) {
			owner.saveContact(contact);
			return true;
		}
		return false;
	}

	/**
	 * Builds a PIM contact from the query, serializes it to bytes and opens a message form with
	 * those bytes in mode 3. It returns false if parsing or building fails.
	 */
	private boolean handleVcard(String query, SearchController owner) {
		ContactInfo contactInfo = parseContact(query, owner);
		if (contactInfo == null) {
			return false;
		}

		ContactStore store = new ContactStore();
		Contact contact = store.buildContact(parseContact(query, owner));
		if (contact == null) {
			return false;
		}

		byte[] vcard = store.serialize(contact);
		try {
			// buildContact returns the contact with its list still open; the list is closed once
			// the bytes are taken.
			contact.getPIMList().close();
		}
		catch (PIMException e) {
			e.printStackTrace();
		}
		owner.addScreen(new SendMessageForm(LocalizedStrings.getInstance().getString(135, null), vcard, owner, 3));

		return true;
	}

	/**
	 * Requires key "257" in the parsed query. When a content handler invocation is possible it is
	 * used; otherwise, or on any exception, the URL goes to owner.openUrl.
	 */
	private boolean handleBrowser(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return false;
		}
		Object webUrl = parsedQuery.get("257");
		if (webUrl == null) {
			return false;
		}
		String url = webUrl.toString();
		// Try to open Browser

		// Check CHAPI available
		if (System.getProperty("microedition.chapi.version") != null && owner instanceof SearchMIDlet) {
			try {
				// Does BrowserID exist?
				String bid = ((SearchMIDlet) owner).getAppProperty("BrowserID");
				if (bid != null) { // Call with CHAPI
					Invocation inv = new Invocation();
					inv.setID(bid);
					inv.setURL(url);
					// Registry.invoke returning true means this MIDlet must exit for the handler
					// to run, hence shutdown. Either way the method returns true and skips
					// openUrl.
					if (Registry.getRegistry(owner.getClass().getName()).invoke(inv)) {
						owner.shutdown(false);
					}
					return true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Otherwise open the URL directly
		owner.openUrl(url);
		return true;
	}

	/**
	 * Requires key "5201" and opens a message form in mode 0 with its text.
	 */
	private boolean handleTextMessage(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null)
			return false;

		Object item = parsedQuery.get("5201");
		if (item == null)
			return false;

		String text = item.toString();

		owner.addScreen(new SendMessageForm(LocalizedStrings.getInstance().getString(135, null), text, owner, 0));
		return true;
	}

	/**
	 * The image key "5101" is required, while the text ("5102") and subject ("5103") may stay
	 * null. It opens a form in mode 1.
	 */
	private boolean handlePictureMessage(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return false;
		}

		String text = null;
		String imageUrl = null;
		String subject = null;

		Object textValue = parsedQuery.get("5102");
		if (textValue != null) {
			text = textValue.toString();
		}
		Object subjectValue = parsedQuery.get("5103");
		if (subjectValue != null) {
			subject = subjectValue.toString();
		}

		Object imageValue = parsedQuery.get("5101");
		if (imageValue == null) {
			return false;
		}
		imageUrl = imageValue.toString();

		owner.addScreen(new SendMessageForm(LocalizedStrings.getInstance().getString(135, null), text, imageUrl, subject, owner, 1));
		return true;
	}

	/**
	 * Copies keys "5301" through "5312", in order, into fields[0] through fields[11], leaving
	 * missing keys null. It uses the same subject key as picture messages and opens a form in mode
	 * 2. It always returns true once the query parses.
	 */
	private boolean handleLandmarkMessage(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return false;
		}

		String subject = null;
		String[] fields = new String[12];

		Object val;

		val = parsedQuery.get("5301");
		fields[0] = null;
		if (val != null) {
			fields[0] = val.toString();
		}
		val = parsedQuery.get("5302");
		fields[1] = null;
		if (val != null) {
			fields[1] = val.toString();
		}
		val = parsedQuery.get("5303");
		fields[2] = null;
		if (val != null) {
			fields[2] = val.toString();
		}
		val = parsedQuery.get("5304");
		fields[3] = null;
		if (val != null) {
			fields[3] = val.toString();
		}
		val = parsedQuery.get("5305");
		fields[4] = null;
		if (val != null) {
			fields[4] = val.toString();
		}
		val = parsedQuery.get("5306");
		fields[5] = null;
		if (val != null) {
			fields[5] = val.toString();
		}
		val = parsedQuery.get("5307");
		fields[6] = null;
		if (val != null) {
			fields[6] = val.toString();
		}
		val = parsedQuery.get("5308");
		fields[7] = null;
		if (val != null) {
			fields[7] = val.toString();
		}
		val = parsedQuery.get("5309");
		fields[8] = null;
		if (val != null) {
			fields[8] = val.toString();
		}
		val = parsedQuery.get("5310");
		fields[9] = null;
		if (val != null) {
			fields[9] = val.toString();
		}
		val = parsedQuery.get("5311");
		fields[10] = null;
		if (val != null) {
			fields[10] = val.toString();
		}
		val = parsedQuery.get("5312");
		fields[11] = null;
		if (val != null) {
			fields[11] = val.toString();
		}

		String[] categories = null;
		val = parsedQuery.get("5313");
		if (val != null) {
			// Categories are the "5313" value split on ';'; without that key the form receives
			// null.
			categories = TextUtils.split(val.toString(), ';');
		}

		Object subjectValue = parsedQuery.get("5103");
		if (subjectValue != null) {
			subject = subjectValue.toString();
		}

		owner.addScreen(new SendMessageForm(LocalizedStrings.getInstance().getString(135, null), fields, categories, subject, owner, 2));
		return true;
	}

	/**
	 * Dispatched for code "1282", but reads the URL from key "1281", the same key the download
	 * handler uses.
	 */
	private boolean handleOpenUrl(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return false;
		}

		Object url = parsedQuery.get("1281");
		if (url == null) {
			return false;
		}

		owner.openUrl(url.toString());

		return true;
	}

	private boolean handleDownload(String query, SearchController owner) {
		String fileUrl = "";
		
		if (query.toLowerCase().startsWith("search://")) {
			Hashtable parsedQuery = QueryParser.parseQuery(query);
			if (parsedQuery == null) {
				return false;
			}
			Object url = parsedQuery.get("1281");
			if (url == null) {
				return false;
			}
			else {
				fileUrl = url.toString();
			}
		}
		else {
			fileUrl = query;
		}

		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		FileConnection fileConnection = null;
		DataOutputStream dataOutputStream = null;
		
		try {
			
			String fileName = fileUrl.substring(fileUrl.lastIndexOf('/')+1, fileUrl.length());
			
			fileName = sanitizeFileName(fileName);
			
			httpConnection = (HttpConnection) Connector.open(fileUrl);
			
			int responseCode = httpConnection.getResponseCode();
			// On 301 or 302 the method recurses with the Location header. The finally block still
			// closes this connection before the recursive result is returned.
			if (responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP) {
				return handleDownload(httpConnection.getHeaderField("Location"), owner);
			}
			if (responseCode != HttpConnection.HTTP_OK) {
				throw new Exception("Connection not OK");
			}
			
			long fileSize = httpConnection.getLength();
			
			// The sanitized name is appended directly to the fileconn.dir.photos property value,
			// so that value is expected to end with a separator.
			fileConnection = (FileConnection) Connector.open(System.getProperty("fileconn.dir.photos") + fileName);
			
			long diskAvailableSize = fileConnection.availableSize();
			// Either size may be -1 when unknown, and then the space check is skipped and the
			// download proceeds.
			if (diskAvailableSize != -1 && fileSize != -1) {
				if (diskAvailableSize < fileSize) {
					Alert alert = new Alert(null, LocalizedStrings.getInstance().getString(158, null), null, AlertType.ERROR);
					alert.setTimeout(2000);
					owner.showAlert(alert, null, false);
					try {
						// Blocks this thread until the alert has appeared and then closed, about
						// its 2000 ms timeout, so the caller sees false only after the user has
						// seen the message.
						while (! alert.isShown()) {
							Thread.sleep(20);
						}
						while (alert.isShown()) {
							Thread.sleep(20);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			}
			
			inputStream = httpConnection.openDataInputStream();
			if (!fileConnection.exists()) {
				fileConnection.create();
			}
			dataOutputStream = fileConnection.openDataOutputStream();

			int bytesRead;
			int chunkSize = 1024;
			byte[] data = new byte[chunkSize];
			int downloadedBytes = 0;

			// Show the progress on the current alert, if any
			Gauge gauge = null;
			Alert alert = null;
			String message = null;
			// Progress needs a known positive length, to avoid dividing by zero, and an Alert
			// already on screen. Otherwise the download runs without any visible progress.
			if (fileSize > 0 && owner instanceof MIDlet) {
				Displayable displayable = Display.getDisplay((MIDlet) owner).getCurrent();
				if (displayable instanceof Alert) {
					gauge = new Gauge(null, false, 100, 0);
					alert = (Alert) displayable;
					alert.setIndicator(gauge);
					message = alert.getString();
				}
			}

			int downloadProgress;

			while ((bytesRead = inputStream.read(data)) != -1) {
				dataOutputStream.write(data, 0, bytesRead);
				dataOutputStream.flush();
				if (gauge != null) {
					downloadedBytes += bytesRead;
					// Percentage of the announced length; 512 of 2048 bytes gives 25, and the
					// alert text becomes the original message plus a new line and "25%".
					downloadProgress = (int) ((downloadedBytes * 100) / fileSize);
					gauge.setValue(downloadProgress);
					alert.setString(message + "\n" + downloadProgress + "%");
				}
			}
		}
		
		catch (Exception e) {
			e.printStackTrace();
			// Removes a partially written or empty file so a failed download leaves nothing
			// behind.
			if (fileConnection != null) {
				if (fileConnection.exists()) {
					try {
						fileConnection.delete();
					} catch (Exception e2) {
						e.printStackTrace();
					}
				}
			}
			Alert alert = new Alert(null, LocalizedStrings.getInstance().getString(21, null), null, AlertType.ERROR);
			alert.setTimeout(2000);
			owner.showAlert(alert, null, false);
			try {
				while (! alert.isShown()) {
					Thread.sleep(20);
				}
				while (alert.isShown()) {
					Thread.sleep(20);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return false;
		}
		
		finally {
			// Closes the output, input, HTTP and file connections in turn; each close failure is
			// printed without stopping the remaining closes.
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				}
				catch (IOException ioe) { ioe.printStackTrace(); }
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (IOException ioe) { ioe.printStackTrace(); }
			}
			if (httpConnection != null) {
				try {
					httpConnection.close();
				}
				catch (IOException ioe) { ioe.printStackTrace(); }
			}
			if (fileConnection != null) {
				try {
					fileConnection.close();
				}
				catch (IOException ioe) { ioe.printStackTrace(); }
			}
		}
		
		return true;
	}
	
	/**
	 * Passes the name through TextUtils.removeChar for each listed character, then trims
	 * surrounding whitespace.
	 */
	private String sanitizeFileName(String str) {
		str = TextUtils.removeChar(str, '"');
		str = TextUtils.removeChar(str, '*');
		str = TextUtils.removeChar(str, ',');
		str = TextUtils.removeChar(str, '/');
		str = TextUtils.removeChar(str, '\\');
		str = TextUtils.removeChar(str, ':');
		str = TextUtils.removeChar(str, ';');
		str = TextUtils.removeChar(str, '<');
		str = TextUtils.removeChar(str, '>');
		str = TextUtils.removeChar(str, '?');
		str = TextUtils.removeChar(str, '|');
		str = str.trim();
		return str;
	}

	/**
	 * Requires key "513". The value goes through TextUtils.removeText for "-" and removeChar for
	 * spaces before owner.callPhone.
	 */
	private boolean handlePhoneCall(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return false;
		}

		Object data = parsedQuery.get("513");
		if (data == null) {
			return false;
		}

		String number = data.toString();
		if (number == null) {
			return false;
		}

		number = TextUtils.removeText(number, "-", true);
		number = TextUtils.removeChar(number, ' ');

		owner.callPhone(number);

		return true;
	}

	/**
	 * Takes the URL from key "3150", applies the current plugin parser's config to it and shows
	 * results for the outcome. This requires a current plugin.
	 */
	private boolean handleRedirect(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return false;
		}

		Object url = parsedQuery.get("3150");
		if (url == null) {
			return false;
		}

		owner.showResultsFor(owner.getCurrentPlugin().parser.applyConfig(url.toString(), owner.getCurrentPlugin()));

		return true;
	}

	private boolean handleNote(String query, SearchController owner) {
		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return false;
		}

		Object note = parsedQuery.get("5150");
		if (note == null) {
			return false;
		}

		String uri = note.toString();

		// The result mode is set before showResultsFor, so the note URI is shown in mode 1.
		owner.setResultMode(1);
		owner.showResultsFor(uri);

		return true;
	}

	/**
	 * Maps each parsed key to a ContactInfo setter and ignores keys it does not list. It returns
	 * null only when the query cannot be parsed, so a query without contact keys yields an empty
	 * ContactInfo.
	 */
	private ContactInfo parseContact(String query, SearchController owner) {
		ContactInfo contactInfo = new ContactInfo();

		Hashtable parsedQuery = QueryParser.parseQuery(query);
		if (parsedQuery == null) {
			return null;
		}
		Enumeration keys = parsedQuery.keys();
		if (keys == null) {
			return null;
		}
		while (keys.hasMoreElements()) {
			String type = keys.nextElement().toString();
			String value = parsedQuery.get(type).toString();

			// Keys "769", "770" and "771" all write the family name; when several are present, the
			// last one Hashtable enumeration yields wins, and that order is not defined.
			if ("769".equals(type)) {
				contactInfo.setFamilyName(value);
			}

			if ("770".equals(type)) {
				contactInfo.setFamilyName(value);
			}

			if ("771".equals(type)) {
				contactInfo.setFamilyName(value);
			}

			if ("772".equals(type)) {
				contactInfo.setFax(value);
			}

			if ("773".equals(type)) {
				contactInfo.setHomePhone(value);
			}

			if ("774".equals(type)) {
			}

			if ("775".equals(type)) {
				contactInfo.setNamePrefix(value);
			}

			if ("776".equals(type)) {
				contactInfo.setGivenName(value);
			}

			if ("777".equals(type)) {
				contactInfo.setEmail(value);
			}

			if ("778".equals(type)) {
				contactInfo.setStreet(value);
			}

			if ("779".equals(type)) {
				contactInfo.setCity(value);
			}

			if ("780".equals(type)) {
			}

			if ("781".equals(type)) {
				contactInfo.setPostalCode(value);
			}

			if ("782".equals(type)) {
				contactInfo.setWebsite(value);
			}

			if ("783".equals(type)) {
				contactInfo.setJobTitle(value);
			}

			if ("784".equals(type)) {
				contactInfo.setOrganization(value);
			}

			if ("785".equals(type)) {
			}

			if ("786".equals(type)) {
				contactInfo.setPoBox(value);
			}

			if ("787".equals(type)) {
			}

			if ("788".equals(type)) {
				contactInfo.setRegion(value);
			}

			if ("789".equals(type)) {
				contactInfo.setCountry(value);
			}

			if ("790".equals(type)) {
			}
		}
		return contactInfo;
	}

}
