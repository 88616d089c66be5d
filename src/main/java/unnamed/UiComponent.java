package unnamed;

import com.nokia.mid.appl.search.SearchController;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.plugins.NokiaSearch;
import com.nokia.mid.appl.search.plugins.SearchResult;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiComponent {
	protected int type;
	private String group;
	private String alias;
	protected Vector children = new Vector(1);
	protected int childCount;
	protected int spacing;
	protected int cellSpacing;
	protected int height;
	protected int width;
	protected int level = 0;
	protected String text;
	protected String subtitle;
	protected int fixedWidth = -69;
	protected int fixedHeight = -69;
	protected int bgColor;
	protected double scaleX;
	protected double scaleY;
	protected double scaledWidth;
	protected double scaledHeight;
	protected int offsetX = 0;
	protected int offsetY = 0;
	protected int visibilityMode;
	protected int priority;
	protected boolean enabled;
	protected boolean focused;
	String tooltip = null;
	private int actionId = -1;
	private int selectedIndex = 0;
	private Image icon = null;
	private int defaultValue = -69;
	private String label = null;
	private String description = null;
	private String helpText = null;
	private String fallbackText = null;
	private UiComponent fallbackNode = null;
	private UiComponent nextSibling = null;
	private UiComponent prevSibling = null;
	protected int sortKey;
	protected int index;
	private int cachedAnchor = -69;
	private boolean anchorResolved;
	protected String name = null;
	private boolean selectable = false;
	private boolean wrapText;
	int lastIndex = -1;

	public UiComponent(int type) {
		this.childCount = 0;
		this.type = type;
		this.bgColor = -69;
		this.children = new Vector();
		this.height = 0;
		this.width = 0;
		this.spacing = 20;
		this.cellSpacing = 50;
		this.text = "";
		this.scaledWidth = 0.0D;
		this.scaledHeight = 0.0D;
		this.enabled = true;
		this.focused = false;
		this.priority = 0;
		this.visibilityMode = 2;
		this.scaleX = 0.0D;
		this.scaleY = 0.0D;
		this.group = "ds";
		this.alias = this.group;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setGroup(String group) {
		this.group = group;

		for (int i = this.childCount - 1; i >= 0; i--) {
			UiComponent child = this.getChild(i);
			child.setGroup(group);
		}

	}

	public void setPriority(int priority) {
		if (priority != -1) {
			this.priority = priority;
		}

	}

	public void setFocused(boolean focused) {
		this.focused = focused;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			this.getChild(i).setFocused(focused);
		}
	}

	public boolean isFocused() {
		return this.focused;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public int getBgColor() {
		return this.bgColor;
	}

	// Prefers the colour of the first type-109 child with the matching
	// visibility mode; the lookup is done only once.
	public int resolveAnchor(boolean resolve, boolean strict) {
		if (resolve) {
			if (!this.anchorResolved) {
				int count = this.getChildCount();
				for (int i = 0; i < count; i++) {
					UiComponent child = this.getChild(i);
					if (strict) {
						if (child.getType() == 109
								&& child.getVisibilityMode() == 1
								&& this.getChild(i).resolveAnchor(true, strict) != -69) {
							this.cachedAnchor = this.getChild(i).resolveAnchor(true, strict);
							break;
						}
					} else if (child.getType() == 109 && child.getVisibilityMode() == 0
							&& this.getChild(i).resolveAnchor(true, strict) != -69) {
						this.cachedAnchor = this.getChild(i).resolveAnchor(true, strict);
						break;
					}
				}
				this.anchorResolved = true;
			}
			if (this.cachedAnchor != -69) {
				return this.cachedAnchor;
			}
		}
		return this.bgColor;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getTooltip() {
		return this.tooltip;
	}

	public void setGroupNonNull(String group) {
		if (group != null) {
			this.group = group;
		}

	}

	public String getGroup() {
		return this.group;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return this.alias;
	}

	public int getType() {
		return this.type;
	}

	public int getFixedWidth() {
		return this.fixedWidth;
	}

	public void setText(String text) {
		if (text != null) {
			this.text = text;
		}

	}

	public String getText() {
		return this.text;
	}

	public void setSubtitle(String subtitle) {
		if (subtitle != null) {
			this.subtitle = subtitle;
		}

	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setScale(int scaleX, int scaleY) {
		this.scaleX = (double) scaleX;
		this.scaleY = (double) scaleY;
	}

	protected int measure(int available) {
		int size = 0;
		return this.computeExtent(false);
	}

	public void setVisibilityMode(int mode) {
		this.visibilityMode = mode;
	}

	public int getVisibilityMode() {
		return this.visibilityMode;
	}

	public void setFixedWidth(int width) {
		this.fixedWidth = width;
	}

	public void setSize(int width, int height) {
		int flags = 0;
		if (this.width != width) {
			flags |= 1;
		}
		if (this.height != height) {
			flags |= 2;
		}
		this.width = width;
		this.height = height;
		this.propagateFlags(flags);
	}

	public int getChildCount() {
		return this.children == null ? 0 : this.children.size();
	}

	public UiComponent getChild(int index) {
		return (UiComponent) this.children.elementAt(index);
	}

	// Inserts before the first child with a higher priority.
	public void addChild(UiComponent child) {
		int count = this.getChildCount();
		int i = 0;
		int priority = child.getPriority();

		for (int i2 = 0; i2 < count; ++i2) {
			if (priority < this.getChild(i2).getPriority()) {
				this.insertChild(child, i2);
				++this.childCount;
				return;
			}
		}

		this.children.addElement(child);
		++this.childCount;
	}

	public void insertChild(UiComponent child, int index) {
		this.children.insertElementAt(child, index);
	}

	public void paint(Graphics graphics) {
		int color = graphics.getColor();
		synchronized (this) {
			if (this.bgColor != -69) {
				graphics.setColor(this.bgColor);
				graphics.fillRoundRect(0, 0, this.width, this.height, 5, 5);
			}

			for (int i = this.childCount - 1; i >= 0; --i) {
				UiComponent child = (UiComponent) this.children
						.elementAt(i);
				if (ItemBuilder.wordsMatch(child.getGroup(), this.group)
						&& (this.visibilityMode == child
								.getVisibilityMode() || 2 == child
								.getVisibilityMode())) {
					child.paint(graphics);
					if (child.getType() == 109) {
						break;
					}
				}
			}
		}

		graphics.setColor(color);
	}

	public void paintAt(int x, int y, boolean flag, Graphics graphics) {
		synchronized (this) {
			for (int i = this.childCount - 1; i >= 0; --i) {
				UiComponent child = (UiComponent) this.children
						.elementAt(i);
				if (ItemBuilder.wordsMatch(child.getGroup(), this.group)
						&& (this.visibilityMode == child
								.getVisibilityMode() || 2 == child
								.getVisibilityMode())) {
					if (child instanceof ListItem) {
						child.paintAt(x, y, flag, graphics);
					} else {
						child.paint(graphics);
					}

					if (child.getType() == 109) {
						break;
					}
				}
			}

		}
	}

	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public int getOffsetX() {
		return this.offsetX;
	}

	public int getOffsetY() {
		return this.offsetY;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getScaleX() {
		return (int) this.scaleX;
	}

	public int getScaleY() {
		return (int) this.scaleY;
	}

	public void layout() {
		synchronized (this) {
			this.scaledWidth = (double) ((int) (this.scaleX * (double) this.width) / 100);
			this.scaledHeight = (double) ((int) (this.scaleY * (double) this.height) / 100);

			for (int i = 0; i < this.childCount; ++i) {
				UiComponent child = this.getChild(i);
				child.setSize(this.width, this.height);
				child.layout();
			}

		}
	}

	public boolean dispatchEvent(SearchController context, int eventType) {
		for (int i = 0; i < this.childCount; ++i) {
			UiComponent child = this.getChild(i);
			if (child.dispatchEvent(context, eventType)) {
				return true;
			}
		}

		return false;
	}

	public int computeExtent(boolean includeWidth) {
		int total = 0;

		for (int i = 0; i < this.childCount; ++i) {
			UiComponent child = this.getChild(i);
			switch (child.getVisibilityMode()) {
				case 0:
					if (includeWidth) {
						continue;
					}
					break;
				case 1:
					if (!includeWidth) {
						continue;
					}
					break;
				case 2:
			}

			int childExtent = child.computeExtent(includeWidth);
			int scaleValue = child.getScaleY();
			int delta = 0;
			if (i == 0) {
				total += childExtent + scaleValue;
			} else {
				delta = childExtent + scaleValue - total;
			}

			if (delta > 0) {
				total += delta;
			}
		}

		if (total < 0) {
			total = 0;
		}

		return total;
	}

	public void copyFrom(UiComponent source) {
		this.setBgColor(source.getBgColor());
		this.setFixedWidth(source.getFixedWidth());
		this.setFixedHeight(source.getFixedHeight());
		this.setAlias(source.getAlias());
		this.setGroupNonNull(source.getGroup());
		this.setTooltip(source.getTooltip());
		this.setVisibilityMode(source.getVisibilityMode());
		this.setPriority(source.getPriority());
		this.setFocused(source.isFocused());
		this.setEnabled(source.isEnabled());
		this.setSize(source.getWidth(), source.getHeight());
		this.setOffset(source.getOffsetX(), source.getOffsetY());
		this.setScale(source.getScaleX(), source.getScaleY());
		this.setText(source.getText());
		this.setSubtitle(source.getSubtitle());
		this.setSelectedIndex(source.getSelectedIndex());
		this.setActionId(source.getActionId());
		this.setLabel(source.getLabel());
		this.setWrapText(source.isWrapText());
		this.setSortKey(source.getSortKey());
		this.setIndex(source.getMaxChildType());
		this.setFixedHeight(source.getFixedHeight());
		this.setName(source.getName());
		this.setSelectable(source.isSelectable());
	}

	// Flags: 1 = width changed, 2 = height changed.
	private void propagateFlags(int flags) {
		int count = this.getChildCount();

		for (int i = 0; i < count; ++i) {
			this.getChild(i).onChanged(flags);
			if (this.getChild(i).getChildCount() > 0) {
				this.getChild(i).propagateFlags(flags);
			}
		}

	}

	public void onChanged(int flags) {
	}

	public Image getIcon() {
		return this.icon;
	}

	public void loadIcon(String src) {
		if (src == null) {
			return;
		}
		try {
			String resolved = new NokiaSearch().buildRequestUrl(src);
			if (resolved.startsWith("http")) {
				this.icon = ImageFetcher.fetchImage(resolved);
			} else {
				this.icon = Image.createImage(resolved);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(int defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHelpText() {
		return this.helpText;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public String lookupText(String id) {
		UiComponent node = this.findDescendant(id);
		if (node == null) {
			return this.fallbackText;
		} else {
			return node.lookupText("");
		}
	}

	public UiComponent findDescendant(String id) {
		UiComponent capture = null;

		for (int i = this.childCount - 1; i >= 0; --i) {
			UiComponent child = this.getChild(i);
			if (ItemBuilder.wordsMatch(id, child.getGroup())) {
				return child;
			}

			capture = child.findDescendant(id);
			if (capture != null) {
				return capture;
			}
		}

		return capture;
	}

	public void setFallbackText(String text) {
		this.fallbackText = text;
	}

	public UiComponent findNode(String id) {
		UiComponent node = this.findDescendant(id);
		if (node == null) {
			return this.fallbackNode;
		} else {
			UiComponent resolved = node.findNode("");
			return resolved == null ? this.fallbackNode : resolved;
		}
	}

	public void setFallbackNode(UiComponent node) {
		this.fallbackNode = node;
	}

	public void setNextSibling(UiComponent node) {
		this.nextSibling = node;
	}

	public UiComponent getNextSibling() {
		return this.nextSibling;
	}

	public UiComponent getPrevSibling() {
		return this.prevSibling;
	}

	public void setPrevSibling(UiComponent node) {
		this.prevSibling = node;
	}

	public int getLastIndex() {
		return this.lastIndex;
	}

	public int getFixedHeight() {
		return this.fixedHeight;
	}

	public void setFixedHeight(int height) {
		this.fixedHeight = height;
	}

	public int getActionId() {
		return this.actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public int getSortKey() {
		return this.sortKey;
	}

	public void setSortKey(int sortKey) {
		this.sortKey = sortKey;
	}

	public int getMaxChildType() {
		int max = 0;
		int count = this.getChildCount();

		for (int i = 0; i < count; ++i) {
			if (this.getChild(i).getMaxChildType() > max) {
				max = this.getChild(i).getMaxChildType();
			}
		}

		return max;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean hasActiveChild() {
		boolean active = false;
		int count = this.getChildCount();

		for (int i = 0; i < count; ++i) {
			if (this.getChild(i).hasActiveChild()) {
				active = true;
			}
		}

		return active;
	}

	public void refreshAll() {
		int count = this.getChildCount();

		for (int i = 0; i < count; ++i) {
			this.getChild(i).refreshAll();
		}

	}

	protected void addRequestParams(Hashtable params, String pluginUid) {
		params.put("country", DeviceInfo.getCountryCode());
		params.put("ordnum", this.getOrdinal());
		params.put("pluginuid", pluginUid);
		params.put("phoneid", DeviceInfo.getImeiHash());
		params.put("APPVERSION", SearchMIDlet.getAppVersion());
		(new AnalyticsThread()).sendRequest(params, false);
	}

	// The name is either a plain value or a "key:value,key:value" list.
	public String getParamOr(String fallback, String key) {
		if (this.getName() != null) {
			String name = this.getName();
			if (name.indexOf(":") != -1) {
				Hashtable params = TextUtils.parseTable(
						name, ",", ":");
				if (params.containsKey(key)) {
					return (String) params.get(key);
				}
			} else {
				return name;
			}
		}

		return fallback;
	}

	public boolean isSelectable() {
		return this.selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	protected String getOrdinal() {
		SearchResult result = CurrentResult.getResult();
		return result != null
				? (new StringBuffer())
						.append("").append(result.getRank())
						.toString()
				: "-1";
	}

	public boolean isWrapText() {
		return this.wrapText;
	}

	public void setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
	}

	public void setLevel(int level) {
		this.level = level;

		for (int i = this.childCount - 1; i >= 0; --i) {
			this.getChild(i).setLevel(level);
		}

	}
}
