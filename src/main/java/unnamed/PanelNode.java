package unnamed;

/**
 * The results panel node (type 113): the title bar with the previous/next
 * arrows, built into an ArrowTextItem by ItemBuilder.buildPanel.
 */
public class PanelNode extends UiComponent {
    // words taken out of the panel text, and a text replacing it; the
    // result descriptions set neither
    private String highlight = null;
    private String buttonText = null;

    public PanelNode() {
        super(113);
    }

    public String getHighlight() {
        return highlight;
    }

    public String getButtonText() {
        return buttonText;
    }
}
