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
	 * Parses rich (HTML like) text and returns an array of TextSpans.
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
	 * @param richText the rich text
	 * @param defaultFont the default font
	 * @return the text spans, or null if the text is null or empty
	 */
	public static TextSpan[] parse(String richText, Font defaultFont){

		int color = 0xFFFFFFFF;

		if (richText == null || richText.equals("")) return null;

		String text = unescapeEntities(richText);

		Vector result = new Vector();
		Vector strings = new Vector();
		Vector tokens;


		//preprocess the string to treat br as a conform line break (\n)
    text = TextUtils.replaceText(text, "<br/>", "\n", true);

    //if the default font style already is bold or if the user ordered bold...
    //remove the tag
    if (defaultFont.isBold()) {
      text = TextUtils.removeTextIgnoreCase(text, "<b>", true, true);
      text = TextUtils.removeTextIgnoreCase(text, "</b>", true, true);
    }
    if (defaultFont.isItalic()) {
      text = TextUtils.removeTextIgnoreCase(text, "<i>", true, true);
      text = TextUtils.removeTextIgnoreCase(text, "</i>", true, true);
    }
    if (defaultFont.isUnderlined()) {
      text = TextUtils.removeTextIgnoreCase(text, "<u>", true, true);
      text = TextUtils.removeTextIgnoreCase(text, "</u>", true, true);
    }

    strings.addElement(text);

    // Each pass splits every piece left by the previous pass, so after the last pass every tag is
    // a token of its own.
    tokens = splitTags(strings, "<b>");
    tokens = splitTags(tokens, "</b>");
    tokens = splitTags(tokens, "<i>");
    tokens = splitTags(tokens, "</i>");
    tokens = splitTags(tokens, "<u>");
    tokens = splitTags(tokens, "</u>");
    tokens = splitTags(tokens, "<p>");
    tokens = splitTags(tokens, "</p>");
    tokens = splitTags(tokens, "<font>");
    tokens = splitTags(tokens, "</font>");


    int align = -1;
    int pos = 0;
    Font font = defaultFont;
    Stack fontStack = new Stack();
    Stack colorStack = new Stack();
    fontStack.push(font);
    boolean newLinePending = false;

    colorStack.push(new Integer(color));

    while (pos < tokens.size()) {
			String token = (String)tokens.elementAt(pos);
			//<b> bold
			if (token.equals("<b>")) {
				// XOR toggles the style bit, so a bold tag on an already bold font would remove
				// bold. This is why the bold, italic and underline tags are removed above when the
				// default font already has that style.
				font = Font.getFont(font.getFace(), font.getStyle() ^ Font.STYLE_BOLD, font.getSize());
				fontStack.push(font);
				colorStack.push(new Integer(color));
			}
			//if <i> italic
			else if (token.equals("<i>")) {
				font = Font.getFont(font.getFace(), font.getStyle() ^ Font.STYLE_ITALIC, font.getSize());
				fontStack.push(font);
				colorStack.push(new Integer(color));
			}
			else if (token.equals("<u>")) {
				font = Font.getFont(font.getFace(), font.getStyle() ^ Font.STYLE_UNDERLINED, font.getSize());
				fontStack.push(font);
				colorStack.push(new Integer(color));
			}
			//if <p align="left">
			else if (token.startsWith("<p")) {
				// A paragraph at the very start does not add a leading newline.
				newLinePending = pos > 0;
        Hashtable attr = parseAttributes(token);
        // Keys keep the '="' suffix because parseAttributes stores them by the exact search
        // string.
        if (attr.containsKey("align=\"")) {
          String v = attr.get("align=\"").toString();
          v = v.toLowerCase();
          if (v != null && v.equals("left"))
            align = RichTextItem.ALIGN_LEFT;
          else if (v != null && v.equals("center"))
            align = RichTextItem.ALIGN_CENTER;
          else if (v != null && v.equals("right"))
            align = RichTextItem.ALIGN_RIGHT;
        }
			}
			//end <p>
			else if (token.equals("</p>")) {
				newLinePending = pos > 0;
				align = -1;
			}
			//<br/> break
			else if (token.equals("<br/>")) {
				newLinePending = true;
			}
			//<font>
			else if (token.startsWith("<font")) {
				// A self-closing font tag has no closing tag to pop, so it pushes nothing.
				if (token.indexOf("/>") != -1) {
					pos++;
					continue;
				}
				Hashtable attr = parseAttributes(token);
				if (attr.containsKey("color=\"")){
					try {
					  // Drops the leading '#' and reads hex, so "#FF0000" gives 0xFF0000. On a
					  // parse error the previous color is kept.
					  String col = attr.get("color=\"").toString().substring(1);
						color = Integer.parseInt(col, 16);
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
                			font = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
                		} else if (size.equals("medium")) {
                			font = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_MEDIUM);
                		} else if (size.equals("large")) {
                			font = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_LARGE);
                		}
                	}
                	catch (Exception e) {
						e.printStackTrace();
					}
                }
				// Both stacks are pushed even when the tag has no attributes, so the matching
				// closing tag always pops one pair.
				colorStack.push(new Integer(color));
				fontStack.push(font);
			}
			//</font>, </b>, </u>, </i>
			else if (token.startsWith("</font>") || token.startsWith("</b>") ||
				token.startsWith("</u>") || token.startsWith("</i>")) {
				// The bottom entries (the default font and the starting color) are never popped,
				// so extra closing tags fall back to them.
				if (fontStack.size() > 1){
					fontStack.pop();
					colorStack.pop();
				}
				if (fontStack.size() > 0){
					font = (Font) fontStack.peek();
					color = ((Integer) colorStack.peek()).intValue();
				}
			}
			else {
				// A pending newline is put in front of the next text span.
				if (newLinePending) {
					token = "\n" + token;
					newLinePending = false;
				}
				TextSpan span = new TextSpan(token, font, align, color);
				span.setAlignment(align);
				result.addElement(span);
			}
			pos++;
		}


		//release memory
		System.gc();

		TextSpan[] spans = new TextSpan[result.size()];
		result.copyInto(spans);
		return spans;
	}

	/**
	 * Parses a string containing html-like attributes.
	 *
	 * The attributes align, color and size are looked for. For example
	 * align="left"
	 */
	public static Hashtable parseAttributes(String tag) {

		Hashtable values = new Hashtable();

		if (tag == null) return values;
		int start = 0;
		int end =0;
		String value = null;

		//currently supported is on align, color, size
		String[] attributeNames = {
			"align=\"", "color=\"", "size=\""
		};

		//go through each defined attribute definition and search if it occurs
		//within the given string. Optinally result value string (enclosed in quotes).
		for (int j=0; j<attributeNames.length; j++ ){
			if ((start = tag.indexOf(attributeNames[j])) > -1) {
				// end is counted from the start of the value. If there is no closing quote, the
				// attributes found so far are returned and the remaining names are not checked.
				end = tag.substring(start + attributeNames[j].length()).indexOf("\"");
				if (end < 0) {
					return values;
				}
				value = tag.substring(start + attributeNames[j].length(),
					start + attributeNames[j].length() + end);
				values.put(attributeNames[j], value);
			}
		}

		return values;
	}

	public static Vector splitTags(Vector originalItems, String tag) {
		// starts as the tag length, then holds the length of the last tag found
		int tagLength = tag.length();
		int tagStart=0;
		int startIndex=0;
		int from=0;
		Vector result = new Vector();

		String tagEndChars = " >\n";
		for (int j=0;j<originalItems.size();j++) {
			String item = (String)originalItems.elementAt(j);
			startIndex=0;
			from=0;
			// The tag is searched without its final '>', so "<p>" and "<font>" also match "<p
			// align=...>" and "<font color=...>". The token then runs up to the next '>'. The
			// character after the name must be a space, '>' or newline, so "<b" inside "<br/>" is
			// skipped.
			while ((tagStart = item.toLowerCase().indexOf(tag.substring(0,tag.length()-1), from)) != -1) {

				//is real tag
				if (item.indexOf(">", tagStart) != -1 && tagEndChars.indexOf(item.charAt(tagStart+tag.length()-1)) >= 0) {
					tagLength = item.indexOf(">", tagStart) + 1 - tagStart;

					if (tagStart > startIndex) {
						result.addElement(item.substring(startIndex,tagStart));
						startIndex = tagStart;
					}

					result.addElement(item.substring(tagStart, tagStart+tagLength));
					startIndex += tagLength;
					from = startIndex;
				}
				else {
					from = tagStart + 1;
				}
			} // end while
			// Text after the last tag is kept as a piece of its own. An empty remainder is
			// dropped.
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
			// This runs before tags are split, so "&lt;b&gt;" becomes a real bold tag. Because
			// "&amp;" is replaced first, "&amp;lt;" ends up as "<".
			text = TextUtils.replaceTextIgnoreCase(text, escapedEntities[i],
				rawEntities[i], true, true);
		}

		return text;
	}

}
