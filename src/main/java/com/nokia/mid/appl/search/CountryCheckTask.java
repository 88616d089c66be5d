package com.nokia.mid.appl.search;

/**
 * Shows the "checkMcc" question (the network's country differs from the saved one);
 * SearchMIDlet.showCountryCheck waits until it has been shown and answered.
 */
final class CountryCheckTask extends Thread {

    /**
     * The midlet is not kept.
     */
    CountryCheckTask(SearchMIDlet midlet) {
    }

    public void run() {
        // Runs on its own thread so the caller can wait until the question is shown.
        SearchMIDlet.mccQuestion.show();
    }
}
