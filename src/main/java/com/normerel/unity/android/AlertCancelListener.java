/*
 * Reports a cancelled alert to Unity by sending "cancelled" to onAlertResponse on the game object
 * held by Utility.
 */
package com.normerel.unity.android;

import android.content.DialogInterface;

/**
 * Internal class
 */
class AlertCancelListener implements DialogInterface.OnCancelListener {

    AlertCancelListener(AlertRunnable alert) {
        this.alert = alert;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        Utility.UnitySendMessage("onAlertResponse", "cancelled");
    }

    final AlertRunnable alert;
}
