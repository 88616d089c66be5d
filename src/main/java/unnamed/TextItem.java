package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends UiComponent {

    protected Font font;
    protected String text2;
    protected int wrapMode = 0;
    protected String styleSpec;
    protected String tagSpec;

    boolean needsResolve = true;
    boolean linesValid = false;
    boolean topLabel = false;
    boolean bottomLabel = false;

    protected TextSpan[] lines = null;
    protected  Object[] wrappedLines  = null;
    private int contentWidth;
    private int scrollOffset;
    private int scrollStep;
    private int textLeft = -1;
    private boolean multiLine;

    private boolean atScrollEnd;

    private boolean scrolling;
    
    public TextItem( int id ){
        super( id );
        font = Font.getDefaultFont();
        text2 = "";
    }

    public void setTopLabel( boolean containsLabel ){
        this.topLabel = containsLabel;
    }

    public boolean isTopLabel(){
        return topLabel;
    }

    public void setBottomLabel( boolean containsLabel ){
        this.bottomLabel = containsLabel;
    }

    public boolean isBottomLabel(){
        return bottomLabel;
    }

    public void setStyleSpec(String s) {
        if ((s!=null && !s.equals(styleSpec)) || (s==null && styleSpec!=null)){
            this.styleSpec = s;
        }
    }

    public void setTagSpec(String s) {
        if ((s!=null && !s.equals(tagSpec)) || (s==null && tagSpec!=null)){
            this.tagSpec = s;
        }
    }

    public String getTagSpec() {
        return this.tagSpec;
    }

    public String getStyleSpec(){
        return styleSpec;
    }

    public void setText2(String text2) {
        if( !text2.equals( this.text2 )) {
            this.text2 = text2;
            if(text2!=null && text2!="" && tagSpec!=null && tagSpec!="") {
                this.text2= expandTags(this.text2);
            }
            if (text2!=null && text2!="" && styleSpec!=null && styleSpec!="") {
                this.text2= applyStyleSpec(this.text2);
            }
            if( multiLine ){
                lines = RichTextParser.parse( this.text2, font );
            }
            else{
                lines = new TextSpan[]{ new TextSpan( this.text2, font ) };
            }
            linesValid = false;
        }
    }

    private String expandTags(String s) {
        String[] tags=TextUtils.split(tagSpec, ' ');
        for(int i=0; i<tags.length && tags.length > i + 1; i++, i++) {
            String[] newTags=TextUtils.split(tags[i+1], '\'');
            StringBuffer buffer = null;
            for ( int j = 0; j < newTags.length; j++ ){
                if( newTags[j].length() > 0 ){
                    if( buffer == null ){
                        buffer = new StringBuffer();
                    }
                    int ind = PluginSectionParser.toIntRadix( newTags[j], 16 );
                    if( ind != -1 ){
                        buffer.append( new Character( (char)ind ).toString() );
                    }
                    else
                        buffer.append(newTags[j]);
                }
            }
            String newTag=tags[i];
            if( buffer != null ) {
                newTag = TextUtils.replaceText(newTag, tags[i], buffer.toString(), true);
            }
            if (newTag.equals(tags[i])) {
                newTag=tags[i+1];
            }
            s= TextUtils.replaceText(s, tags[i], newTag, true);
        }
        return s;
    }

    private String applyStyleSpec(String text) {
        String[] styleData= TextUtils.split(styleSpec, ' ');
        for(int i=0; i<styleData.length; i++) {
            // we split the string based on ' character first.
            String[] styleSpecStrs= TextUtils.split(styleData[i], '\'');
            StringBuffer buffer = null;

            // go through all of these and check for matching chars, build a single string at the end.
            for ( int j = 0; j < styleSpecStrs.length; j++ ){
                if( styleSpecStrs[j].length() > 0 ){
                    if( buffer == null ){
                        buffer = new StringBuffer();
                    }
                    int ind = PluginSectionParser.toIntRadix( styleSpecStrs[j], 16 );
                    if( ind != -1 ){
                        buffer.append( new Character( (char)ind ).toString() );
                    }
                    else
                        buffer.append(styleSpecStrs[j]);
                }
            }
            // look for text to remove, if the remove text ends up the same then we'll end up setting back to the same text.

            String newStr = styleData[i];
            if( buffer != null ) {
                newStr = TextUtils.replaceText(newStr, styleData[i], buffer.toString(), true);
            }
            if (newStr.equals(styleData[i])) {
                newStr = styleData[i];
            }

            // remove the resulting text.
            text = TextUtils.removeText(text, newStr, true);
        }
        return text;
    }


    public String getText2(){
        return text2;
    }

    /**
     * Sets the s60 text wrapping mode.
     */
    public void setWrapMode( int mode ){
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
        if( font != null && !this.font.equals(font) ){
            this.font = font;
            if( lines != null ){
                lines = multiLine ? RichTextParser.parse( text2, font ) : new TextSpan[]{ new TextSpan( text2, font ) };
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
        // if we need to resolve a tooltip variable then set the text from it.
        if( needsResolve ){
            if( getTooltip() != null ){
                setText2( LocalizedStrings.getInstance().getStringByKey( getTooltip(), (String[]) null) );
            }
            needsResolve = false;
        }
        if( font != null ){
            g.setFont( font );
        }
        else{
            g.setFont( Font.getDefaultFont() );
        }

        int clipColor = g.getColor();
        // set the text color based on what we need to do.
        if( getVisibilityMode() == 1 ){
            if( fixedHeight == -69 ){
                if( fixedWidth == -69 ){
                 g.setColor( SearchMIDlet.getDisplay().getColor( Display.COLOR_HIGHLIGHTED_FOREGROUND ) );
                }
                else{
                 g.setColor( fixedWidth );
                }
            }
            else{
                g.setColor( fixedHeight );
            }
        }
        else{
            if( fixedWidth == -69 ){
            g.setColor( SearchMIDlet.getDisplay().getColor( Display.COLOR_FOREGROUND ) );
            }
            else{
            g.setColor( fixedWidth );
            }
        }

        layoutLines();
        if( getMaxChildType() == 2 || (getMaxChildType() == 1 && (!atScrollEnd || scrolling)) ){
            paintSingleLine( g );
        }
        else{
            paintWrappedLines( g );
        }
        g.setColor( clipColor );

    }

    public Font pickFont( TextSpan[] line ){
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
        try {
            if( wrappedLines == null )
                return;
            int y = 0;
            if( getLastIndex() != -1 ){
                y = getLastIndex() + (bottomLabel ? font.getHeight() : 0 );
            }
            else{
                y = (int)scaledHeight + (bottomLabel ? font.getHeight() : 0 );
            }
            // iterate over each row
            for( int i=0; i < wrappedLines.length; i++ ){
                // pick the max font height
            Font maxFont = pickFont( (TextSpan[])wrappedLines[i] );
            TextSpan[] line;
            // only draw the line if we are in our boundary area.
            if( (y + g.getTranslateY()) - maxFont.getBaselinePosition() > DeviceInfo.getScreenSize()[1] ){
                break;
            }
            else if( y + maxFont.getHeight() + g.getTranslateY()  < 0 ){
                y += maxFont.getHeight();
                    continue;
            }

            int baselineY = y + (maxFont.getBaselinePosition() - 1);

            // draw each span in the line from left to right.
                line = (TextSpan[])wrappedLines[i];

                // the x coordinate onscreen.
                int x = (int)scaledWidth;

                // apply the per span alignment hints.
                int spanAlign = getSelectedIndex();

                // we incorporate or override what the container sets with the per span alignment hint.
                if( line.length > 0 && line[0].getWrapWidth() != -1 ){
                    spanAlign = line[0].getWrapWidth();
                }

                if (spanAlign == 2) {
                    int lineWidth=0; for(int j=0; j<line.length; j++) { lineWidth+= line[j].getWidth(); }
                    x= ((int)scaledWidth -lineWidth/2);
                    // got to make the thing visible in the case where we go off the left edge.
                    if( x < 2 ){
                        x = 2;
                    }
                }
                else if (spanAlign== 1) {
                    int lineWidth=0; for(int j=0; j<line.length; j++) { lineWidth+= line[j].getWidth(); }
                    x= width-lineWidth;
                }

                if (!DeviceInfo.isLeftToRight()) x= width -x-1; // RtoL

                for(int j=0; j<line.length; j++) {
                    boolean underline = false;
                    // 1st check for the need to underline
                    if( j > 0 && line[j].getFont().isUnderlined() && line[j-1].getFont().isUnderlined()  ){
                        underline = true;
                    }

                    // looks like our origin depends on whether rtol is being used.
                    if (DeviceInfo.isLeftToRight()) {
                        if (spanAlign== 0) {
                            line[j].draw(g, x, baselineY, Graphics.LEFT | Graphics.BASELINE, underline);
                        }
                        else if (spanAlign== 1) {
                            line[j].draw(g, x, baselineY, Graphics.LEFT | Graphics.BASELINE, underline);
                        }
                        else {
                            line[j].draw(g, x, baselineY, Graphics.LEFT | Graphics.BASELINE, underline);
                        }
                        x += line[j].getWidth();
                    }
                    else {
                        if (spanAlign== 0) {
                            line[j].draw(g, x-1, baselineY, Graphics.RIGHT | Graphics.BASELINE, underline);
                        }
                        else if (spanAlign== 1) {
                            line[j].draw(g, x, baselineY, Graphics.RIGHT | Graphics.BASELINE, underline);
                        }
                        else {
                            line[j].draw(g, x-1, baselineY, Graphics.RIGHT | Graphics.BASELINE, underline);
                        }
                        x -= line[j].getWidth();
                    }
                }

            y = baselineY + (maxFont.getHeight() - maxFont.getBaselinePosition() + 1);
            int space = 0;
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
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int y = 0;
        if( getLastIndex() != -1 ){
            y = getLastIndex() + (bottomLabel ? font.getHeight() : 0 );
        }
        else{
            y = (int)scaledHeight + (bottomLabel ? font.getHeight() : 0 );
        }
        if (DeviceInfo.isLeftToRight()) {
            g.setClip(textLeft, y, width-textLeft-2, font.getHeight());
        } else {
            g.setClip(2, y, width-textLeft-2, font.getHeight());
        }

        int yMid = y+font.getBaselinePosition()-1;
        int wrapLine=0;
        int x = textLeft;
        x+=scrollOffset;
        scrollStep=1;
        if (!DeviceInfo.isLeftToRight()) x= width -x-1; // RtoL
        for(int i=0; i<lines.length; i++) {
            // looks like our origin depends on whether rtol is being used.
            if (DeviceInfo.isLeftToRight()) {
                if (x+lines[i].getWidth() < textLeft) {
                    x += lines[i].getWidth();
                    continue;
                }
                else if (x> width-2) {
                    break;
                }
            } else {
                if (x < textLeft) {
                    continue;
                }
                else if (x-lines[i].getWidth() > width-2) {
                    break;
                }
            }
            boolean underline = false;
            // 1st check for the need to underline
            if( i > 0 && lines[i].getFont().isUnderlined() && lines[i-1].getFont().isUnderlined()  ){
                underline = true;
            }
            if (DeviceInfo.isLeftToRight()) {
                lines[i].draw(g, x, yMid, Graphics.LEFT | Graphics.BASELINE, underline);
                x += lines[i].getWidth();
            }
            else {
                lines[i].draw(g, x-1, yMid, Graphics.RIGHT | Graphics.BASELINE, underline);
                x -= lines[i].getWidth();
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
        if( !linesValid  && text2 != null && text2.length() > 0 && font != null ){

            try {
                linesValid = true;
                int contentAreaWidth = width - (int)scaledWidth;
                if( getSelectedIndex() == 2 ){
                    contentAreaWidth = width;
                }
                contentWidth=0;
                for(int i=0; i<lines.length; i++) {
                    contentWidth+= lines[i].getWidth(); // find the width of the lines.
                }
                wrappedLines = TextUtils.wrapRichText(lines, contentAreaWidth, wrapMode, true );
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
    public int computeExtent( boolean vertical ) {
        int extent= 0;
        // Ensure TextLines exists
        layoutLines();

        // if the wrapped lines exist then total their heights,
        // otherwise use the height of a single line.
        if(  wrappedLines != null ){
            if( wrappedLines.length > 0 ){
                for( int i = wrappedLines.length-1; i >= 0; i-- ){
                    extent += pickFont( (TextSpan[]) wrappedLines[i]).getHeight();
                }
            }
        }
        else if (text2 != null && !text2.equals("")) {
            extent = (font!=null ? font.getHeight()+2 : 1);
        }
        // add room for the top and bottom labels.
        if( font != null ){
            extent += (topLabel ? font.getHeight() : 0 ) + (bottomLabel ? font.getHeight() : 0 );
        }

        // too tall: limit the wrap mode to fewer lines and measure again.
        if (extent >= level && level > 0 && wrapMode != 1 && wrappedLines != null && wrappedLines.length > 1) {
            wrapMode= wrappedLines.length-1;
            linesValid= false;
            return computeExtent(vertical);
        }

        return extent;
    }

    public void copyFrom(TextItem   otherRenderer) {
        super.copyFrom(otherRenderer);

        setWrapMode(otherRenderer.getWrapMode());
        setStyleSpec(otherRenderer.getStyleSpec());
        setFont(otherRenderer.getFont());
        setMultiLine( otherRenderer.isMultiLine() );
        setTagSpec( otherRenderer.getTagSpec() );
        setText2(otherRenderer.getText2());
        setTopLabel( otherRenderer.isTopLabel() );
        setBottomLabel( otherRenderer.isBottomLabel() );
    }

    public void onChanged(int changeFlags) {
        if ((changeFlags&1)>0) linesValid= false;
        needsResolve = true;
    }

    /**
     * Returns the scrolling type when the text is wider than the available
     * area and wraps by scrolling, otherwise 0.
     */
    public int getMaxChildType(){
        if( textLeft == -1 ){
            textLeft = (int)scaledWidth;
            if( getSelectedIndex() == 2 ){
                textLeft = 2;
            }
        }
        if( index > 0 && wrapMode == 1 &&
                contentWidth > width - textLeft - 2 ){
            return index;
        }
        return 0;
    }


    public void refreshAll(){
        atScrollEnd = false;
        scrollOffset = 0;
        scheduleScroll( 1000 );
    }

    /**
     * Advances the scroll offset of the text. Returns false once text that
     * scrolls only once has reached its end.
     */
    public boolean hasActiveChild() {
        // nothing is advanced while a delayed restart is pending.
        if( !scrolling  ){
            if( getMaxChildType() == 1 && atScrollEnd  ){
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
        this.multiLine = multiLine;
    }

}
