package unnamed;

/**
 * A text value held by a LabeledItem.
 */
class TextValue {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
