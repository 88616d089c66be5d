package com.nokia.mid.appl.search;

/**
 * After the start: the background check of the configuration server for plugin updates
 * (silent: the actions are stored and offered at the next start).
 */
final class PostInitTask extends Thread {
    private final SearchMIDlet midlet;

    PostInitTask(SearchMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // true selects the silent check, whose actions are only stored.
        midlet.checkForUpdatesAtStart(true);
    }
}
