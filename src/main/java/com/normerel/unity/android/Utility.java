package com.normerel.unity.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.unity3d.player.UnityPlayer;

/**
 * Static bridge from Unity scripts to the current Android activity. Every call uses
 * UnityPlayer.currentActivity, so an activity must exist before any method here runs.
 */
public class Utility {
    /**
     * Only getUriIntent checks this flag. The other methods work without calling init.
     */
    protected static boolean initialized = false;
    /**
     * Until init runs, replies go to a game object with this name.
     */
    protected static String gameObject = "fakeGO";

    /**
     * Initiate the Utility object
     * @param go game object name to communicate with Unity
     */
    public static  void init(String go){
        gameObject = go;
        initialized = true;
    }

    /**
     * Utility core
     */

    /**
     * Hide virtual buttons on Android 4.4+
     */
    @SuppressLint("NewApi")
    public static void setImmersiveFullScreen(){
        // The immersive sticky flags exist only from API 19. Older devices are left unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // System UI visibility must be changed on the UI thread, not on the thread Unity calls
            // from.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            });
        }
    }

    /**
     * Get the latest Uri intent of this activity
     */
    public static void getUriIntent(){
        // Before init, nothing is sent, so Unity gets no reply at all.
        if(!initialized) return;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unity gets an empty string, never null, when there is no intent or no data Uri.
                String uri = "";
                Intent intent = UnityPlayer.currentActivity.getIntent();
                if(intent != null){
                    Uri u = intent.getData();
                    if(u != null) uri = u.toString();
                }
                UnitySendMessage("onGetUriIntent", uri);
            }
        });
    }

    /**
     * Alert Manager
     */

    /**
     * @param title Name of the alert title
     * @param message Text of the alert content
     * @param buttonYes Name of 1st button
     * @param buttonNo Name of 2nd button
     * @param buttonNeutral Name of 3rd button
     * @param cancelable boolean calcel alert when touch outside
     */
    public static void showAlertWithButtons(String title, String message, String buttonYes, String buttonNo, String buttonNeutral, boolean cancelable) {
        UnityPlayer.currentActivity.runOnUiThread(new AlertRunnable(title, message, cancelable, buttonYes, buttonNo, buttonNeutral));
    }

    /**
     * Intent Manager
     */

    /**
     * Send an email intent
     * @param mailTo Email address as string
     * @param mailSubject Subject of the email
     * @param body Body of the email
     * @param intentTitle Title of the intent chooser
     */
    public static void sendMail(String mailTo, String mailSubject, String body, String intentTitle){
        // Each part is percent-encoded so '&', '?' or spaces cannot break the query. For example,
        // subject "a&b" becomes "a%26b".
        String uriText = "mailto:" + Uri.encode(mailTo) +
                "?subject=" + Uri.encode(mailSubject) +
                "&body=" + Uri.encode(body);
        Uri uri = Uri.parse(uriText);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, intentTitle));
    }

    /**
     * Open the current activity package on Play Store
     */
    public static void showPlayStore(){
        String uriText = "market://details?id=" + UnityPlayer.currentActivity.getPackageName();
        Uri uri = Uri.parse(uriText);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Version Manager
     */

    /**
     * @return Android SDK version
     */
    public static int getAndroidVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * @return this App version code
     */
    public static int getAppVersionCode(){
        // The result is -1 when the package lookup fails. The exception is swallowed.
        int versionCode = -1;
        try {
            versionCode = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * @return this App version name
     */
    public static String getAppVersionName(){
        // "N/A" is returned only when the lookup fails. A package with no version name still
        // returns null.
        String versionName = "N/A";
        try {
            versionName = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * @return This App Package Name
     */
    public static String getPackageName(){
        return UnityPlayer.currentActivity.getPackageName();
    }

    /**
     * Device Manager
     */

    /**
     * @return This Device model name
     */
    public static String getModel(){
        return Build.MODEL;
    }

    /**
     * @return This Device manufacturer
     */
    public static String getManufacturer(){
        return Build.MANUFACTURER;
    }

    /**
     * @return This Device Hardware name
     */
    public static String getHardwareName(){
        return Build.HARDWARE;
    }

    /**
     * Send message to Unity's game object
     * @param m function name to call at unity side
     * @param p content to send
     */
    protected static void UnitySendMessage(String m, String p){
        // The target is the object set by init, or "fakeGO" before init.
        UnityPlayer.UnitySendMessage(gameObject, m, p);
    }
}
