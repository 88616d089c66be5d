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

	protected int actionId2 = -1;
	protected Image icon3;
	protected String caption;
	protected String uid = "";
	protected String altLabel;
	protected int sizeMode;
	protected int widthPercent;
	protected int heightPercent;
	protected boolean needsLayout = true;
	protected boolean selectable;
	protected boolean expanded;
	protected boolean hidden;
	protected boolean wrapped;

	public ListItem(int sizeMode, int widthPercent, int heightPercent) {
		super(101);
		caption = null;
		altLabel = null;
		this.expanded = true;
		this.hidden = false;
		this.wrapped = false;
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

	public ListItem(int type) {
		super(type);
		caption = null;
		altLabel = null;
		this.expanded = true;
		this.hidden = false;
		this.wrapped = false;
		resetSize();
	}

	public static Image renderToImage(UiComponent component, int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		component.setSize(width, height);
		component.layout();
		component.paint(g);
		Image img = Image.createImage(image);
		return img;
	}

	public int computeExtent(boolean extent) {
		int height = 0;
		if (this.icon3 != null) {
			height = this.icon3.getHeight();
		}
		return height + super.computeExtent(extent);
	}

	public void copyFrom(ListItem other) {
		super.copyFrom(other);
		if (other.getIcon3() != null) {
			setIcon(other.getIcon3());
		}
		setSize3(other.getWidthPercent(), other.getHeightPercent());
		setUid(other.getUid());
		propagateFlags(other.getFocusColor());
		setSubtitle(other.getSubtitle());
		setCaption(other.getCaption());
		setAltLabel(other.getAltLabel());
		setSelectable2(other.isSelectable2());
		setExpanded(other.isExpanded());
		setHidden(other.isHidden());
		setWrapped(other.isWrapped());
	}

	public boolean dispatchEvent(SearchController viewController, int toggle) {
		Hashtable queryParams = new Hashtable();
		boolean handled = false;

		if (getVisibilityMode() == 0) {
			return false;
		}
		if(getUid() != null && toggle == 2) {
			Alert loadingAlert = new Alert (null, LocalizedStrings.getInstance().getString(146, null), null, AlertType.INFO);
			loadingAlert.setTimeout(Alert.FOREVER);
			loadingAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			new ListItemSelector(this, viewController, loadingAlert).start();
			handled = true;
		}
		else if(getUid() != null && toggle == 1) {
			queryParams.put("actionuid", getParamOr("6", QueryParser.extractAid(getUid())));
			queryParams.put("cmd", "result");
			addRequestParams(queryParams, viewController.getCurrentPlugin().uid);
			SearchHandler.getInstance().dispatch(getUid(), viewController);
			return true;

		}
		else if(getAltLabel() != null && toggle == 7) {
			queryParams.put("actionuid", getParamOr("56", QueryParser.extractAid(getAltLabel())));
			queryParams.put("cmd", "result");
			addRequestParams(queryParams, viewController.getCurrentPlugin().uid);
			SearchHandler.getInstance().dispatch(getAltLabel(), viewController);
			return true;
		}
		return handled;
	}

	public int getOffsetY() { return (this.icon3 != null ? this.icon3.getHeight() : this.getHeight() * this.getHeightPercent() / 100); }

	public int getFocusColor() {
		return this.actionId2;
	}

	public Image getIcon3() {
		return this.icon3;
	}

	public String getUid() {
		return this.uid;
	}

	protected int measure(int avail) {
		int w = 0, h = 0;

		if (this.icon3 == null) {
			h = this.getHeight() * this.getHeightPercent() / 100;
		}
		else {
			h = this.computeExtent(false);
		}
		if (this.getActionId() == 0) {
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

	public int getOffsetX() { return (this.icon3 != null ? this.icon3.getWidth() : this.getWidth() * this.getWidthPercent() / 100); }

	public void paint(Graphics g) {

		boolean isEntry = false;
		int valign = g.TOP;
		int y = (int)this.scaledHeight;
		int top = y;
		int x = (int)this.scaledWidth;

		if (this.icon3 == null) {
			isEntry = true;
		}
		if (this.icon3 != null && this.getActionId() == 1) {
			valign = g.BOTTOM;
			y = this.getHeight() - y;
			top = y - this.icon3.getHeight();
		}
		else if (this.icon3 != null && this.getActionId() == 2) {
			valign = g.VCENTER;
			top = y - this.icon3.getHeight() / 2;
		}
		else if (this.icon3 != null && this.getActionId() == -1) {
			valign = g.VCENTER;
			y = this.getHeight() / 2;
			top = y - this.icon3.getHeight() / 2;
		}

		// only draw if on the screen
		if (this.icon3 == null || (this.icon3 != null && top + this.icon3.getHeight() > 0 && top < g.getClipHeight())) {

			if (DeviceInfo.isLeftToRight()) {
				if (this.getSelectedIndex() == 1) {
					drawIcon(g, this.icon3, x, y, valign | g.RIGHT);
				}
				else if (this.getSelectedIndex() == 2) {
					drawIcon(g, this.icon3, x, y, valign | g.HCENTER);
				}
				else {
					drawIcon(g, this.icon3, x, y, valign | g.LEFT);
				}
			}
			else {
				if (this.getSelectedIndex() == 1) {
					drawIcon(g, this.icon3, this.width - x - 1, y, valign | g.LEFT);
				}
				else if (this.getSelectedIndex() == 2) {
					drawIcon(g, this.icon3, this.width - x - 1, y, valign | g.HCENTER);
				}
				else {
					drawIcon(g, this.icon3, this.width - x - 1, y, valign | g.RIGHT);
				}
			}
		}

		if (isEntry) {
			this.icon3 = null;
		}
	}

	public void drawIcon(Graphics g, Image img, int x, int y, int aAnchor) {

		if (img != null) {
			g.drawImage(img, x, y, aAnchor);
		}
		else {

			if (this.getActionId() == 1) {
				y -= this.getOffsetY();
			}
			else if (this.getActionId() == 2) {
				y -= this.getOffsetY() / 2;
			}

			if ((aAnchor & g.HCENTER) > 0) {
				x -= this.getOffsetX() / 2;
			}
			else if ((aAnchor & g.RIGHT) > 0) {
				x -= this.getOffsetX();
			}

			int col = g.getColor();
			g.setColor(0xffffff);
			g.fillRect(x + 2, y + 2, this.getOffsetX() - 5, this.getOffsetY() - 5);
			g.setColor(0x000000);
			g.drawRect(x + 2, y + 2, this.getOffsetX() - 5, this.getOffsetY() - 5);
			g.setColor(col);
		}
	}

	public void paintAt(int x, int y, boolean root, Graphics g) {

		// centre the icon vertically
		int val_y = y / 2;

		if (DeviceInfo.isLeftToRight()) {
			if (this.getSelectedIndex() == 1) {
				drawIcon(g, this.icon3, (int)this.scaledWidth, val_y, g.VCENTER | g.RIGHT);
			}
			else if (this.getSelectedIndex() == 2) {
				drawIcon(g, this.icon3, (int)this.scaledWidth, val_y, g.VCENTER | g.HCENTER);
			}
			else {
				drawIcon(g, this.icon3, (int)this.scaledWidth, val_y, g.VCENTER | g.LEFT);
			}
		}
		else {
			if (this.getSelectedIndex() == 1) {
				drawIcon(g, this.icon3, this.width - (int)this.scaledWidth - 1, val_y, g.VCENTER | g.LEFT);
			}
			else if (this.getSelectedIndex() == 2) {
				drawIcon(g, this.icon3, this.width - (int)this.scaledWidth - 1, val_y, g.VCENTER | g.HCENTER);
			}
			else {
				drawIcon(g, this.icon3, this.width - (int)this.scaledWidth - 1, val_y, g.VCENTER | g.RIGHT);
			}
		}
		super.paintAt(x, y, root, g);
	}

	protected void resetSize() {
		this.sizeMode = 0;
		this.widthPercent = 0;
		this.heightPercent = 0;
	}

	public void propagateFlags(int id) {
		this.actionId2 = id;
	}

	public void setIcon(Image icon) {
		this.icon3 = icon;
	}

	public void setUid(String aUid) {
		if (aUid != null) {
			this.uid = aUid;
		}
	}

	public void setCaption(String aValue) {
		if (aValue != null) {
			this.caption = aValue;
		}
	}

	public void setSize3(int aPercentage, int anotherPercentage) {
		this.sizeMode = 1;
		this.widthPercent = aPercentage;
		this.heightPercent = anotherPercentage;
		this.needsLayout = true;
		setIcon(icon3);
	}

	public String getAltLabel() {
		return this.altLabel;
	}

	public void setAltLabel(String altLabel) {
		this.altLabel = altLabel;
	}

	public boolean isSelectable2() {
		return this.selectable;
	}

	public void setSelectable2(boolean isSelectable) {
		this.selectable = isSelectable;
	}

	public boolean isExpanded() {
		return this.expanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.expanded = isExpanded;
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(boolean isHidden2) {
		this.hidden = isHidden2;
	}

	public boolean isWrapped() {
		return this.wrapped;
	}

	public void setWrapped(boolean isWrapped) {
		this.wrapped = isWrapped;
	}
}
