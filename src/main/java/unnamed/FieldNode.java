/*
 * Turns a field's text into a phone call through the search controller. On event type 4 with a
 * non-zero visibility mode, it dials the prefix followed by the raw display text. With no prefix,
 * it dials the text with dashes and spaces removed. copyFrom carries the prefix along with the
 * base state.
 */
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
	
	public boolean dispatchEvent(SearchController controller, int eventType) {
		if (fixedText != null) {
			controller.callPhone(fixedText);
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
			controller.callPhone(prefix + getDisplayText());
		} else {
			String linkContent = getDisplayText();
			
			if (linkContent == null) {
				return false;
			}

			// Strip dashes and spaces
			String number = TextUtils.removeChar(TextUtils.removeText(linkContent, "-", true), ' ');
			
			// Example: display text "555-12 34" is dialed as "5551234".
			controller.callPhone(number);
			
			return true;
		}
		
		return false;
	}
	
	public void copyFrom(FieldNode other) {
		super.copyFrom(other);
		setPrefix(other.getPrefix());
	}
}
