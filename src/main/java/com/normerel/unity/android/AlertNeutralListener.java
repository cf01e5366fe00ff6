/*
 * Handles the alert's neutral button. A click sends the button's own label to Unity's
 * onAlertResponse through Utility, which lets the game tell it apart from other buttons.
 */
package com.normerel.unity.android;

import android.content.DialogInterface;

/**
 * Internal class
 */
class AlertNeutralListener implements DialogInterface.OnClickListener {

    AlertNeutralListener(AlertRunnable alert, String buttonNeutral) {
        this.alert = alert;
        this.buttonNeutral = buttonNeutral;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        Utility.UnitySendMessage("onAlertResponse", buttonNeutral);
    }

    final AlertRunnable alert;
    private final String buttonNeutral;
}
