package com.nokia.mid.appl.search;

import unnamed.CountryForm;
import unnamed.UpdateManager;

/**
 * The user took the network's country ("checkMcc" confirmed, the country code is saved): once the
 * start is done, loads the services of the new country. If the user closes the note first
 * (Stop, SearchMIDlet.commandAction), ShowMainScreenTask takes over.
 */
final class CountryChangeTask extends Thread {
    private final SearchMIDlet midlet;

    CountryChangeTask(SearchMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // Polls every 100 ms until the main screen is loaded and the start is done, or until Stop
        // is pressed on the note.
        while ((!SearchMIDlet.isMainScreenLoaded() || !SearchMIDlet.isStarted()) && !CountryForm.waitStopped) {
            try {
                sleep(100);
            } catch (InterruptedException e) {
            }
        }
        // Once Stop is pressed, ShowMainScreenTask shows the screen instead, so this task does
        // nothing more.
        if (CountryForm.waitStopped) {
            return;
        }
        midlet.setCountryChanged(true);
        // Old actions are cleared and the flags are set before the check, so the check runs as a
        // fresh one for the new country.
        UpdateManager.clearActions();
        midlet.updateTitle();
        midlet.setUpdatesChecked(false);
        midlet.setUserBusy(true);
        midlet.handleUpdateCheck(false, false);
    }
}
