/*
 * Stand-in for Unity's launcher activity, which the Unity engine supplies in a game. It only makes
 * itself the activity that the plug-in works with.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
