package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.plugins.SearchResult;

/**
 * Steps through the results of the list a result view was opened from.
 */
public interface ResultProvider {

    /**
     * Return the result after or before the one now shown, in the list's order.
     */
    public SearchResult nextResult();

    public SearchResult previousResult();
}
