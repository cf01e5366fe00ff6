/*
 * Sends every broadcast it receives on to GCMService in the app's own package, keeping the
 * original action and extras, because setComponent changes the received intent itself and returns
 * it.
 */
package com.pelravex.unity.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives a push or a scheduled notification and hands it, with its extras, to GCMService while
 * holding a wake lock. GCMService releases it with completeWakefulIntent.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName service = new ComponentName(context.getPackageName(), GCMService.class.getName());
        startWakefulService(context, intent.setComponent(service));
    }
}
