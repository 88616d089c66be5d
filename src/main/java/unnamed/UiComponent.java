/*
 * Base node of a tree of UI components, with children ordered by priority and colour, text, size,
 * scale and alignment settings. Most operations recurse through the children. layout gives each
 * child the parent's size. paint and paintAt draw the children whose group matches and whose
 * visibility mode fits. dispatchEvent offers an event until one child takes it. computeExtent
 * measures the tallest counted child. childCount is a separate counter that addChild keeps in step
 * with the children Vector, and most of these loops stop at it. addRequestParams and getParamOr
 * serve subclasses that report actions.
 */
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
	/**
	 * Kept sorted by priority through addChild; the constructor replaces this first Vector.
	 */
	protected Vector children = new Vector(1);
	/**
	 * Only addChild increases this. Loops in paint, paintAt, layout, dispatchEvent, computeExtent,
	 * findDescendant, setGroup and setMaxHeight stop at this count, so a child added through
	 * insertChild alone is skipped by them.
	 */
	protected int childCount;
	protected int spacing;
	protected int cellSpacing;
	protected int height;
	protected int width;
	protected int maxHeight = 0;
	protected String text;
	protected String subtitle;
	protected int textColor = -69;
	protected int focusedTextColor = -69;
	/**
	 * -69 marks an unset colour: paint draws no background while bgColor is -69, and
	 * resolveBgColor ignores children that report it.
	 */
	protected int bgColor;
	protected double scaleX;
	protected double scaleY;
	protected double scaledWidth;
	protected double scaledHeight;
	protected int offsetX = 0;
	protected int offsetY = 0;
	/**
	 * In computeExtent, mode 0 counts a child only when not focused, mode 1 only when focused, and
	 * mode 2 in both cases; paint and paintAt draw a child whose mode equals this node's or is 2.
	 */
	protected int visibilityMode;
	protected int priority;
	protected boolean enabled;
	protected boolean focused;
	String textKey = null;
	private int verticalAlign = -1;
	private int horizontalAlign = 0;
	private Image backgroundImage = null;
	private int scrollBarColor = -69;
	private String focusedBackground = null;
	private String unfocusedBackground = null;
	private String scrollBarImages = null;
	private String fallbackText = null;
	private UiComponent fallbackNode = null;
	private UiComponent nextSibling = null;
	private UiComponent prevSibling = null;
	protected int columnCount;
	protected int scrollMode;
	private int cachedBgColor = -69;
	private boolean bgColorResolved;
	protected String name = null;
	private boolean selectable = false;
	private boolean scaleBackground;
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
		// New components start in visibility mode 2 and group "ds", and the alias starts as that
		// same group.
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

		// Pushes the group down the whole subtree, since paint only draws children whose group
		// matches the parent's.
		for (int i = this.childCount - 1; i >= 0; i--) {
			UiComponent child = this.getChild(i);
			child.setGroup(group);
		}

	}

	public void setPriority(int priority) {
		// -1 is ignored, so copyFrom keeps the current priority when the source's priority is -1.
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
	public int resolveBgColor(boolean resolve, boolean focused) {
		if (resolve) {
			// The result is cached after the first resolving call, so a later call with the other
			// focused value still gets the colour found first.
			if (!this.bgColorResolved) {
				int count = this.getChildCount();
				for (int i = 0; i < count; i++) {
					UiComponent child = this.getChild(i);
					if (focused) {
						// The child's own resolved colour is used, so a type-109 child further
						// down can supply it.
						if (child.getType() == 109
								&& child.getVisibilityMode() == 1
								&& child.resolveBgColor(true, focused) != -69) {
							this.cachedBgColor = child.resolveBgColor(true, focused);
							break;
						}
					} else if (child.getType() == 109 && child.getVisibilityMode() == 0
							&& child.resolveBgColor(true, focused) != -69) {
						this.cachedBgColor = child.resolveBgColor(true, focused);
						break;
					}
				}
				this.bgColorResolved = true;
			}
			if (this.cachedBgColor != -69) {
				return this.cachedBgColor;
			}
		}
		// With resolve false, or with no colour cached, the plain bgColor is returned.
		return this.bgColor;
	}

	public void setTextKey(String textKey) {
		this.textKey = textKey;
	}

	public String getTextKey() {
		return this.textKey;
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

	public int getTextColor() {
		return this.textColor;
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
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	protected int measure(int available) {
		// The available size is not used; the unfocused extent is returned.
		return this.computeExtent(false);
	}

	public void setVisibilityMode(int mode) {
		this.visibilityMode = mode;
	}

	public int getVisibilityMode() {
		return this.visibilityMode;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	/**
	 * For example, only the height changing gives flags 2 and both changing give 3. The flags
	 * reach every descendant's onChanged even when they are 0, but the children's own sizes are
	 * not changed here.
	 */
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
		// Uses the Vector's size, which can differ from childCount if insertChild was used alone.
		return this.children == null ? 0 : this.children.size();
	}

	public UiComponent getChild(int index) {
		return (UiComponent) this.children.elementAt(index);
	}

	// Inserts before the first child with a higher priority.
	public void addChild(UiComponent child) {
		int count = this.getChildCount();
		int priority = child.getPriority();

		// Equal priorities go after the ones already there: with priorities 0, 2 and 5, a new
		// child of priority 2 lands at index 2, before the 5.
		for (int i = 0; i < count; ++i) {
			if (priority < this.getChild(i).getPriority()) {
				this.insertChild(child, i);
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
			// The rounded fill uses arcs of 5; the colour in effect before the call is restored at
			// the end.
			if (this.bgColor != -69) {
				graphics.setColor(this.bgColor);
				graphics.fillRoundRect(0, 0, this.width, this.height, 5, 5);
			}

			// Children are drawn from the highest index, so higher priorities come first. Drawing
			// stops after the first drawn child of type 109, so the remaining lower-priority
			// children are not drawn.
			for (int i = this.childCount - 1; i >= 0; --i) {
				UiComponent child = (UiComponent) this.children
						.elementAt(i);
				// A child is drawn when ItemBuilder.wordsMatch accepts its group against this
				// node's and its visibility mode equals this node's or is 2.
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

	public void paintAt(int width, int height, boolean focused, Graphics graphics) {
		synchronized (this) {
			for (int i = this.childCount - 1; i >= 0; --i) {
				UiComponent child = (UiComponent) this.children
						.elementAt(i);
				if (ItemBuilder.wordsMatch(child.getGroup(), this.group)
						&& (this.visibilityMode == child
								.getVisibilityMode() || 2 == child
								.getVisibilityMode())) {
					// Only ListItem children receive the size and focus arguments; the others
					// paint as they do in paint.
					if (child instanceof ListItem) {
						child.paintAt(width, height, focused, graphics);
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
			// Scale values are percentages of the size, cast before an integer division: scaleX 10
			// with width 235 gives 2350 / 100 = 23.
			this.scaledWidth = (int) (this.scaleX * this.width) / 100;
			this.scaledHeight = (int) (this.scaleY * this.height) / 100;

			for (int i = 0; i < this.childCount; ++i) {
				UiComponent child = this.getChild(i);
				// Each child gets this node's full size before its own layout, and setSize sends
				// onChanged through the child's subtree.
				child.setSize(this.width, this.height);
				child.layout();
			}

		}
	}

	public boolean dispatchEvent(SearchController context, int eventType) {
		// Children are asked in index order, lowest priority first, and the first one to return
		// true ends the search.
		for (int i = 0; i < this.childCount; ++i) {
			UiComponent child = this.getChild(i);
			if (child.dispatchEvent(context, eventType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the largest childExtent plus scaleY among the children counted for this focus state,
	 * never below 0. For example, counted children with extents 30 and 45 and scaleY 5 and 0 give
	 * max(35, 45) = 45.
	 */
	public int computeExtent(boolean focused) {
		int total = 0;

		for (int i = 0; i < this.childCount; ++i) {
			UiComponent child = this.getChild(i);
			switch (child.getVisibilityMode()) {
				case 0:
					if (focused) {
						continue;
					}
					break;
				case 1:
					if (!focused) {
						continue;
					}
					break;
				case 2:
			}

			int childExtent = child.computeExtent(focused);
			int scaleValue = child.getScaleY();
			int delta = 0;
			// Child 0 seeds the total and later children only raise it. If child 0 is skipped,
			// total starts at 0 and the maximum is still kept.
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

	/**
	 * Children, the unfocused background, scroll bar settings and the fallbacks are not copied.
	 * Setters that skip null or -1 leave this node's values in place, and setFocused and setSize
	 * also reach this node's children. The scroll mode copied is what the source's getScrollMode
	 * reports.
	 */
	public void copyFrom(UiComponent source) {
		this.setBgColor(source.getBgColor());
		this.setTextColor(source.getTextColor());
		this.setFocusedTextColor(source.getFocusedTextColor());
		this.setAlias(source.getAlias());
		this.setGroupNonNull(source.getGroup());
		this.setTextKey(source.getTextKey());
		this.setVisibilityMode(source.getVisibilityMode());
		this.setPriority(source.getPriority());
		this.setFocused(source.isFocused());
		this.setEnabled(source.isEnabled());
		this.setSize(source.getWidth(), source.getHeight());
		this.setOffset(source.getOffsetX(), source.getOffsetY());
		this.setScale(source.getScaleX(), source.getScaleY());
		this.setText(source.getText());
		this.setSubtitle(source.getSubtitle());
		this.setHorizontalAlign(source.getHorizontalAlign());
		this.setVerticalAlign(source.getVerticalAlign());
		this.setFocusedBackground(source.getFocusedBackground());
		this.setScaleBackground(source.isScaleBackground());
		this.setColumnCount(source.getColumnCount());
		this.setScrollMode(source.getScrollMode());
		this.setFocusedTextColor(source.getFocusedTextColor());
		this.setName(source.getName());
		this.setSelectable(source.isSelectable());
	}

	// Flags: 1 = width changed, 2 = height changed.
	private void propagateFlags(int flags) {
		// Each child is notified before its own subtree, over the Vector's size rather than
		// childCount.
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

	public Image getBackgroundImage() {
		return this.backgroundImage;
	}

	/**
	 * Null is ignored. The source is first turned into a request URL, which is fetched when it
	 * starts with "http" and otherwise loaded with Image.createImage. Any failure is printed and
	 * leaves the previous image in place.
	 */
	public void loadBackgroundImage(String src) {
		if (src == null) {
			return;
		}
		try {
			String resolved = new NokiaSearch().buildRequestUrl(src);
			if (resolved.startsWith("http")) {
				this.backgroundImage = ImageFetcher.fetchImage(resolved);
			} else {
				this.backgroundImage = Image.createImage(resolved);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getScrollBarColor() {
		return this.scrollBarColor;
	}

	public void setScrollBarColor(int scrollBarColor) {
		this.scrollBarColor = scrollBarColor;
	}

	public int getHorizontalAlign() {
		return this.horizontalAlign;
	}

	public void setHorizontalAlign(int horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}

	public String getFocusedBackground() {
		return this.focusedBackground;
	}

	public void setFocusedBackground(String focusedBackground) {
		this.focusedBackground = focusedBackground;
	}

	public String getUnfocusedBackground() {
		return this.unfocusedBackground;
	}

	public void setUnfocusedBackground(String unfocusedBackground) {
		this.unfocusedBackground = unfocusedBackground;
	}

	public String getScrollBarImages() {
		return this.scrollBarImages;
	}

	public void setScrollBarImages(String scrollBarImages) {
		this.scrollBarImages = scrollBarImages;
	}

	/**
	 * Asks the first matching descendant for its text with an empty id; when nothing matches,
	 * fallbackText is returned, which may be null.
	 */
	public String lookupText(String id) {
		UiComponent node = this.findDescendant(id);
		if (node == null) {
			return this.fallbackText;
		} else {
			return node.lookupText("");
		}
	}

	public UiComponent findDescendant(String id) {
		UiComponent found = null;

		// Depth-first from the last child back: each child's group is tested before searching
		// inside it, so later-index branches are searched first.
		for (int i = this.childCount - 1; i >= 0; --i) {
			UiComponent child = this.getChild(i);
			if (ItemBuilder.wordsMatch(id, child.getGroup())) {
				return child;
			}

			found = child.findDescendant(id);
			if (found != null) {
				return found;
			}
		}

		return found;
	}

	public void setFallbackText(String text) {
		this.fallbackText = text;
	}

	public UiComponent findNode(String id) {
		UiComponent node = this.findDescendant(id);
		if (node == null) {
			return this.fallbackNode;
		} else {
			// A matching node that resolves to null is replaced by this node's fallbackNode.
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

	public int getFocusedTextColor() {
		return this.focusedTextColor;
	}

	public void setFocusedTextColor(int focusedTextColor) {
		this.focusedTextColor = focusedTextColor;
	}

	public int getVerticalAlign() {
		return this.verticalAlign;
	}

	public void setVerticalAlign(int verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public int getColumnCount() {
		return this.columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public int getScrollMode() {
		// Reports the largest scroll mode among the children, and 0 for a node with no children;
		// the scrollMode field is not read here.
		int max = 0;
		int count = this.getChildCount();

		for (int i = 0; i < count; ++i) {
			if (this.getChild(i).getScrollMode() > max) {
				max = this.getChild(i).getScrollMode();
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

	public void setScrollMode(int scrollMode) {
		this.scrollMode = scrollMode;
	}

	public boolean advanceScroll() {
		boolean active = false;
		int count = this.getChildCount();

		// Every child advances, with no early exit, and the result is true when any child did.
		for (int i = 0; i < count; ++i) {
			if (this.getChild(i).advanceScroll()) {
				active = true;
			}
		}

		return active;
	}

	public void restartScroll() {
		int count = this.getChildCount();

		for (int i = 0; i < count; ++i) {
			this.getChild(i).restartScroll();
		}

	}

	/**
	 * Adds country, ordinal, plugin uid, phoneid and app version to the caller's table, on top of
	 * the actionuid and cmd the callers put in first, and hands it to a new AnalyticsThread.
	 */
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
		// For example, name "a:1,b:2" gives "2" for key "b" and the fallback for key "c"; name "x"
		// has no colon and gives "x" for any key; a null name gives the fallback.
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
		// The rank of CurrentResult's result as a string, or "-1" when there is no current result.
		return result != null
				? String.valueOf(result.getRank())
				: "-1";
	}

	public boolean isScaleBackground() {
		return this.scaleBackground;
	}

	public void setScaleBackground(boolean scaleBackground) {
		this.scaleBackground = scaleBackground;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;

		// Pushes the same limit down the whole subtree.
		for (int i = this.childCount - 1; i >= 0; --i) {
			this.getChild(i).setMaxHeight(maxHeight);
		}

	}
}
