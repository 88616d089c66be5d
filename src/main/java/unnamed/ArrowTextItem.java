/*
 * A non-selectable list item that shows up to two lines of text between optional left and right
 * arrow images and passes traversal and show events to an ItemActionListener. Setters clear
 * layoutValid; layoutContent, run lazily from getPrefContentHeight or paint, strips removedWords
 * from fullText, wraps what remains to the width left after arrows and margins, and keeps two
 * lines at most. Height doubles when a second line exists, and paint draws the background, arrows
 * and text from that cached layout.
 */
package unnamed;

import com.nokia.mid.appl.search.ItemActionListener;
import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item containing text that can be selected with arrows
 *
 */
public class ArrowTextItem extends BaseItem {
	public static String RESULTS_INFO_KEY = "SYSTEM_RESULTS_INFO";
	
	public static String RESULT_INFO_KEY = "SYSTEM_RESULT_INFO";
	
	Displayable screen = null;

	
	Image leftArrow = null;
	
	Image rightArrow = null;
	
	boolean leftArrowHidden = false;
	
	boolean rightArrowHidden = false;
	
	private static int ARROW_GAP = 6;
	
	private static int TEXT_PADDING = 2;
	
	/**
	 * After layout this holds only the trimmed first wrapped line, while fullText keeps the source
	 * that each layout starts again from.
	 */
	String text = "";
	
	String fullText = "";
	
	String secondLine;
	
	UiComponent panelNode = null;
	
	String removedWords = null;
	
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	private boolean centered;
	
	/**
	 * Compared against -69 in paint; panelNode's text and background colors use the same value to
	 * mean no color.
	 */
	private int customColor = -69;
	
	/**
	 * While false, the next height query or paint calls layoutContent first.
	 */
	boolean layoutValid = false;

	public ArrowTextItem(Displayable screen, String text, UiComponent node) {
		this(screen, text, node, false);
	}
	
	public ArrowTextItem(Displayable screen, String text, UiComponent node, boolean centered) {
		super("", node);
		this.screen = screen;
		this.centered = centered;
		
		if (node != null) {
			this.panelNode = node;
		}
		loadArrowImages();
		// With null text both text fields stay empty strings.
		if (text != null) {
			this.text = text;
			fullText = text;
		}
	}
	
	/**
	 * Sets the left arrow to be hidden (not drawn)
	 * 
	 * @param hidden
	 */
	public void setLeftArrowHidden(boolean hidden) {
		leftArrowHidden = hidden;
		layoutValid = false;
		invalidate();
	}
	
	/**
	 * Sets the right arrow to be hidden
	 * 
	 * @param hidden
	 */
	public void setRightArrowHidden(boolean hidden) {
		rightArrowHidden = hidden;
		layoutValid = false;
		invalidate();
	}
	
	public void setListener(ItemActionListener listener) {
		this.listener = listener;
	}
	
	public void setFont(Font font) {
		if (font != null) {
			this.font = font;
			layoutValid = false;
			invalidate();
		}
	}
	
	public void setText(String text) {
		this.text = text;
		fullText = text;
		layoutValid = false;
	}
	
	public void setRemovedWords(String removedWords) {
		this.removedWords = removedWords;
		layoutValid = false;
		invalidate();
	}
	
	public void layoutContent() {
	
		text = fullText;
		if (text != null && text != "" && removedWords != null && removedWords != "") {
			
			// Each space-separated word is removed with TextUtils.removeText; since this starts
			// from fullText every time, removals are not applied twice.
			String[] words = TextUtils.split(removedWords, ' ');
			
			for (int i = 0; i < words.length; i++) {
				text = TextUtils.removeText(text, words[i], true);
			}
		}
		
		int reservedWidth = 0;
		
		if (leftArrow != null && !leftArrowHidden) {
			reservedWidth += leftArrow.getWidth() + ARROW_GAP;
		}
		
		if (rightArrow != null && !rightArrowHidden) {
			reservedWidth += rightArrow.getWidth() + ARROW_GAP;
		}
		
		// Example: with both arrows 10 wide and a margin of 4, reserved is 16 + 16 + 4 + 6 = 42,
		// leaving 198 on a 240-wide screen.
		reservedWidth += getHorizontalMargin() + ARROW_GAP;
		
		int textWidth = screen.getWidth() - reservedWidth;
		
		text = text.trim();
		
		// Only the first two wrapped lines are read back; a null secondLine later means the text
		// fit on one line.
		Vector lines = TextUtils.wrapLines(text, font, textWidth, 2, true);
		
		text = lines.elementAt(0).toString();
		if (lines.size() > 1) {
			secondLine = lines.elementAt(1).toString();
		} else {
			secondLine = null;
		}
		
		layoutValid = true;
	}
	
