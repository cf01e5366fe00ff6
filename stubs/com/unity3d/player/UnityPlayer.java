/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity engine supplies in a game.
 * Unity can't run here: a message to a game object is written to the log under TAG instead.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i(TAG, gameObject + "." + method + ": " + value);
    }
}
