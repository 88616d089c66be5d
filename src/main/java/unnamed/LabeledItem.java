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

	private TextValue primaryText;

	private TextValue secondaryText;

	private Image icon2;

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
		if (secondaryText == null) {
			secondaryText = new TextValue();
		}
		secondaryText.setText(value);
	}

	public String getPrimaryText() {
		return secondaryText.getText();
	}
	
	public void setSecondaryText(String value) {
		if (primaryText == null) {
			primaryText = new TextValue();
		}

		primaryText.setText(value);
	}

	public String getSecondaryText() {
		return primaryText.getText();
	}
	
	public void setIcon(Image image) {
		icon2 = image;
	}
	
	public Image getIcon2() {
		return this.icon2;
	}
}
