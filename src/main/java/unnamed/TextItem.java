package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text component that paints either as wrapped lines or as one horizontally scrolling line.
 * Wrapped lines are cached; clearing linesValid forces a rewrap on the next layoutLines.
 */
public class TextItem extends UiComponent {

    protected Font font;
    protected String displayText;
    protected int wrapMode = 0;
    protected String removedWords;
    protected String replacements;

    boolean needsResolve = true;
    boolean linesValid = false;
    boolean lineAfter = false;
    boolean lineBefore = false;

    protected TextSpan[] spans = null;
    protected  Object[] wrappedLines  = null;
    private int contentWidth;
    private int scrollOffset;
    private int scrollStep;
    /**
     * -1 means not yet computed; getScrollMode fills it in once.
     */
    private int textLeft = -1;
    private boolean multiLine;

    private boolean atScrollEnd;

    private boolean scrolling;
    
    public TextItem( int id ){
        super( id );
        font = Font.getDefaultFont();
        displayText = "";
    }

    public void setLineAfter( boolean value ){
        this.lineAfter = value;
    }

    public boolean hasLineAfter(){
        return lineAfter;
    }

    public void setLineBefore( boolean value ){
        this.lineBefore = value;
    }

    public boolean hasLineBefore(){
        return lineBefore;
    }

    /**
     * Only stored here. The words take effect the next time setDisplayText receives changed text.
     */
    public void setRemovedWords(String s) {
        if ((s!=null && !s.equals(removedWords)) || (s==null && removedWords!=null)){
            this.removedWords = s;
        }
    }

    public void setReplacements(String s) {
        if ((s!=null && !s.equals(replacements)) || (s==null && replacements!=null)){
            this.replacements = s;
        }
    }

    public String getReplacements() {
        return this.replacements;
    }

    public String getRemovedWords(){
        return removedWords;
    }

    public void setDisplayText(String displayText) {
        // The argument must be non-null. It is compared with the already transformed text, so the
        // same raw input is processed again if replacements or removals altered it.
        if( !displayText.equals( this.displayText )) {
            this.displayText = displayText;
            // Replacements run before removals, so removal words are matched against the replaced
            // text.
            if(displayText!=null && displayText!="" && replacements!=null && replacements!="") {
                this.displayText= applyReplacements(this.displayText);
            }
            if (displayText!=null && displayText!="" && removedWords!=null && removedWords!="") {
                this.displayText= removeWords(this.displayText);
            }
            if( multiLine ){
                spans = RichTextParser.parse( this.displayText, font );
            }
            else{
                spans = new TextSpan[]{ new TextSpan( this.displayText, font ) };
            }
            linesValid = false;
        }
    }

    /**
     * replacements is a space-separated list of target/replacement pairs; a trailing unpaired
     * token is ignored. Each replacement is split on apostrophes, and every piece that parses as
     * hex becomes that character. For example, "41" gives char 65, 'A'. Pieces that don't parse
     * are kept literally.
     */
    private String applyReplacements(String s) {
        String[] tags=TextUtils.split(replacements, ' ');
        for(int i=0; i<tags.length && tags.length > i + 1; i++, i++) {
            String[] parts=TextUtils.split(tags[i+1], '\'');
            StringBuffer buffer = null;
            for ( int j = 0; j < parts.length; j++ ){
                if( parts[j].length() > 0 ){
                    if( buffer == null ){
                        buffer = new StringBuffer();
                    }
                    int code = PluginSectionParser.toIntRadix( parts[j], 16 );
                    if( code != -1 ){
                        buffer.append( (char)code );
                    }
                    else
                        buffer.append(parts[j]);
                }
            }
            String newTag=tags[i];
            if( buffer != null ) {
                newTag = TextUtils.replaceText(newTag, tags[i], buffer.toString(), true);
            }
            // If decoding left the target unchanged, the raw replacement token is used instead.
            if (newTag.equals(tags[i])) {
                newTag=tags[i+1];
            }
            s= TextUtils.replaceText(s, tags[i], newTag, true);
        }
        return s;
    }

