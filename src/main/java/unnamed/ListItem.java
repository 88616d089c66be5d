/*
 * A list row component that draws an optional icon, or a bordered placeholder box sized as
 * percentages of the component, placed from its scaled offsets and alignment and mirrored for
 * right-to-left layouts. It holds the row's action and follow-up action strings, and dispatchEvent
 * turns selection events into either a background ListItemSelector behind a loading alert or a
 * direct SearchHandler dispatch. Sizing is either reset (mode 0) or percent-based (mode 1 via
 * setSizePercent). The percentages feed getOffsetX and getOffsetY, which measure and the
 * placeholder drawing share.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchController;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListItem extends UiComponent {

	public static int DEFAULT_MARGIN = 4;

	/**
	 * Stays -1 until setFocusColor or copyFrom assigns a colour.
	 */
	protected int focusColor = -1;
	protected Image icon;
	protected String caption;
	/**
	 * Starts as an empty string, and setAction ignores null, so the setters alone never make it
	 * null.
	 */
	protected String action = "";
	protected String followupAction;
	/**
	 * 0 after resetSize and 1 once setSizePercent runs; the two percentages scale the component's
	 * width and height.
	 */
	protected int sizeMode;
	protected int widthPercent;
	protected int heightPercent;
	protected boolean needsLayout = true;
	protected boolean cropToFill;
	protected boolean expanded;
	protected boolean lineAfter;
	protected boolean lineBefore;

	/**
	 * Uses component type 101; the given size mode and percentages are the values left after
	 * construction.
	 */
	public ListItem(int sizeMode, int widthPercent, int heightPercent) {
		super(101);
		caption = null;
		followupAction = null;
		this.expanded = true;
		this.lineAfter = false;
		this.lineBefore = false;
		this.sizeMode = 0;
		this.widthPercent = 0;
		this.heightPercent = 0;
		this.sizeMode = sizeMode;
		this.widthPercent = widthPercent;
		this.heightPercent = heightPercent;
	}

	public ListItem() {
		this(101);
	}

	/**
	 * Builds an item of the given component type with size mode and both percentages zeroed by
	 * resetSize.
	 */
	public ListItem(int type) {
		super(type);
		caption = null;
		followupAction = null;
		this.expanded = true;
		this.lineAfter = false;
		this.lineBefore = false;
		resetSize();
	}

	/**
	 * Sets the component's size, lays it out and paints it into a fresh mutable image, then
	 * returns an immutable image made from that one.
	 */
	public static Image renderToImage(UiComponent component, int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		component.setSize(width, height);
		component.layout();
		component.paint(g);
		return Image.createImage(image);
	}

	/**
	 * Icon height, or 0 without an icon, plus the base extent.
	 */
	public int computeExtent(boolean focused) {
		int height = 0;
		if (this.icon != null) {
			height = this.icon.getHeight();
		}
		return height + super.computeExtent(focused);
	}

	/**
	 * A null icon, action or caption in other leaves this item's value in place, because the icon
	 * is skipped and the setters ignore null; setSizePercent also puts this item in size mode 1.
	 */
	public void copyFrom(ListItem other) {
		super.copyFrom(other);
		if (other.getIcon() != null) {
			setIcon(other.getIcon());
		}
		setSizePercent(other.getWidthPercent(), other.getHeightPercent());
		setAction(other.getAction());
		setFocusColor(other.getFocusColor());
		setSubtitle(other.getSubtitle());
		setCaption(other.getCaption());
		setFollowupAction(other.getFollowupAction());
		setCropToFill(other.isCropToFill());
		setExpanded(other.isExpanded());
		setLineAfter(other.hasLineAfter());
		setLineBefore(other.hasLineBefore());
	}

	public boolean dispatchEvent(SearchController viewController, int eventType) {
		Hashtable queryParams = new Hashtable();
		boolean handled = false;

		// Hidden items (visibility mode 0) act on no event and report it unhandled.
		if (getVisibilityMode() == 0) {
			return false;
		}
		if(getAction() != null && eventType == 2) {
			// For event 2 the work runs on a ListItemSelector thread while an alert that never
			// times out shows localized string 146 with a running indefinite gauge.
			Alert loadingAlert = new Alert (null, LocalizedStrings.getInstance().getString(146, null), null, AlertType.INFO);
			loadingAlert.setTimeout(Alert.FOREVER);
			loadingAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			new ListItemSelector(this, viewController, loadingAlert).start();
			handled = true;
		}
		else if(getAction() != null && eventType == 1) {
			// actionuid comes from getParamOr with key "6", given the aid QueryParser extracts
			// from the action; the plugin uid is added before SearchHandler dispatches the action
			// string.
			queryParams.put("actionuid", getParamOr("6", QueryParser.extractAid(getAction())));
			queryParams.put("cmd", "result");
			addRequestParams(queryParams, viewController.getCurrentPlugin().uid);
			SearchHandler.getInstance().dispatch(getAction(), viewController);
			return true;

		}
		else if(getFollowupAction() != null && eventType == 7) {
			// Same steps as event 1, but keyed on "56" and using the follow-up action.
			queryParams.put("actionuid", getParamOr("56", QueryParser.extractAid(getFollowupAction())));
			queryParams.put("cmd", "result");
			addRequestParams(queryParams, viewController.getCurrentPlugin().uid);
			SearchHandler.getInstance().dispatch(getFollowupAction(), viewController);
			return true;
		}
		return handled;
	}

	/**
	 * Icon height, else the percent height; a height of 80 at 25 percent gives 20.
	 */
	public int getOffsetY() { return (this.icon != null ? this.icon.getHeight() : this.getHeight() * this.getHeightPercent() / 100); }

	public int getFocusColor() {
		return this.focusColor;
	}

	public Image getIcon() {
		return this.icon;
	}

	public String getAction() {
		return this.action;
	}

	/**
	 * Without an icon this is the percent height, otherwise the icon height plus the base extent;
	 * top-aligned items (vertical align 0) also add scaledHeight, so 20 plus an offset of 6 gives
	 * 26.
	 */
	protected int measure(int avail) {
		int h = 0;

		if (this.icon == null) {
			h = this.getHeight() * this.getHeightPercent() / 100;
		}
		else {
			h = this.computeExtent(false);
		}
		if (this.getVerticalAlign() == 0) {
			h += this.scaledHeight;
		}
		return h;
	}

	public String getCaption() {
		return this.caption;
	}

	public int getWidthPercent() {
		return this.widthPercent;
	}

	public int getHeightPercent() {
		return this.heightPercent;
	}

	public int getOffsetX() { return (this.icon != null ? this.icon.getWidth() : this.getWidth() * this.getWidthPercent() / 100); }

	public void paint(Graphics g) {

		boolean noImage = false;
		int valign = Graphics.TOP;
		// scaledHeight and scaledWidth serve as the icon's offsets, truncated to int.
		int y = (int)this.scaledHeight;
		int top = y;
		int x = (int)this.scaledWidth;

		if (this.icon == null) {
			noImage = true;
		}
		// Bottom alignment measures y up from the bottom edge: height 100, offset 10 and icon
		// height 20 give y 90 and top 70.
		if (this.icon != null && this.getVerticalAlign() == 1) {
			valign = Graphics.BOTTOM;
			y = this.getHeight() - y;
			top = y - this.icon.getHeight();
		}
		else if (this.icon != null && this.getVerticalAlign() == 2) {
			valign = Graphics.VCENTER;
			top = y - this.icon.getHeight() / 2;
		}
		else if (this.icon != null && this.getVerticalAlign() == -1) {
			valign = Graphics.VCENTER;
			y = this.getHeight() / 2;
			top = y - this.icon.getHeight() / 2;
		}

		// only draw if on the screen
		if (this.icon == null || (this.icon != null && top + this.icon.getHeight() > 0 && top < g.getClipHeight())) {

			if (DeviceInfo.isLeftToRight()) {
				if (this.getHorizontalAlign() == RichTextItem.ALIGN_RIGHT) {
					drawIcon(g, this.icon, x, y, valign | Graphics.RIGHT);
				}
				else if (this.getHorizontalAlign() == RichTextItem.ALIGN_CENTER) {
					drawIcon(g, this.icon, x, y, valign | Graphics.HCENTER);
				}
				else {
					drawIcon(g, this.icon, x, y, valign | Graphics.LEFT);
				}
			}
			else {
				// Right-to-left mirrors x to width - x - 1 and swaps the LEFT and RIGHT anchors,
				// so alignment reads from the other side.
				if (this.getHorizontalAlign() == RichTextItem.ALIGN_RIGHT) {
					drawIcon(g, this.icon, this.width - x - 1, y, valign | Graphics.LEFT);
				}
				else if (this.getHorizontalAlign() == RichTextItem.ALIGN_CENTER) {
					drawIcon(g, this.icon, this.width - x - 1, y, valign | Graphics.HCENTER);
				}
				else {
					drawIcon(g, this.icon, this.width - x - 1, y, valign | Graphics.RIGHT);
				}
			}
		}

		if (noImage) {
			this.icon = null;
		}
	}

	/**
	 * Draws img at the anchor, or, with no image, a white box with a black border sized from
	 * getOffsetX and getOffsetY.
	 */
	public void drawIcon(Graphics g, Image img, int x, int y, int aAnchor) {

		if (img != null) {
			g.drawImage(img, x, y, aAnchor);
		}
		else {

			// fillRect takes no anchor, so y and x are shifted by hand to match bottom or centre
			// alignment and HCENTER or RIGHT anchors.
			if (this.getVerticalAlign() == 1) {
				y -= this.getOffsetY();
			}
			else if (this.getVerticalAlign() == 2) {
				y -= this.getOffsetY() / 2;
			}

			if ((aAnchor & Graphics.HCENTER) > 0) {
				x -= this.getOffsetX() / 2;
			}
			else if ((aAnchor & Graphics.RIGHT) > 0) {
				x -= this.getOffsetX();
			}

			int col = g.getColor();
			g.setColor(0xffffff);
			// The box is inset 2 px and is 5 px smaller than the offsets: a 50 by 20 offset gives
			// a 45 by 15 box at x+2, y+2.
			g.fillRect(x + 2, y + 2, this.getOffsetX() - 5, this.getOffsetY() - 5);
			g.setColor(0x000000);
			g.drawRect(x + 2, y + 2, this.getOffsetX() - 5, this.getOffsetY() - 5);
			// Restores the caller's colour.
			g.setColor(col);
		}
	}

	/**
	 * The icon is centred on the given height at the scaled x offset and mirrored for
	 * right-to-left; it is drawn before the base class paints, so base drawing lands over it.
	 */
	public void paintAt(int width, int height, boolean focused, Graphics g) {

		// centre the icon vertically
		int centerY = height / 2;

		if (DeviceInfo.isLeftToRight()) {
			if (this.getHorizontalAlign() == RichTextItem.ALIGN_RIGHT) {
				drawIcon(g, this.icon, (int)this.scaledWidth, centerY, Graphics.VCENTER | Graphics.RIGHT);
			}
			else if (this.getHorizontalAlign() == RichTextItem.ALIGN_CENTER) {
				drawIcon(g, this.icon, (int)this.scaledWidth, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else {
				drawIcon(g, this.icon, (int)this.scaledWidth, centerY, Graphics.VCENTER | Graphics.LEFT);
			}
		}
		else {
			if (this.getHorizontalAlign() == RichTextItem.ALIGN_RIGHT) {
				drawIcon(g, this.icon, this.width - (int)this.scaledWidth - 1, centerY, Graphics.VCENTER | Graphics.LEFT);
			}
			else if (this.getHorizontalAlign() == RichTextItem.ALIGN_CENTER) {
				drawIcon(g, this.icon, this.width - (int)this.scaledWidth - 1, centerY, Graphics.VCENTER | Graphics.HCENTER);
			}
			else {
				drawIcon(g, this.icon, this.width - (int)this.scaledWidth - 1, centerY, Graphics.VCENTER | Graphics.RIGHT);
			}
		}
		super.paintAt(width, height, focused, g);
	}

	protected void resetSize() {
		this.sizeMode = 0;
		this.widthPercent = 0;
		this.heightPercent = 0;
	}

	public void setFocusColor(int color) {
		this.focusColor = color;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}

	/**
	 * A null argument keeps the current action, so this setter cannot clear it.
	 */
	public void setAction(String action) {
		if (action != null) {
			this.action = action;
		}
	}

	public void setCaption(String aValue) {
		if (aValue != null) {
			this.caption = aValue;
		}
	}

	/**
	 * Switches to percent sizing and marks the layout as stale.
	 */
	public void setSizePercent(int widthPercent, int heightPercent) {
		this.sizeMode = 1;
		this.widthPercent = widthPercent;
		this.heightPercent = heightPercent;
		this.needsLayout = true;
		setIcon(icon);
	}

	public String getFollowupAction() {
		return this.followupAction;
	}

	public void setFollowupAction(String followupAction) {
		this.followupAction = followupAction;
	}

	public boolean isCropToFill() {
		return this.cropToFill;
	}

	public void setCropToFill(boolean cropToFill) {
		this.cropToFill = cropToFill;
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.expanded = isExpanded;
	}

	public boolean hasLineAfter() {
		return this.lineAfter;
	}

	public void setLineAfter(boolean lineAfter) {
		this.lineAfter = lineAfter;
	}

	public boolean hasLineBefore() {
		return this.lineBefore;
	}

	public void setLineBefore(boolean lineBefore) {
		this.lineBefore = lineBefore;
	}
}
