/*
 * The callbacks a running search makes: results one by one or as a page, errors, empty results and
 * cancellation.
 */
package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.plugins.SearchPlugin;
import com.nokia.mid.appl.search.plugins.SearchResult;
import com.nokia.mid.appl.search.plugins.SearchResults;

/**
 * What a running search reports to the application (played by SearchMIDlet).
 */
public interface SearchListener {

    /**
     * It has the same signature as SearchController.getCurrentPlugin, so a class implementing both
     * interfaces needs only one method.
     */
    public SearchPlugin getCurrentPlugin();

    public void onResultReceived(SearchResult item);

    public void updateResults(SearchResults results, boolean hasMore);

    public void showSearchError(String message);

    public void reportEmpty();

    public void onSearchCancelled();
}
