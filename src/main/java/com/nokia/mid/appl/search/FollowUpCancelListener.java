package com.nokia.mid.appl.search;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import com.nokia.mid.appl.search.plugins.SearchManager;

import unnamed.SearchAlert;

/**
 * Stop on the "please wait" alert of a follow-up search (SearchMIDlet.startSearchFor): cancels it and
 * returns to the search whose results are shown.
 */
final class FollowUpCancelListener implements CommandListener {
    private final SearchMIDlet midlet;
    private final SearchManager prevManager;

    FollowUpCancelListener(SearchMIDlet midlet, SearchManager prevManager) {
        this.midlet = midlet;
        this.prevManager = prevManager;
    }

    public void commandAction(Command c, Displayable d) {
        // Other commands are ignored.
        if (c == SearchAlert.stopCommand) {
            midlet.clearSearchState();
            // The manager of the results still on screen is put back, so showCurrentView shows
            // them and not the cancelled search.
            midlet.searchManager = prevManager;
            midlet.setUserBusy(false);
            midlet.showCurrentView();
        }
    }
}
