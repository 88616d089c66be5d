package unnamed;

import com.nokia.mid.appl.search.ContentBrowser;

public class FieldNode extends ActionHandler {

	
	// Content
	private String prefix;

	private String fixedText = null;
	
	public FieldNode() {
		super(110);
	}

	public void expandTags(String content) {
		prefix = content;
	}
	
	public String computeContentWidth() {
		return prefix;
	}
	
	public boolean dispatchEvent(ContentBrowser browser, int eventType) {
		if (fixedText != null) {
			browser.handleLink(fixedText);
			return true;
		}
		
		if (eventType != 4) {
			return false;
		}
		
		if (getSelection() == 0) {
			// Not selected
			return false;
		}
		
		// Make an action item
		if (prefix != null) {
			browser.handleLink(prefix + getLinkText());
		} else {
			String linkContent = getLinkText();
			
			if (linkContent == null) {
				return false;
			}

			// Strip dashes and spaces
			String action = TextUtils.removeChar(TextUtils.removeText(linkContent, "-", true), (char)0x20);
			
			browser.handleLink(action);
			
			return true;
		}
		
		return false;
	}
	
	public void copyFrom(FieldNode mb) {
		super.copyFrom(mb);
		expandTags(mb.computeContentWidth());
	}
}
