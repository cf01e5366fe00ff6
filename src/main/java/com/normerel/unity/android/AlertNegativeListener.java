/*
 * Handles the alert's negative button. A click sends the button's own label to Unity's
 * onAlertResponse through Utility, so the game identifies the choice by that text.
 */
package com.normerel.unity.android;

import android.content.DialogInterface;

/**
 * Internal class
 */
class AlertNegativeListener implements DialogInterface.OnClickListener{

    AlertNegativeListener(AlertRunnable alert, String buttonNo) {
        this.alert = alert;
        this.buttonNo = buttonNo;
    }

    @Override
    public void onClick(final DialogInterface dialog, int id) {
        Utility.UnitySendMessage("onAlertResponse", buttonNo);
    }

    final AlertRunnable alert;
    private final String buttonNo;
}