    /**
     * Each space-separated word is decoded like a replacement, then removed from the text.
     */
    private String removeWords(String text) {
        String[] words= TextUtils.split(removedWords, ' ');
        for(int i=0; i<words.length; i++) {
            // we split the string based on ' character first.
            String[] parts= TextUtils.split(words[i], '\'');
            StringBuffer buffer = null;

            // go through all of these and check for matching chars, build a single string at the end.
            for ( int j = 0; j < parts.length; j++ ){
                if( parts[j].length() > 0 ){
                    if( buffer == null ){
                        buffer = new StringBuffer();
                    }
                    int code = PluginSectionParser.toIntRadix( parts[j], 16 );
                    if( code != -1 ){
                        buffer.append( (char)code );
                    }
                    else
                        buffer.append(parts[j]);
                }
            }
            // look for text to remove, if the remove text ends up the same then we'll end up setting back to the same text.

            String newStr = words[i];
            if( buffer != null ) {
                newStr = TextUtils.replaceText(newStr, words[i], buffer.toString(), true);
            }
            if (newStr.equals(words[i])) {
                newStr = words[i];
            }

            // remove the resulting text.
            text = TextUtils.removeText(text, newStr, true);
        }
        return text;
    }


    public String getDisplayText(){
        return displayText;
    }

    /**
     * Sets the s60 text wrapping mode.
     */
    public void setWrapMode( int mode ){
        // -1 is ignored and keeps the current mode. Any real change forces a rewrap.
        if( wrapMode != mode  && mode != -1){
            wrapMode = mode;
            linesValid = false;
        }
    }

    /**
     * Gets the s60 text wrapping mode.
     */
    public int getWrapMode(){
        return wrapMode;
    }

    /**
     * sets the font for this content renderer.
     */
    public void setFont( Font font ){
        // A null font is ignored. Spans are rebuilt only if text has already produced them.
        if( font != null && !this.font.equals(font) ){
            this.font = font;
            if( spans != null ){
                spans = multiLine ? RichTextParser.parse( displayText, font ) : new TextSpan[]{ new TextSpan( displayText, font ) };
            }
            linesValid = false;
        }
    }

    /**
     * gets the font for this content renderer.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Paints this renderer either as a single line or as wrapped lines.
     * @param g
     */
    public void paint( Graphics g ){
        // if we need to resolve a text key then set the text from it.
        if( needsResolve ){
            // The text key is resolved lazily at paint, once after each onChanged.
            if( getTextKey() != null ){
                setDisplayText( LocalizedStrings.getInstance().getStringByKey( getTextKey(), null) );
            }
            needsResolve = false;
        }
        if( font != null ){
            g.setFont( font );
        }
        else{
            g.setFont( Font.getDefaultFont() );
        }

        int oldColor = g.getColor();
        // set the text color based on what we need to do.
        if( getVisibilityMode() == 1 ){
            if( focusedTextColor == -69 ){
                if( textColor == -69 ){
                 g.setColor( SearchMIDlet.getDisplay().getColor( Display.COLOR_HIGHLIGHTED_FOREGROUND ) );
                }
                else{
                 g.setColor( textColor );
                }
            }
            else{
                g.setColor( focusedTextColor );
            }
        }
        else{
            if( textColor == -69 ){
            g.setColor( SearchMIDlet.getDisplay().getColor( Display.COLOR_FOREGROUND ) );
            }
            else{
            g.setColor( textColor );
            }
        }

        layoutLines();
        // Scroll mode 2 always paints one line. Mode 1 paints one line until the scroll has
        // reached its end and no restart is pending, then wraps.
        if( getScrollMode() == 2 || (getScrollMode() == 1 && (!atScrollEnd || scrolling)) ){
            paintSingleLine( g );
        }
        else{
            paintWrappedLines( g );
        }
        // Only the colour is restored; the font set above stays on g.
        g.setColor( oldColor );

    }

    /**
     * Starts from this item's font, so the result is never shorter than it.
     */
    public Font tallestFont( TextSpan[] line ){
        Font f = getFont();
        if( line != null ){
            for( int i=0; i < line.length; i++ ){
                if( line[i].getFont().getHeight() > f.getHeight() ){
                    f = line[i].getFont();
                }
            }
        }
        return f;
    }

