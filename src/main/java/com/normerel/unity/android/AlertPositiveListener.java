/*
 * Handles the alert's positive button. A click sends the button's own label to Unity's
 * onAlertResponse through Utility, so the response text is whatever label was shown.
 */
package com.normerel.unity.android;

import android.content.DialogInterface;

/**
 * Internal class
 */
class AlertPositiveListener implements DialogInterface.OnClickListener{

    AlertPositiveListener(AlertRunnable alert, String buttonYes) {
        this.alert = alert;
        this.buttonYes = buttonYes;
    }

    @Override
    public void onClick(final DialogInterface dialog, int id) {
        Utility.UnitySendMessage("onAlertResponse", buttonYes);
    }

    final AlertRunnable alert;
    private final String buttonYes;
}