	private void loadArrowImages() {
        try {
			leftArrow = Image.createImage("/arrow_left.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			rightArrow = Image.createImage("/arrow_right.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected int getMinContentWidth() {
		return getPrefContentWidth(0);
	}

	protected int getMinContentHeight() {
		return getPrefContentHeight(0);
	}

	protected int getPrefContentWidth(int height) {
		
		return screen.getWidth();
	}

	protected int getPrefContentHeight(int width) {
		if (!layoutValid) {
			layoutContent();
		}
		// Example: a font height of 14 gives 18, or 36 when a second line exists.
		int h = font.getHeight() + (TEXT_PADDING * 2); // text plus padding
		if (secondLine != null) {
			// plus one more line;
			h *= 2;
		}
		return h;
	}

	/* 
	 * Paint the item on the canvas
	 */
	protected void paint(Graphics g, int w, int h) {
		int x = 0;
		int anchor = -1;
		int color = -69;
		
		int textColor = SearchMIDlet.getDisplay().getColor(Display.COLOR_FOREGROUND);
		
		if (!layoutValid) {
			layoutContent();
		}

		// With a panel node, its background color, when set, fills the item and the text uses the
		// platform foreground; without one, customColor or the platform foreground is used.
		if (panelNode != null) {
			// the text colour is read but not applied
			color = panelNode.getTextColor();
			if (color != -69) {
				color = panelNode.getTextColor();
			}

			// draw the background
			color = panelNode.getBgColor();
			if (color != -69) {
				// use the item's custom background color
				g.setColor(panelNode.getBgColor());
				g.fillRect(0, 0, w, h);
				g.setColor(textColor);
			}

		} else {
			if (customColor != -69) {
				// use the custom color
				g.setColor(customColor);
			} else {
				// default to the platform text color
				g.setColor(textColor);
			}
		}

		// paint the left arrow
		if (leftArrow != null && !leftArrowHidden) {
			// Centers the arrow within the first text line, e.g. font height 14 and arrow height 8
			// give y = 3 + 2 = 5.
			int arrowY = ((font.getHeight() - leftArrow.getHeight()) / 2) + TEXT_PADDING;
			g.drawImage(leftArrow, x, arrowY, Graphics.LEFT | Graphics.TOP);
			// Left-aligned text starts at the arrow's right edge.
			x = leftArrow.getWidth();
		}
		
		
		// paint the text
		int y = 0;
		anchor = Graphics.LEFT | Graphics.TOP;
		// Centered text is anchored at its horizontal middle, half of the screen width minus the
		// margin, replacing the arrow offset; right-to-left devices anchor text by its right edge
		// just inside the right arrow.
		if (centered || getAlignment() == RichTextItem.ALIGN_CENTER) {
			
			x = ((screen.getWidth() - getHorizontalMargin()) / 2);
			
			anchor = Graphics.HCENTER | Graphics.TOP;
			
		} else if (!DeviceInfo.isLeftToRight()) {
			
			// right aligned text
			x = screen.getWidth() - getHorizontalMargin() - rightArrow.getWidth();
			anchor = Graphics.RIGHT | Graphics.TOP;
		}
		if (text != null) {
			g.setFont(font);
			g.drawString(text, x, y + 1, anchor);
		}
		if (secondLine != null) {
			g.setFont(font);
			// The second line sits one font height plus padding below the top.
			g.drawString(secondLine, x, y + font.getHeight() + TEXT_PADDING, anchor);
		}

		// paint the right arrow
		if (rightArrow != null && !rightArrowHidden) {
			int arrowY = ((font.getHeight() - leftArrow.getHeight()) / 2) + TEXT_PADDING;
			// The right arrow is anchored by its right edge at the screen width minus the margin.
			g.drawImage(rightArrow, screen.getWidth() - getHorizontalMargin(), arrowY, Graphics.RIGHT | Graphics.TOP);
		}
	}

	protected boolean traverse(int direction, int viewportWidth,
			int viewportHeight, int[] visRect_inout) {
		// Every traversal direction is reported to the listener; returning true tells the form the
		// item handled the traversal itself.
		listener.onItemAction(direction, this);
		return true;
	}

	protected void traverseOut() {
		super.traverseOut();
	}

	protected void showNotify() {
		// Becoming visible is reported to the listener with action code 6.
		listener.onItemAction(6, this);
	}

	protected void keyPressed(int keyCode) {
		// Any key press calls traverseOut.
		traverseOut();
	}
	
	public void render(Graphics g, int w, int h) {
		paint(g, w, h);
	}
	
	public boolean isEnabled() {
		return false;
	}
}
