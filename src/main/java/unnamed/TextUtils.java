package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils {

    /**
     * Minimum number of characters added per step when growing the estimate in truncateText.
     */
    private static int stepSize = 1;

    /**
     * The width padding. This value is deducted from the available space when the user tries to fit text within the specified width, to avoid cases
     * where imprecise white space measurement results in truncated text that could have fit.
     */
    private static int widthPadding = 2;

    /**
     * Wrap text into a specified number of lines. The resulting vector will have at least one line, and at most the specified number of lines. Words
     * are found only by space (' ') delimiters.
     * 
     * @param text
     *            the text
     * @param font
     *            the font
     * @param width
     *            the width
     * @param max_lines
     *            the maximum number of lines, unlimited if less than 1
     * @param break_at_word
     *            whether to break lines at a word boundary
     * 
     * @return a Vector containing Strings, one String in the Vector per line of text
     */
    public static Vector wrapLines(String text, Font font, int width,
            int max_lines, boolean break_at_word) {
        // Always returns at least one line: null text or font and zero width each give a single
        // empty line.
        Vector lines = new Vector();
        if (text == null || font == null) {
            lines.addElement("");
            return lines;
        }
        int text_len = text.length();

        if (width == 0) {
            lines.addElement("");
            return lines;
        }
        // Text that fits and has no newline is returned whole without measuring words.
        if (text_len < 1 || (font.stringWidth(text) <= width
                && text.indexOf("\n") == -1)) {
            lines.addElement(text);
            return lines;
        }

        if (max_lines < 1) {
            max_lines = Integer.MAX_VALUE;
        }

        String truncated;
        for (int start = 0; start < text_len;) {
            // The last allowed line is cut with "..." and without word breaking, so the overflow
            // is marked rather than moved to a line that will not exist.
            boolean last = ((lines.size() + 1) == max_lines);
            int end = text.indexOf('\n', start);
            // Each line is cut only from the segment before the next '\n', so a line never spans a
            // newline.
            truncated = TextUtils.truncate(text.substring(start, end == -1 ? text_len : end), font, width,
                    last, break_at_word && !last);
            lines.addElement(truncated);

            // On the last line the added "..." makes this overshoot, which is harmless because the
            // loop breaks below.
            start += truncated.length();

            // skip the white space between two lines
            if (start < text_len
                    && (text.charAt(start) == ' ' || text.charAt(start) == '\n')) {
                // Only one separating space or newline is consumed per line break.
                ++start;
            }

            // If we've reached the max lines, we break out of the loop.
            // Make sure you do this at the bottom of this loop!
            if (last) {
                break;
            }
        }

        return lines;
    }

    public static String truncate(String text, Font font, int width,
            boolean suffix, boolean break_at_word) {
        return truncateText(text, font, width, suffix, break_at_word, true);
    }

    /**
     * Truncate text to fit into the given width.
     * 
     * @param text
     *            the text
     * @param font
     *            the font
     * @param width
     *            the width
     * @param suffix
     *            the suffix
     * @param break_at_word
     *            the break_at_word
     * @param ignore_start_space
     *            the ignore_start_space
     * 
     * @return the string
     */
    public static String truncateText(String text, Font font, int width,
            boolean suffix, boolean break_at_word, boolean ignore_start_space) {
        // All fitting uses the padded width, so a width of 100 is tested against 98.
        width -= TextUtils.widthPadding;

        String truncated_text;

        // Check if the entire text fits in the width
        int string_width = font.stringWidth(text);
        // Text that fits is returned unchanged, with no suffix even when one is requested.
        if (string_width <= width) {
            return text;
        } else {
            char[] chars = text.toCharArray();

            // don't want to go past the end of the string!
            int len = chars.length;

            /*
             * We approach the correct number of characters by starting from an estimate proportional to the measured width. This is to minimize the
             * number of steps we take to measure the characters.
             */
            int end = width * len / string_width;

            string_width = measureChars(font, chars, 0, end);
            /*
             * We expected that the string that we are trying to fit has more characters than <code>end</code>. We will increase <code>end</code>
             * accordingly.
             */
            while (string_width < width) {
                // The step is proportional to the remaining space, plus stepSize so that <code>end</code> always grows.
                end += ((width - string_width) * end / width) + TextUtils.stepSize;

                // We make sure we don't go past the end of the string (we might
                // possibly go past it).
                if (end > len) {
                    end = len;
                }

                string_width = measureChars(font, chars, 0, end);
            }

            // At this point, the string_width of <code>end</code> characters
            // is at least the acceptable amount.

            // We reduce one by one the amount of characters and test the value
            // using measureChars.
            // We need to reduce the number of characters one by one since
            // measureChars is not totally reliable for finding the actual
            // string_width of a string on the screen.
            while (string_width > width && end >= 0) {
                --end;
                string_width = measureChars(font, chars, 0, end);
            }

            // Reached only when the padded width is negative, for example an input width of 1.
            if (end < 0) {
                end = 0;
            }

            // If we are required to break at the nearest word, we do so now.
            // We break at the first space going backwards if the immediate
            // successor of <code>end</code> is not a space.
            if (break_at_word) {
                if (chars[end] != ' ') {
                    // Cuts at the last space before end and drops that space. Without any earlier
                    // space the hard cut is kept.
                    int i = new String(chars, 0, end)
                            .lastIndexOf(' ');
                    if (i != -1) {
                        end = i;
                    }
                }
            }

            // Place suffix
            if (suffix) {
                int suffix_width = font.stringWidth("...");
                // The suffix takes at least one more character. Trailing spaces are then dropped,
                // and characters are removed until the prefix plus the width of "..." fits within
                // width.
                --end;
                while (end > 0
                        && ((chars[end - 1] == ' ') || measureChars(
                                font, chars, 0,
                                end) > (width - suffix_width))) {
                    --end;
                }
                truncated_text = new String(chars, 0, end)
                        + "...";
            } else {
                truncated_text = new String(chars, 0, end);
            }

            return truncated_text;
        }
    }

    /**
     * Returns 0 instead of throwing for a negative or overlong length; the shrinking loop above
     * measures end == -1 through this.
     */
    private static int measureChars(Font font, char[] chars, int start, int length) {
        if (length < 0 || length + start > chars.length) {
            return 0;
        }
        return font.charsWidth(chars, start, length);
    }

    public static String removeText(String text, String pattern, boolean all) {

        return removeTextIgnoreCase(text, pattern, all, false);
    }

    /**
     * With all set, each search restarts from the beginning, so a match formed by a removal is
     * removed too. For example, "aabb" without "ab" gives "ab", then "".
     */
    public static String removeTextIgnoreCase(String text, String pattern, boolean all, boolean ignore_case) {

        StringBuffer buffer = new StringBuffer(text);

        int pos = 0;
        int last = 0;
        if (ignore_case) {
            pos = buffer.toString().toLowerCase().indexOf(pattern.toLowerCase());
        } else {
            pos = buffer.toString().indexOf(pattern);
        }

        last = pos + pattern.length();
        if (all) {
            while (pos != -1) {
                buffer.delete(pos, last);
                if (ignore_case) {
                    pos = buffer.toString().toLowerCase()
                            .indexOf(pattern.toLowerCase());
                } else {
                    pos = buffer.toString().indexOf(pattern);
                }
                last = pos + pattern.length();
            }
        } else {
            if (pos != -1) {
                buffer.delete(pos, last);
            }
        }

        return buffer.toString();
    }

    public static String removeChar(String text, char ch) {
        String result = "";
        // The text is trimmed first, so " a-b " without '-' gives "ab".
        String trimmed_text = text.trim();
        int start = 0;
        int len = trimmed_text.length();
        int i;
        for (i = 0; i < len; i++) {
            if (trimmed_text.charAt(i) == ch) {
                result += trimmed_text.substring(start, i);
                start = i + 1;
            }
        }
        result += trimmed_text.substring(start, i);

        return result;
    }

    public static String replaceText(String text, String pattern, String replacement, boolean all) {
        return replaceTextIgnoreCase(text, pattern, replacement, all, false);
    }

    /**
     * Searching resumes in the original text after each match, so replacements are never
     * rescanned. For example, "aa" with "a" replaced by "ab" gives "abab".
     */
    public static String replaceTextIgnoreCase(String text, String pattern, String replacement, boolean all, boolean ignore_case) {

        StringBuffer result = new StringBuffer();
        int pos = text.indexOf(pattern);
        if (ignore_case) {
            pos = text.toLowerCase().indexOf(pattern.toLowerCase());
        }
        if (pos == -1) {
            return text;
        }
        int last = 0;
        int patternLength = pattern.length();

        while (pos != -1) {
            result.append(text.substring(last, pos));
            result.append(replacement);
            last = pos + patternLength;
            if (!all) {
                break;
            }
            pos = text.indexOf(pattern, last);
            if (ignore_case) {
                pos = text.toLowerCase().indexOf(pattern.toLowerCase(), last);
            }
        }

        result.append(text.substring(last));
        return result.toString();
    }

    public static String[] split(String text, char delimiter) {
        return TextUtils.splitTrimmed(text, delimiter, false);
    }

    /**
     * Always returns at least one element, and empty pieces are kept. For example, "a,,b," gives
     * "a", "", "b", "".
     */
    public static String[] splitTrimmed(String text, char delimiter, boolean do_trim) {
        Vector pieces = new Vector();
        String s = do_trim ? text.trim() : text;
        int d = s.indexOf(delimiter);
        while (d >= 0) {
            pieces.addElement(do_trim ? s.substring(0, d).trim() : s.substring(0, d));
            s = s.substring(d + 1);
            if (do_trim) {
                s = s.trim();
            }
            d = s.indexOf(delimiter);
        }

        pieces.addElement(s);

        String[] array = new String[pieces.size()];
        pieces.copyInto(array);

        return array;
    }

    /**
     * prepare and wrap a TextSpan[] into a given width.
     * 
     * @param spans
     *            the spans to wrap
     * @param width
     *            the width
     * @param maxLines
     *            the max lines
     * @param breakAtWord
     *            whether to break at a word and move a word that does not fit to the next row
     * 
     * @return the object[]
     */
    public static Object[] wrapRichText(TextSpan[] spans, int width, int maxLines, boolean breakAtWord) {
        // Returns rows as TextSpan[] elements. A zero width means unlimited width, and maxLines of
        // 0 or less means unlimited lines.
        if (width < 0 || spans == null || spans.length == 0) {
            return new Object[0];
        }

        if (maxLines <= 0) {
            maxLines = Integer.MAX_VALUE;
        }

        if (width == 0) {
            width = Integer.MAX_VALUE;
        }

        // if the first character alone is wider than the width, return empty
        if (spans[0].getText().length() > 0) {
            int firstCharWidth = spans[0].getFont().charWidth(spans[0].getText().charAt(0));
            if (firstCharWidth > width) {
                // A first character wider than the width yields no rows at all.
                return new TextSpan[0];
            }
        }

        // the finished cells
        Vector contents = new Vector();

        try {
            // tempcells for a single row
            Vector row = new Vector();

            TextSpan span;

            // remaining x pixels before line break
            int remainingPixels = width;

            label: for (int i = 0; i < spans.length; i++) {
                span = spans[i];
                int color = span.getColor();
                String text = span.getText();

                while (text.length() > 0) {
                    // When breaking at words, a span without spaces that does not fit the rest of
                    // a started row moves whole to a new row instead of being split.
                    if (breakAtWord && remainingPixels < width && span.getWidth() > remainingPixels && span.getText().indexOf(" ") == -1) {
                        flushLine(contents, row);
                        if (contents.size() == maxLines) {
                            break label; // outer for
                        }

                        remainingPixels = width;
                        continue; // while break over -> reset the remwidth
                    }

                    // prefix space removal
                    while (remainingPixels == width && text.startsWith(" ")) {
                        text = text.substring(1);
                    }

                    // get the part of the text that fits into the rest of the row
                    String textPart = truncateText(text, span.getFont(), remainingPixels, false, breakAtWord, false);

                    // nothing fits: flush the row and retry on a new line
                    while (textPart.equals("") && (text.length() > 0) && flushLine(contents, row)) {
                        remainingPixels = width;

                        if (contents.size() >= maxLines) {
                            break label; // outer for
                        }

                        if (text.startsWith(" ")) {
                            text = text.substring(1);
                        }

                        textPart = truncateText(text, span.getFont(), remainingPixels, false, breakAtWord, false);
                    }

                    // not even one character fits on an empty row: leave it out
                    if (textPart.equals("") && text.length() > 0) {
                        text = text.substring(1);
                        continue;
                    }

                    // check if there are "\n" in a part, if there are split them after flush and adjust
                    int linebreak = textPart.indexOf('\n');
                    if (linebreak != -1) {
                        row.addElement(new TextSpan(textPart.substring(0, linebreak), span.getFont(), span.getAlignment(), color));

                        // flush immediately
                        flushLine(contents, row);
                        remainingPixels = width;

                        if (contents.size() == maxLines) {
                            break label;
                        }

                        text = text.substring(linebreak + 1);
                        continue; // while
                    }

                    // check the width of that part first
                    int partWidth = span.getFont().stringWidth(textPart);

                    if (partWidth > remainingPixels) {
                        // the part doesn't fit into the row: flush the current line and retry on the next line
                        flushLine(contents, row);
                        remainingPixels = width;

                        // loop break by maxlines
                        if (contents.size() == maxLines) {
                            break label;
                        }

                        continue;
                    }

                    // textPart <= remwidth (regarding the width)

                    int textTruncLen;

                    // check if we have some room to truncate in the next loop (length of string < length of remaining unhandled text)
                    if ((textTruncLen = textPart.length()) != 0 && textTruncLen < text.length()) {
                        if ((contents.size() + 1) == maxLines) {
                            // on the last line, truncate with "..." unless the part already ends with it
                            if (!textPart.endsWith("...")) {
                                // The cut is recomputed with "...", but the text still advances by
                                // the length of the part without the suffix.
                                textPart = truncateText(text, span.getFont(), remainingPixels, true, false, false);
                            }
                        }

                        // prefix removal if its the first element of a new row
                        if (row.isEmpty() && textPart.startsWith(" ")) {
                            textPart = textPart.substring(1);
                        }

                        row.addElement(new TextSpan(textPart, span.getFont(), span.getAlignment(), color));
                        text = text.substring(textTruncLen);
                        remainingPixels = width;

                        flushLine(contents, row);

                        // for maxlines
                        if (contents.size() == maxLines) {
                            break label; // outer for
                        }

                        continue; // next goes directly to while (check length of text)

                    } else {
                        // All the remaining text fits, so the row stays open and the next span
                        // continues on it with the reduced width.
                        text = text.substring(textPart.length());

                        // prefix space removal
                        if (row.isEmpty() && textPart.startsWith(" ")) {
                            textPart = textPart.substring(1);
                        }

                        // the rest of the row is left for the next text
                        remainingPixels -= span.getFont().stringWidth(textPart);

                        row.addElement(new TextSpan(textPart, span.getFont(), span.getAlignment(), color));
                    }

                    // The final partial row is flushed only after the last span; earlier spans
                    // leave it open.
                    if ((i + 1) == spans.length && contents.size() < maxLines) {
                        // put this last unflushed line into the content vector
                        flushLine(contents, row);

                        // loop end handling regarding maxlines
                        if (contents.size() == maxLines) {
                            break label;
                        }
                        break; // while
                    }
                }
            } // for each span
        } catch (Exception e) {
            e.printStackTrace();
        }

        // return the rows
        Object[] lines = new Object[contents.size()];
        contents.copyInto(lines);
        return lines;
    }

    /**
     * Split by string.
     * 
     * @param in_text
     *            the in_text
     * @param in_token
     *            the in_token
     * 
     * @return the vector
     */
    public static Vector splitByString(String in_text, String in_token) {
        // Without a token the text comes back as one untrimmed element. Otherwise every piece is
        // trimmed, so "a , b" split by "," gives "a" and "b".
        if (in_text.indexOf(in_token) == -1) {
            Vector v = new Vector();
            v.addElement(in_text);
            return v;
        }
        Vector tokens = new Vector();
        int start = 0;
        int index = in_text.indexOf(in_token);
        while (index != -1) {
            tokens.addElement(in_text.substring(start, index).trim());
            start = index + in_token.length();
            index = in_text.indexOf(in_token, start);
            if (index == -1) {
                tokens.addElement(in_text.substring(start,
                        in_text.length()).trim());
            }
        }
        return tokens;
    }

    /**
     * Parses the table.
     * 
     * @param in_text
     *            the in_text
     * @param in_entry_separator
     *            the separator between entries
     * @param in_key_separator
     *            the separator between key and value
     * 
     * @return the hashtable
     */
    public static Hashtable parseTable(String in_text, String in_entry_separator,
            String in_key_separator) {
        // Entries without the key separator are skipped, and only the first separator splits. For
        // example, "a=1;b=2=3" gives a to "1" and b to "2=3". For a repeated key the later entry
        // wins.
        Vector tokens = splitByString(in_text, in_entry_separator);
        Hashtable table = new Hashtable();
        for (int n = 0; n < tokens.size(); n++) {
            String entry = (String) tokens.elementAt(n);
            if (entry.indexOf(in_key_separator) != -1) {
                int separatorPos = entry.indexOf(in_key_separator);
                table.put(entry.substring(0, separatorPos).trim(), entry
                        .substring(separatorPos + in_key_separator.length(), entry.length()).trim());
            }
        }
        return table;
    }

    /**
     * Keeps only the digits of the text.
     * 
     * @param in_text
     *            the in_text
     * 
     * @return the string
     */
    public static String digitsOnly(String in_text) {
        String result = "";
        for (int i = 0; i < in_text.length(); i++) {
            char ch = in_text.charAt(i);
            if ((ch >= '0') && (ch <= '9')) {
                result += ch;
            }
        }
        return result;
    }

    /**
     * Compares two dotted version strings.
     * 
     * @param in_version
     *            the version to check
     * @param in_other_version
     *            the version to compare it with
     * 
     * @return true, if in_version is higher than in_other_version
     */
    public static boolean isVersionNewer(String in_version, String in_other_version) {
        // Parts are compared as numbers, so "1.10" is newer than "1.9". A part with no digits
        // fails to parse and is skipped. When the shared parts are equal, the version with more
        // parts is newer, so "1.2.0" is newer than "1.2". A null on either side gives false.
        if ((in_version != null) && (in_other_version != null)) {
            Vector parts = splitByString(in_version, ".");
            Vector otherParts = splitByString(in_other_version, ".");
            int loopsize = parts.size();
            if (parts.size() > otherParts.size()) {
                loopsize = otherParts.size();
            } else if (parts.size() < otherParts.size()) {
                loopsize = parts.size();
            }

            for (int i = 0; i < loopsize; i++) {
                try {
                    String part = (String) parts.elementAt(i);
                    String otherPart = (String) otherParts.elementAt(i);
                    part = digitsOnly(part);
                    otherPart = digitsOnly(otherPart);
                    int number = Integer.parseInt(part);
                    int otherNumber = Integer.parseInt(otherPart);
                    if (number > otherNumber) {
                        return true;
                    } else if (otherNumber > number) {
                        return false;
                    }
                } catch (Exception e) {
                    // just continue
                }
            }

            if (parts.size() > otherParts.size()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false and adds nothing for an empty row. Otherwise it drops one trailing space from
     * the row's last span in place, stores the row and clears the vector for reuse.
     */
    private static boolean flushLine(Vector contents, Vector row) {
        if (row.size() == 0) {
            return false;
        }
        TextSpan[] items = new TextSpan[row.size()];
        row.copyInto(items);

        // remove last blank space
        String text = items[items.length - 1].getText();
        if (text.endsWith(" ")) {
            items[items.length - 1].setText(text.substring(0, text.length() - 1));
        }

        contents.addElement(items);
        row.removeAllElements();
        return true;
    }
}
