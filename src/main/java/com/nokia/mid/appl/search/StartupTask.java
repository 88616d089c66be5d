package com.nokia.mid.appl.search;

/**
 * Runs the start of the application (SearchMIDlet.initialize) while the splash screen is shown.
 */
final class StartupTask extends Thread {
    private final SearchMIDlet midlet;

    StartupTask(SearchMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.initialize();
    }
}
