/*
 * Holds a width and a height in percent, both 100 until setDimensions, and the SvgItem rows that
 * addRow appends one at a time.
 */
package unnamed;

/**
 * A box (type 116) sized in percent of the screen that holds SVG rows.
 */
public class DimensionNode extends UiComponent {
    private int widthPercent = 100;
    private int heightPercent = 100;
    private SvgItem[] rows = new SvgItem[0];

    public DimensionNode() {
        super(116);
    }

    public void setDimensions(int widthPercent, int heightPercent) {
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
    }

    public int getWidthPercent() {
        return widthPercent;
    }

    public int getHeightPercent() {
        return heightPercent;
    }

    /**
     * Each call copies into a new array one longer, so n rows cost n(n+1)/2 copies in all.
     */
    public void addRow(SvgItem row) {
        SvgItem[] newRows = new SvgItem[rows.length + 1];
        System.arraycopy(rows, 0, newRows, 0, rows.length);
        newRows[rows.length] = row;
        rows = newRows;
    }

    public SvgItem[] getRows() {
        return rows;
    }
}
