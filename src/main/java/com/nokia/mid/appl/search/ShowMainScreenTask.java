package com.nokia.mid.appl.search;

/**
 * Stop on the note after the country question (the saved location is back): once the start is done,
 * shows the main screen for that country (the start itself skips it while CountryForm.waitStopped is set).
 */
final class ShowMainScreenTask extends Thread {
    private final SearchMIDlet midlet;

    ShowMainScreenTask(SearchMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // There is no waitStopped check, because this task is the Stop case. It waits until the
        // start is done.
        while (!SearchMIDlet.isMainScreenLoaded() || !SearchMIDlet.isStarted()) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // The title is refreshed before the main screen is shown.
        midlet.updateTitle();
        midlet.resetToMainScreen();
    }
}
