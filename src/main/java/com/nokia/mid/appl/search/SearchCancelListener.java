package com.nokia.mid.appl.search;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.SearchAlert;

/**
 * Stop on the "please wait" alert of a page change: cancels the search and stays on the shown page.
 */
final class SearchCancelListener implements CommandListener {
    private final SearchMIDlet midlet;

    SearchCancelListener(SearchMIDlet midlet) {
        this.midlet = midlet;
    }

    public void commandAction(Command c, Displayable d) {
        // Other commands are ignored.
        if (c == SearchAlert.stopCommand) {
            // Clearing the pending pop keeps the page that is now shown instead of leaving it.
            midlet.pendingPop = false;
            midlet.clearSearchState();
            midlet.setUserBusy(false);
            midlet.showCurrentView();
        }
    }
}