    /**
     * Paints the text renderer as a series of wrapped lines.
     * @param g
     */
    public void paintWrappedLines( Graphics g ){
        // A NullPointerException stops painting the remaining lines without propagating.
        try {
            if( wrappedLines == null )
                return;
            int y = 0;
            if( getLastIndex() != -1 ){
                y = getLastIndex() + (lineBefore ? font.getHeight() : 0 );
            }
            else{
                y = (int)scaledHeight + (lineBefore ? font.getHeight() : 0 );
            }
            // iterate over each row
            for( int i=0; i < wrappedLines.length; i++ ){
                // pick the max font height
            Font maxFont = tallestFont( (TextSpan[])wrappedLines[i] );
            TextSpan[] line;
            // only draw the line if we are in our boundary area.
            if( (y + g.getTranslateY()) - maxFont.getBaselinePosition() > DeviceInfo.getScreenSize()[1] ){
                break;
            }
            else if( y + maxFont.getHeight() + g.getTranslateY()  < 0 ){
                y += maxFont.getHeight();
                    continue;
            }

            // The step to the next y adds exactly one font height. For example, with height 20 and
            // baseline 16: baselineY = y+15, next y = y+15+5 = y+20.
            int baselineY = y + (maxFont.getBaselinePosition() - 1);

            // draw each span in the line from left to right.
                line = (TextSpan[])wrappedLines[i];

                // the x coordinate onscreen.
                int x = (int)scaledWidth;

                // apply the per span alignment hints.
                int spanAlign = getHorizontalAlign();

                // we incorporate or override what the container sets with the per span alignment hint.
                if( line.length > 0 && line[0].getAlignment() != -1 ){
                    // The first span's alignment overrides the container's for the whole line.
                    spanAlign = line[0].getAlignment();
                }

                if (spanAlign == RichTextItem.ALIGN_CENTER) {
                    int lineWidth=0; for(int j=0; j<line.length; j++) { lineWidth+= line[j].getWidth(); }
                    // Example: scaledWidth 120 and lineWidth 300 give -30, which is clamped to 2.
                    x= ((int)scaledWidth -lineWidth/2);
                    // got to make the thing visible in the case where we go off the left edge.
                    if( x < 2 ){
                        x = 2;
                    }
                }
                else if (spanAlign == RichTextItem.ALIGN_RIGHT) {
                    int lineWidth=0; for(int j=0; j<line.length; j++) { lineWidth+= line[j].getWidth(); }
                    // Starts the line so that it ends exactly at width.
                    x= width-lineWidth;
                }

                // Mirrors x for right-to-left. With width 240, x 10 becomes 229.
                if (!DeviceInfo.isLeftToRight()) x= width -x-1; // RtoL

                for(int j=0; j<line.length; j++) {
                    boolean underline = false;
                    // 1st check for the need to underline
                    if( j > 0 && line[j].getFont().isUnderlined() && line[j-1].getFont().isUnderlined()  ){
                        underline = true;
                    }

                    // looks like our origin depends on whether rtol is being used.
                    if (DeviceInfo.isLeftToRight()) {
                        if (spanAlign == RichTextItem.ALIGN_LEFT) {
                            line[j].draw(g, x, baselineY, Graphics.LEFT | Graphics.BASELINE, underline);
                        }
                        else if (spanAlign == RichTextItem.ALIGN_RIGHT) {
                            line[j].draw(g, x, baselineY, Graphics.LEFT | Graphics.BASELINE, underline);
                        }
                        else {
                            line[j].draw(g, x, baselineY, Graphics.LEFT | Graphics.BASELINE, underline);
                        }
                        x += line[j].getWidth();
                    }
                    else {
                        if (spanAlign == RichTextItem.ALIGN_LEFT) {
                            // Right-to-left spans are anchored by their right edge and laid out
                            // with decreasing x.
                            line[j].draw(g, x-1, baselineY, Graphics.RIGHT | Graphics.BASELINE, underline);
                        }
                        else if (spanAlign == RichTextItem.ALIGN_RIGHT) {
                            line[j].draw(g, x, baselineY, Graphics.RIGHT | Graphics.BASELINE, underline);
                        }
                        else {
                            line[j].draw(g, x-1, baselineY, Graphics.RIGHT | Graphics.BASELINE, underline);
                        }
                        x -= line[j].getWidth();
                    }
                }

            y = baselineY + (maxFont.getHeight() - maxFont.getBaselinePosition() + 1);
            }
        }
        catch (NullPointerException e) {

        }
    }


