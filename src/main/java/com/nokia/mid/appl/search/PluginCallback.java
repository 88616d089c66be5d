package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.plugins.SearchPlugin;

/**
 * Opens the search form of a plugin.
 */
public interface PluginCallback {

    /**
     * Opens the search form of plg.
     */
    public void loadPlugin(SearchPlugin plg);
}
