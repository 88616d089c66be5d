package unnamed;

/**
 * Singleton holder for a single {@link com.nokia.mid.appl.search.plugins.SearchResult}.
 */
public class CurrentResult {

    private static com.nokia.mid.appl.search.plugins.SearchResult plugin = null;

    /** Sets or replaces the search result handled by the application. */
    public static void setPlugin(com.nokia.mid.appl.search.plugins.SearchResult sResult) {
        plugin = sResult;
    }

    /** Returns the current search result. */
    public static com.nokia.mid.appl.search.plugins.SearchResult getPlugin() {
        return plugin;
    }
}