    /**
     * Paints the text as single horizontal line (possibly scrolling text).
     * @param g
     */
    public void paintSingleLine( Graphics g ){
        // The caller's clip is saved here and restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int y = 0;
        if( getLastIndex() != -1 ){
            y = getLastIndex() + (lineBefore ? font.getHeight() : 0 );
        }
        else{
            y = (int)scaledHeight + (lineBefore ? font.getHeight() : 0 );
        }
        if (DeviceInfo.isLeftToRight()) {
            // Clips to one font height from textLeft, keeping a 2 px right margin.
            g.setClip(textLeft, y, width-textLeft-2, font.getHeight());
        } else {
            g.setClip(2, y, width-textLeft-2, font.getHeight());
        }

        int baselineY = y+font.getBaselinePosition()-1;
        int x = textLeft;
        // scrollOffset is never positive, so this shifts the text left.
        x+=scrollOffset;
        // Reset on every paint. advanceScroll moves nothing until this line has been painted once.
        scrollStep=1;
        if (!DeviceInfo.isLeftToRight()) x= width -x-1; // RtoL
        for(int i=0; i<spans.length; i++) {
            // looks like our origin depends on whether rtol is being used.
            if (DeviceInfo.isLeftToRight()) {
                // Spans wholly left of textLeft are skipped but still advance x. Drawing stops
                // past the right margin.
                if (x+spans[i].getWidth() < textLeft) {
                    x += spans[i].getWidth();
                    continue;
                }
                else if (x> width-2) {
                    break;
                }
            } else {
                if (x < textLeft) {
                    continue;
                }
                else if (x-spans[i].getWidth() > width-2) {
                    break;
                }
            }
            boolean underline = false;
            // 1st check for the need to underline
            if( i > 0 && spans[i].getFont().isUnderlined() && spans[i-1].getFont().isUnderlined()  ){
                underline = true;
            }
            if (DeviceInfo.isLeftToRight()) {
                spans[i].draw(g, x, baselineY, Graphics.LEFT | Graphics.BASELINE, underline);
                x += spans[i].getWidth();
            }
            else {
                spans[i].draw(g, x-1, baselineY, Graphics.RIGHT | Graphics.BASELINE, underline);
                x -= spans[i].getWidth();
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);

    }



    public void layout() {
        super.layout();
    }

    /**
     * Wraps the lines in this renderer.
     */
    public void layoutLines() {
        // Rewraps only when invalid and the text is non-empty. linesValid is set first, so a
        // failed wrap is not retried until something invalidates it again.
        if( !linesValid  && displayText != null && displayText.length() > 0 && font != null ){

            try {
                linesValid = true;
                int contentAreaWidth = width - (int)scaledWidth;
                // Centred text wraps against the full width.
                if( getHorizontalAlign() == RichTextItem.ALIGN_CENTER ){
                    contentAreaWidth = width;
                }
                // Total unwrapped width; the scroll logic uses it.
                contentWidth=0;
                for(int i=0; i<spans.length; i++) {
                    contentWidth+= spans[i].getWidth(); // find the width of the spans.
                }
                wrappedLines = TextUtils.wrapRichText(spans, contentAreaWidth, wrapMode, true );
                computeContentWidth();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the width of the widest wrapped line as the X offset.
     */
    private void computeContentWidth() {
        // offsetX ends up holding the widest wrapped line.
        offsetX = 0;
        for(int i=0; i<wrappedLines.length; i++) {
            // we need to sum up the span widths not the lines.
            TextSpan[] line = (TextSpan[])wrappedLines[i];
            int lineWidth=0; for(int j=0; j<line.length; j++) { lineWidth+= line[j].getWidth(); }
            if ( lineWidth > offsetX) {
                offsetX = lineWidth;
            }
        }
    }


     public int getOffsetY(){
        return measure(0);
    }

    public int getOffsetX(){
        return offsetX;
    }

    /**
     * Computes what the extent of this renderer should be (e.g. the preferred height).
     */
    public int computeExtent( boolean focused ) {
        // Height is the tallest font of each line, summed. Text with no wrapped lines counts as
        // one line plus 2. lineBefore and lineAfter each add one font height.
        int extent= 0;
        // Ensure TextLines exists
        layoutLines();

        // if the wrapped lines exist then total their heights,
        // otherwise use the height of a single line.
        if(  wrappedLines != null ){
            if( wrappedLines.length > 0 ){
                for( int i = wrappedLines.length-1; i >= 0; i-- ){
                    extent += tallestFont( (TextSpan[]) wrappedLines[i]).getHeight();
                }
            }
        }
        else if (displayText != null && !displayText.equals("")) {
            extent = (font!=null ? font.getHeight()+2 : 1);
        }
        // add room for the blank lines before and after.
        if( font != null ){
            extent += (lineAfter ? font.getHeight() : 0 ) + (lineBefore ? font.getHeight() : 0 );
        }

        // too tall: limit the wrap mode to fewer lines and measure again.
        if (extent >= maxHeight && maxHeight > 0 && wrapMode != 1 && wrappedLines != null && wrappedLines.length > 1) {
            wrapMode= wrappedLines.length-1;
            linesValid= false;
            return computeExtent(focused);
        }

        return extent;
    }

    public void copyFrom(TextItem   otherRenderer) {
        super.copyFrom(otherRenderer);

        // Font, multi-line, replacements and removed words are set before the text, so
        // setDisplayText builds spans with them. It still does nothing if the text is unchanged.
        setWrapMode(otherRenderer.getWrapMode());
        setRemovedWords(otherRenderer.getRemovedWords());
        setFont(otherRenderer.getFont());
        setMultiLine( otherRenderer.isMultiLine() );
        setReplacements( otherRenderer.getReplacements() );
        setDisplayText(otherRenderer.getDisplayText());
        setLineAfter( otherRenderer.hasLineAfter() );
        setLineBefore( otherRenderer.hasLineBefore() );
    }

    public void onChanged(int changeFlags) {
        // Flag bit 1 invalidates the wrapped lines. Any change re-resolves the text key at the
        // next paint.
        if ((changeFlags&1)>0) linesValid= false;
        needsResolve = true;
    }

    /**
     * Returns the scrolling type when the text is wider than the available
     * area and wraps by scrolling, otherwise 0.
     */
    public int getScrollMode(){
        // Computed once: scaledWidth, or 2 when centred.
        if( textLeft == -1 ){
            textLeft = (int)scaledWidth;
            if( getHorizontalAlign() == RichTextItem.ALIGN_CENTER ){
                textLeft = 2;
            }
        }
        // Scrolls only in wrapMode 1 when the total width exceeds width-textLeft-2. For example,
        // width 240 and textLeft 10 leave 228, so contentWidth 300 scrolls.
        if( scrollMode > 0 && wrapMode == 1 &&
                contentWidth > width - textLeft - 2 ){
            return scrollMode;
        }
        return 0;
    }


    public void restartScroll(){
        atScrollEnd = false;
        scrollOffset = 0;
        // Scrolling resumes only after a 1000 ms pause.
        scheduleScroll( 1000 );
    }

    /**
     * Advances the scroll offset of the text. Returns false once text that
     * scrolls only once has reached its end.
     */
    public boolean advanceScroll() {
        // nothing is advanced while a delayed restart is pending.
        if( !scrolling  ){
            if( getScrollMode() == 1 && atScrollEnd  ){
                return false;
            }
            try {
                if( scrollStep == 0 ){
                    return true; // if nothing is scrolling then don't scroll!
                }
                else if( Math.abs(scrollOffset) == ( contentWidth - width + textLeft + 2 ) ){
                    // we've got to the end.
                    scrollOffset = 0;
                    this.scheduleScroll( 1000 );
                }
                // now we are not scrolling till end so we need to invoke update on offsets.
                else{
                    scrollOffset -= scrollStep;
                    if( Math.abs(scrollOffset) >= ( contentWidth - width + textLeft + 2 ) ){
                     // Clamping to the exact overflow lets the equality check above match on the
                     // next call.
                     scrollOffset = -(contentWidth - width + textLeft + 2)  ;
                     scheduleScroll( 1000 );
                     atScrollEnd = true;
                    }
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Delays/schedules the text of this form field to start scrolling again (or
     * call scroll from scratch).
     *
     */
    public void scheduleScroll( long delay ){
        // advanceScroll does nothing while scrolling is true. It is set here and otherwise changed
        // only through setScrolling.
        scrolling = true;
        new DelayedResetTask( this, delay ).start();
    }

    static boolean setScrolling(TextItem item, boolean value) {
        item.scrolling = value;
        return value;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public void setMultiLine(boolean multiLine) {
        // Spans are not rebuilt here; the mode applies at the next text or font change.
        this.multiLine = multiLine;
    }

}
