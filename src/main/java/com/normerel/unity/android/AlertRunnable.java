/*
 * Builds and shows an alert dialog on Unity's current activity from a stored title, message,
 * cancel flag and up to three button labels. It must run on the UI thread, which
 * Utility.showAlertWithButtons arranges by posting it through runOnUiThread. Each button's
 * listener reports that button's label to Unity's onAlertResponse, so two equal labels, or a label
 * reading "cancelled", give the game the same answer.
 */
package com.normerel.unity.android;

import android.app.AlertDialog;

import com.unity3d.player.UnityPlayer;

/**
 * Internal class
 */
class AlertRunnable implements Runnable{

    AlertRunnable(final String title, final String message, final boolean cancelable, final String buttonYes, final String buttonNo, final String buttonNeutral) {
        this.title = title;
        this.message = message;
        this.cancelable = cancelable;
        this.buttonYes = buttonYes;
        this.buttonNo = buttonNo;
        this.buttonNeutral = buttonNeutral;
    }

    @Override
    public void run() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        // A null label leaves that button off the dialog entirely.
        if (buttonYes != null) builder.setPositiveButton(buttonYes, new AlertPositiveListener(this, buttonYes));
        if (buttonNo != null) builder.setNegativeButton(buttonNo, new AlertNegativeListener(this, buttonNo));
        if (buttonNeutral != null) builder.setNeutralButton(buttonNeutral, new AlertNeutralListener(this, buttonNeutral));
        // The cancel listener is attached only when the dialog can be cancelled, so a
        // non-cancelable alert reports only button clicks.
        if (cancelable) builder.setOnCancelListener(new AlertCancelListener(this));
        builder.create().show();
    }
    private final String title;
    private final String message;
    private final boolean cancelable;
    private final String buttonYes;
    private final String buttonNo;
    private final String buttonNeutral;
}
