package com.nokia.mid.appl.search;

import unnamed.AlertDialog;
import unnamed.AppSettings;

/**
 * The user kept the saved country ("checkMcc" declined): keeps the location the question was asked
 * for (the dialog's data).
 */
final class RestoreLocationTask extends Thread {
    private final AlertDialog alert;

    /**
     * The midlet is not kept. The dialog's data must be a String, or run throws
     * ClassCastException.
     */
    RestoreLocationTask(SearchMIDlet midlet, AlertDialog alert) {
        this.alert = alert;
    }

    public void run() {
        AppSettings.setLocation((String) alert.getData());
    }
}
