package unnamed;

/**
 * Singleton holder for a single {@link com.nokia.mid.appl.search.plugins.SearchResult}.
 */
public class CurrentResult {

    private static com.nokia.mid.appl.search.plugins.SearchResult result = null;

    /** Sets or replaces the search result handled by the application. */
    public static void setResult(com.nokia.mid.appl.search.plugins.SearchResult sResult) {
        result = sResult;
    }

    /** Returns the current search result. */
    public static com.nokia.mid.appl.search.plugins.SearchResult getResult() {
        return result;
    }
}
