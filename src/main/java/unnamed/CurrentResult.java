package unnamed;

import com.nokia.mid.appl.search.plugins.SearchResult;

/**
 * Singleton holder for a single {@link SearchResult}.
 */
public class CurrentResult {

    /**
     * Shared by all callers. It is null until setResult is called, and setResult(null) clears it
     * again.
     */
    private static SearchResult result = null;

    /** Sets or replaces the search result handled by the application. */
    public static void setResult(SearchResult sResult) {
        result = sResult;
    }

    /** Returns the current search result. */
    public static SearchResult getResult() {
        return result;
    }
}
