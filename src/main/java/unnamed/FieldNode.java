package unnamed;

import com.nokia.mid.appl.search.SearchController;

public class FieldNode extends ActionHandler {

	
	// Content
	private String prefix;

	private String fixedText = null;
	
	public FieldNode() {
		super(110);
	}

	public void setPrefix(String content) {
		prefix = content;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public boolean dispatchEvent(SearchController browser, int eventType) {
		if (fixedText != null) {
			browser.callPhone(fixedText);
			return true;
		}
		
		if (eventType != 4) {
			return false;
		}
		
		if (getVisibilityMode() == 0) {
			// Not selected
			return false;
		}
		
		// Make an action item
		if (prefix != null) {
			browser.callPhone(prefix + getDisplayText());
		} else {
			String linkContent = getDisplayText();
			
			if (linkContent == null) {
				return false;
			}

			// Strip dashes and spaces
			String action = TextUtils.removeChar(TextUtils.removeText(linkContent, "-", true), (char)0x20);
			
			browser.callPhone(action);
			
			return true;
		}
		
		return false;
	}
	
	public void copyFrom(FieldNode mb) {
		super.copyFrom(mb);
		setPrefix(mb.getPrefix());
	}
}
