package unnamed;

import com.nokia.mid.appl.search.SearchController;

/**
 * A navigation button of the search form (type 112): 101 back, 102 search,
 * 103 followup (opens its link).
 */
public class NavigationNode extends UiComponent {
    private final int buttonType;
    private final String title;
    private String link = null;

    public NavigationNode(int buttonType, String title) {
        // Type 112 marks a navigation node. buttonType is 101, 102 or 103 as chosen in
        // PluginSectionParser.parseNavigation.
        super(112);
        this.buttonType = buttonType;
        this.title = title;
    }

    /**
     * link stays null until this is called, and open passes it on as it stands.
     */
    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public int getButtonType() {
        return buttonType;
    }

    // a followup button runs its link like a list item's link
    public void open(SearchController host) {
        SearchHandler.getInstance().dispatch(link, host);
    }
}
