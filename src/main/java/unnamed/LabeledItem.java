/*
 * Holds display data for one list entry: primary and secondary TextValues created lazily by their
 * setters, an optional icon, a font that ignores null and starts as the platform default, and a
 * selection flag; UiComponent receives type code 107.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * A list item with two text values, an icon, a font and a selected flag
 *
 */
public class LabeledItem extends UiComponent{

	private boolean selected = false;

	private Font font = Font.getDefaultFont();

	private TextValue secondaryText;

	private TextValue primaryText;

	private Image icon;

	public LabeledItem() {
		super(107);
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setFont(Font f) {
		if (f != null) {
			font = f;
		}
	}

	public Font getFont(){
		return font;
	}

	public void setPrimaryText(String value) {
		if (primaryText == null) {
			primaryText = new TextValue();
		}
		primaryText.setText(value);
	}

	public String getPrimaryText() {
		// primaryText exists only after setPrimaryText, so calling this first throws a
		// NullPointerException.
		return primaryText.getText();
	}
	
	public void setSecondaryText(String value) {
		if (secondaryText == null) {
			secondaryText = new TextValue();
		}

		secondaryText.setText(value);
	}

	public String getSecondaryText() {
		// Same precondition: setSecondaryText must have run first.
		return secondaryText.getText();
	}
	
	public void setIcon(Image image) {
		icon = image;
	}
	
	public Image getIcon() {
		return this.icon;
	}
}
