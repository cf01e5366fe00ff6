/*
 * Handles incoming GCM intents on the IntentService worker thread. Send-error and deleted messages
 * are ignored. Any other message goes to Unity as JSON while GCM.isAppRunning holds; otherwise
 * GCM.sendNotification posts it as a system notification. Both branches end with
 * GCMReceiver.completeWakefulIntent on the same intent.
 */
package com.pelravex.unity.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service to catch the push notification message
 */
public class GCMService extends IntentService {
    public GCMService() {
        super("GCMService");
    }

    /**
     * Uses the activity while the app is in front, else the service itself, so notifications and
     * the GCM instance still work with no activity.
     */
    protected Context getContext(){
        return GCM.isAppRunning() ? GCM.getActivity() : this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (GCM.gcm == null) {
            GCM.gcm = GoogleCloudMessaging.getInstance(getContext());
        }
        // Message types other than the two error kinds, including ordinary messages, lead to a
        // notification.
        String messageType = GCM.gcm.getMessageType(intent);
        boolean sendNotification = true;
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            sendNotification = false;
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            sendNotification = false;
        }
        if(sendNotification) {
            // Only title, text, info, ticker and the payload are copied, and absent keys are left
            // out. For example, a push with only title and text becomes {"title":…,"text":…}.
            if (GCM.isAppRunning()){
                try {
                    JSONObject obj = new JSONObject();
                    if(extras.containsKey("title")) obj.put("title", extras.getString("title"));
                    if(extras.containsKey("text")) obj.put("text", extras.getString("text"));
                    if(extras.containsKey("info")) obj.put("info", extras.getString("info"));
                    if(extras.containsKey("ticker")) obj.put("ticker", extras.getString("ticker"));
                    if(extras.containsKey(GCM.BUNDLE_EXTRAS)) obj.put(GCM.BUNDLE_EXTRAS, extras.getString(GCM.BUNDLE_EXTRAS));

                    GCM.UnitySendMessage("onReceiveNotification", obj.toString());
                }catch(JSONException e){
                    if(GCM.DEBUG) e.printStackTrace();
                    GCM.Log("Can't generate json from push notification! " + e.getMessage());
                    GCM.UnitySendMessage("onReceiveNotificationFailed", e.getMessage());
                }
            }else GCM.sendNotification(getContext(), extras);
        }
        // Reached after both the foreground and the notification branch, and also when the message
        // type was skipped.
        GCMReceiver.completeWakefulIntent(intent);
    }
}
