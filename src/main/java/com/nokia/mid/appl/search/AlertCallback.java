package com.nokia.mid.appl.search;

import unnamed.AlertDialog;

/**
 * Told when the user answers an AlertDialog (the dialog's tag tells which one).
 */
public interface AlertCallback {

    public void onDialogResult(AlertDialog alert);
}
