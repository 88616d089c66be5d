/*
 * A TextItem made with 103 whose copy is TextItem's own copyFrom.
 */
package unnamed;

public class TextNode extends TextItem {

    public TextNode() {
        super(103);
    }

    public void copyFrom(TextNode other) {
        super.copyFrom(other);
    }
}
