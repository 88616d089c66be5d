package unnamed;

import com.nokia.mid.appl.search.SearchController;

/**
 * A navigation button of the search form (type 112): 101 back, 102 search,
 * 103 followup (opens its link).
 */
public class NavigationNode extends UiComponent {
    private final int nodeType;
    private final String title;
    private String keyword = null;

    public NavigationNode(int nodeType, String title) {
        super(112);
        this.nodeType = nodeType;
        this.title = title;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getTitle() {
        return title;
    }

    public int getNodeType() {
        return nodeType;
    }

    // a followup button runs its link like a list item's link
    public void open(SearchController host) {
        SearchHandler.getInstance().dispatch(keyword, host);
    }
}
