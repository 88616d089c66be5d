package com.nokia.mid.appl.search;

import unnamed.UpdateManager;

/**
 * Start with a query while update actions are pending: offers the actions ("update" dialog) first.
 * The waiting start goes on when the dialog is answered, or at once if no action is left to offer.
 */
final class DelayedStartTask extends Thread {
    private final SearchMIDlet midlet;

    DelayedStartTask(SearchMIDlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.handleUpdateCheck(true, false);
        if (!UpdateManager.hasActions()) {
            midlet.waitingForSearch = false;
        }
    }
}
