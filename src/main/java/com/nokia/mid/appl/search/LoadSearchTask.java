package com.nokia.mid.appl.search;

/**
 * Starts a follow-up search (SearchMIDlet.startSearchFor) off the thread that asked for it,
 * while results of the running search are still being shown.
 */
final class LoadSearchTask extends Thread {
    private final SearchMIDlet midlet;
    private final String url;

    LoadSearchTask(SearchMIDlet midlet, String url) {
        this.midlet = midlet;
        this.url = url;
    }

    public void run() {
        // Runs here so the thread that asked is not held while the search starts.
        midlet.startSearchFor(url);
    }
}
