package unnamed;

/**
 * The results panel node (type 113): the title bar with the previous/next
 * arrows, built into an ArrowTextItem by ItemBuilder.buildPanel.
 */
public class PanelNode extends UiComponent {
    // words taken out of the panel text, and a text replacing it; the
    // result descriptions set neither
    private String removedWords = null;
    private String panelText = null;

    public PanelNode() {
        super(113);
    }

    /**
     * Both fields are private and only initialised to null here, so these getters return null.
     */
    public String getRemovedWords() {
        return removedWords;
    }

    public String getPanelText() {
        return panelText;
    }
}
