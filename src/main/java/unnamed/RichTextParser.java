package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class RichTextParser {

	private static String[] escapedEntities = {
		"&amp;",  "&lt;",   "&gt;"
	};

	private static String[] rawEntities = {
		"&",  "<",  ">"
	};

	/**
	 * Parses rich (HTML like) text and returns an array of TextItems.
	 *
	 * Supported tags are:
	 * <ul>
	 * <li>&lt;b&gt;
	 * <li>&lt;i&gt;
	 * <li>&lt;u&gt;
	 * <li>&lt;p&gt;
	 * <li>&lt;br/&gt;
	 * <li>&lt;font color="#newcolor#" size="#size#"&gt;
	 * </ul>
	 * @param _text the rich text
	 * @param f the default font
	 * @return the text items, or null if the text is null or empty
	 */
	public static TextSpan[] parse(String _text, Font f){

		int c = 0xFFFFFFFF;

		if (_text == null || _text.equals("")) return null;

		String text = unescapeEntities(_text);

		Vector result = new Vector();
		Vector strings = new Vector();
		Vector start;


		//preprocess the string to treat br as a conform line break (\n)
    text = TextUtils.replaceText(text, "<br/>", "\n", true);

    //if the default font style already is bold or if the user ordered bold...
    //remove the tag
    if (f.isBold()) {
      text = TextUtils.removeTextIgnoreCase(text, "<b>", true, true);
      text = TextUtils.removeTextIgnoreCase(text, "</b>", true, true);
    }
    if (f.isItalic()) {
      text = TextUtils.removeTextIgnoreCase(text, "<i>", true, true);
      text = TextUtils.removeTextIgnoreCase(text, "</i>", true, true);
    }
    if (f.isUnderlined()) {
      text = TextUtils.removeTextIgnoreCase(text, "<u>", true, true);
      text = TextUtils.removeTextIgnoreCase(text, "</u>", true, true);
    }

    strings.addElement(text);

    start = splitTags(strings, "<b>");
    start = splitTags(start, "</b>");
    start = splitTags(start, "<i>");
    start = splitTags(start, "</i>");
    start = splitTags(start, "<u>");
    start = splitTags(start, "</u>");
    start = splitTags(start, "<p>");
    start = splitTags(start, "</p>");
    start = splitTags(start, "<font>");
    start = splitTags(start, "</font>");


    int align = -1;
    int pos = 0;
    Font myFont = f;
    Stack fontStack = new Stack();
    Stack colorStack = new Stack();
    fontStack.push(myFont);
    boolean startAlign = false;

    colorStack.push(new Integer(c));

    while (pos < start.size()) {
			String item = (String)start.elementAt(pos);
			//<b> bold
			if (item.equals("<b>")) {
				myFont = Font.getFont(myFont.getFace(), myFont.getStyle() ^ Font.STYLE_BOLD, myFont.getSize());
				fontStack.push(myFont);
				colorStack.push(new Integer(c));
			}
			//if <i> italic
			else if (item.equals("<i>")) {
				myFont = Font.getFont(myFont.getFace(), myFont.getStyle() ^ Font.STYLE_ITALIC, myFont.getSize());
				fontStack.push(myFont);
				colorStack.push(new Integer(c));
			}
			else if (item.equals("<u>")) {
				myFont = Font.getFont(myFont.getFace(), myFont.getStyle() ^ Font.STYLE_UNDERLINED, myFont.getSize());
				fontStack.push(myFont);
				colorStack.push(new Integer(c));
			}
			//if <p align="left">
			else if (item.startsWith("<p>".substring(0,"<p>".length()-1))) {
				startAlign = pos > 0;
        int a = align;
        Hashtable attr = parseAttributes(item);
        if (attr.containsKey("align=\"")) {
          String v = attr.get("align=\"").toString();
          v = v.toLowerCase();
          // alignment codes: 0 left, 2 center, 1 right
          if (v != null && v.equals("left"))
            a = 0;
          else if (v != null && v.equals("center"))
            a = 2;
          else if (v != null && v.equals("right"))
            a = 1;
          align = a;
        }
			}
			//end <p>
			else if (item.equals("</p>")) {
				startAlign = pos > 0;
				align = -1;
			}
			//<br/> break
			else if (item.equals("<br/>")) {
				startAlign = true;
			}
			//<font>
			else if (item.startsWith("<font>".substring(0,"<font>".length()-1))) {
				if (item.indexOf("/>") != -1) {
					pos++;
					continue;
				}
				Hashtable attr = parseAttributes(item);
				if (attr.containsKey("color=\"")){
					try {
					  String col = attr.get("color=\"").toString().substring(1);
						c = Integer.parseInt(col, 16);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (attr.containsKey("size=\"")){
                    try {
                		String size = attr.get("size=\"").toString();
                		size = size.toLowerCase();
                		if (size.equals("small")) {
                			myFont = Font.getFont(myFont.getFace(), myFont.getStyle(), Font.SIZE_SMALL);
                		} else if (size.equals("medium")) {
                			myFont = Font.getFont(myFont.getFace(), myFont.getStyle(), Font.SIZE_MEDIUM);
                		} else if (size.equals("large")) {
                			myFont = Font.getFont(myFont.getFace(), myFont.getStyle(), Font.SIZE_LARGE);
                		}
                	}
                	catch (Exception e) {
						e.printStackTrace();
					}
                }
				colorStack.push(new Integer(c));
				fontStack.push(myFont);
			}
			//</font>, </b>, </u>, </i>
			else if (item.startsWith("</font>") || item.startsWith("</b>") ||
				item.startsWith("</u>") || item.startsWith("</i>")) {
				if (fontStack.size() > 1){
					fontStack.pop();
					colorStack.pop();
				}
				if (fontStack.size() > 0){
					myFont = (Font) fontStack.peek();
					c = ((Integer) colorStack.peek()).intValue();
				}
			}
			else {
				if (startAlign) {
					item = "\n" + item;
					startAlign = false;
				}
				TextSpan ti = new TextSpan(item, myFont, align, c);
				ti.setAlignment(align);
				result.addElement(ti);
			}
			pos++;
		}


		//release memory
		System.gc();

		TextSpan[] textItems = new TextSpan[result.size()];
		result.copyInto(textItems);
		return textItems;
	}

	/**
	 * Parses a string containing html-like attributes.
	 *
	 * The attributes align, color and size are looked for. For example
	 * align="left"
	 */
	public static Hashtable parseAttributes(String itemText) {

		Hashtable values = new Hashtable();

		if (itemText == null) return values;
		int start = 0;
		int end =0;
		String substr = null;

		//currently supported is on align, color, size
		String[] tagActPattern = {
			"align=\"", "color=\"", "size=\""
		};

		//go through each defined attribute definition and search if it occurs
		//within the given string. Optinally result value string (enclosed in quotes).
		for (int j=0; j<tagActPattern.length; j++ ){
			if ((start = itemText.indexOf(tagActPattern[j])) > -1) {
				end = itemText.substring(start + tagActPattern[j].length()).indexOf("\"");
				if (end < 0) {
					return values;
				}
				substr = itemText.substring(start + tagActPattern[j].length(),
					start + tagActPattern[j].length() + end);
				values.put(tagActPattern[j], substr);
			}
		}

		return values;
	}

	public static Vector splitTags(Vector originalItems, String tag) {
		// starts as the tag length, then holds the length of the last tag found
		int endIndex = tag.length();
		int s=0;
		int startIndex=0;
		int from=0;
		Vector result = new Vector();
		String substr = null;

		String attrSeparator = " >\n";
		for (int j=0;j<originalItems.size();j++) {
			String item = (String)originalItems.elementAt(j);
			startIndex=0;
			from=0;
			while ((s = item.toLowerCase().indexOf(tag.substring(0,tag.length()-1), from)) != -1) {

				//is real tag
				if (item.indexOf(">", s) != -1 && attrSeparator.indexOf(item.charAt(s+tag.length()-1)) >= 0) {
					endIndex = item.indexOf(">", s) + 1 - s;

					if (s > startIndex) {
						substr = item.substring(startIndex,s);
						result.addElement(substr);
						startIndex = s;
					}

					substr = item.substring(s, s+endIndex);
					result.addElement(substr);
					startIndex += endIndex;
					from = startIndex;
				}
				else {
					from = s + 1;
				}
			} // end while
			if (startIndex < item.length()) {
				item = item.substring(startIndex);
				result.addElement(item);
			}
		}

		return result;
	}

	private static String unescapeEntities(String text){
		if (text == null) { return null;}

		for (int i=0;i < escapedEntities.length; i++){
			text = TextUtils.replaceTextIgnoreCase(text, escapedEntities[i],
				rawEntities[i], true, true);
		}

		return text;
	}

}
