/*
 * Bridges a Unity game with Google Cloud Messaging through static state shared by every method.
 * init checks Play Services, stores the game object and sender id, and starts a background
 * registration when no usable id is stored. The id is kept in the activity's preferences together
 * with the app version code, so an app update makes it count as missing. Incoming pushes reach
 * Unity as JSON while the app is in front; otherwise sendNotification posts a system notification
 * whose payload is also cached for one read by getNotificationIntent. scheduleNotification sets an
 * alarm that broadcasts to GCMReceiver.
 */
package com.pelravex.unity.android.gcm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GCM {
    /**
     * Request code given to the Play Services error dialog in checkPlayServices.
     */
    protected static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Serves both as the notification id and as the PendingIntent request code, so each new
     * notification replaces the previous one instead of stacking.
     */
    protected static final int NOTIFICATION_ID = 200;
    /**
     * Request code for the alarm PendingIntent; scheduleNotification and
     * clearScheduledNotification must both use it, or the cancel would not match the scheduled
     * alarm.
     */
    protected static final int SCHEDULE_ID = 100;

    /**
     * Preference key for the stored registration id.
     */
    protected static final String PROPERTY_REG_ID = "gcmRegistrationId";
    /**
     * Preference key for the version code that was current when the id was stored.
     */
    protected static final String PROPERTY_APP_VERSION = "gcmAppVersion";
    /**
     * Key for the game's opaque JSON payload, in notification bundles and intent extras alike.
     */
    protected static final String BUNDLE_EXTRAS = "extra";

    protected static final String TAG = "Unity";
    /**
     * Set only by a successful init; register refuses to act until it is true.
     */
    protected static boolean initialized = false;
    /**
     * Placeholder target until init supplies the real Unity game object name.
     */
    protected static String gameObject = "fakeGO";
    protected static String gcmSenderId;
    protected static GoogleCloudMessaging gcm;
    protected static AlarmManager am;
    /**
     * One-shot payload of the last posted notification; getLatestExtras clears it when it is read.
     */
    protected static String latestExtras = "";
    protected static boolean DEBUG = false;
    /**
     * When this is non-null, UnitySendMessage only logs instead of calling Unity.
     */
    protected static Activity mActivity;
    /**
     * Set by init and onResume and cleared by onStop; it is one of the three conditions in
     * isAppRunning.
     */
    protected static boolean appRunning = false;
    protected static PackageManager manager;

    /**
     * Check if this app is currently running
     * @return boolean true or false
     */
    protected static boolean isAppRunning(){
        // All three conditions must hold: an activity exists, the lifecycle flag is set, and its
        // window has focus. After onStop, or without focus, GCMService posts a system notification
        // instead of messaging Unity.
        return getActivity() != null && appRunning && getActivity().hasWindowFocus();
    }

    protected static void setLatestExtras(String json){
        latestExtras = json;
    }

    /**
     * Read-and-clear, so a second call returns "" and getNotificationIntent falls back to the
     * activity's own intent.
     */
    protected static String getLatestExtras(){
        String extras = latestExtras;
        latestExtras = "";
        return extras;
    }

    /**
     * Debug-only logging; the exception stack traces elsewhere are gated by the same DEBUG flag.
     */
    protected static void Log(String message) {
        if (DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Communicate with Unity Engine
     * @param m
     * @param p
     */
    protected static void UnitySendMessage(String m, String p){
        // With mActivity set, the message goes only to the log under TAG and never reaches the
        // game object.
        if(mActivity != null) {
            Log.d(TAG, "UnitySendMessage on method " + m + " with value " + p);
        }else UnityPlayer.UnitySendMessage(gameObject, m, p);
    }

    /**
     * Get the intent json extras
     */
    public static void getNotificationIntent(){
        // Reads the cached payload first, then the activity's launch intent; Unity receives ""
        // when neither holds a payload.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String extras = getLatestExtras();
                if(extras.isEmpty()) {
                    Intent intent = getActivity().getIntent();
                    if (intent != null && intent.hasExtra(BUNDLE_EXTRAS)) {
                        extras = intent.getExtras().getString(BUNDLE_EXTRAS);
                    }
                }
                UnitySendMessage("onNotificationIntent", extras);
            }
        });
    }

    protected static Activity getActivity(){
        return UnityPlayer.currentActivity;
    }

    /**
     * Initiate the GCM object
     * @param go
     * @param senderId
     */
    public static void init(String go, String senderId, boolean debug){
        // checkPlayServices may show a dialog or finish the activity before this returns. Nothing
        // is stored on failure, so initialized stays false, and since DEBUG is not yet updated,
        // the message logs only if debug was already on.
        if(!checkPlayServices() || senderId.isEmpty()) {
            Log("Can't initialize GCM! Sender Id: " + senderId);
            return;
        }

        gameObject = go;
        gcmSenderId = senderId;
        initialized = true;
        appRunning = true;
        DEBUG = debug;

        Log("GCM initialized");

        // Registration starts only when no id is stored or the stored one belongs to an older
        // version code.
        gcm = GoogleCloudMessaging.getInstance(getActivity());
        if (registrationId().isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * appRunning is restored only when Play Services are available.
     */
    public static void onResume(){
        if(!checkPlayServices()) return;

        appRunning = true;
    }

    public static void onStop(){
        appRunning = false;
    }

    /**
     * Register your app
     * @param forceRegistration
     * @return
     */
    public static String register(boolean forceRegistration){
        // Returns "not initialized" before init succeeds, otherwise the stored id, or "not
        // registered" when none is valid. With forceRegistration the old id is still returned at
        // once; the new one arrives later through onRegistrationSuccess. For example, right after
        // unregister the id is "", so this starts a registration and answers "not registered".
        String ret = "not initialized";
        if(initialized) {
            ret = registrationId();
            if (forceRegistration || ret.isEmpty()){
                registerInBackground();
            }
        }
        if(ret.isEmpty()) ret = "not registered";
        return ret;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    protected static boolean checkPlayServices() {
        // Any result other than SUCCESS returns false: a recoverable error shows the Play Services
        // dialog, and anything else finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log("This device is not supported.");
                getActivity().finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    protected static String registrationId() {
        // Answers "" when no id is stored, or when the stored version differs from the current
        // one. For example, an id saved under version code 3 reads as "" once the app is at 4,
        // which makes init register again. The MIN_VALUE default makes a missing version differ
        // from an ordinary version code.
        String registrationId = getGCMPreferences().getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, the stored registration ID
        // is treated as missing.
        int registeredVersion = getGCMPreferences().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    protected static SharedPreferences getGCMPreferences() {
        // getPreferences keys the file by the activity's class, so the stored id belongs to
        // whichever activity is current when this is called.
        return getActivity().getPreferences( Context.MODE_PRIVATE);
    }
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    protected static int getAppVersion() {
        // A missing package turns into an unchecked RuntimeException instead of a default value.
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    protected static void registerInBackground() {
        // gcm.register blocks, so it runs on the AsyncTask worker thread, and Unity is notified
        // from that thread. The id is sent to Unity before it is saved, and it is saved together
        // with the current version code so registrationId can later detect an app update. On
        // IOException, Unity gets onRegistrationFailed, nothing is saved, and msg stays "".
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getActivity());
                    }
                    String regid = gcm.register(gcmSenderId);
                    msg = "Device registered, registration ID=" + regid;
                    UnitySendMessage("onRegistrationSuccess", regid);

                    // Persist the regID - no need to register again.
                    getGCMPreferences()
                            .edit()
                            .putString(PROPERTY_REG_ID, regid)
                            .putInt(PROPERTY_APP_VERSION, GCM.getAppVersion())
                            .apply();
                } catch (IOException ex) {
                    if(DEBUG) ex.printStackTrace();
                    Log("Registration Error: " + ex.getMessage());
                    UnitySendMessage("onRegistrationFailed", ex.getMessage());
                }
                return msg;
            }
            @Override
            protected void onPostExecute(String msg) {
                // Runs on the UI thread and logs the success text, or "" after a failure.
                Log(msg);
            }
        }.execute();
    }
    /**
     * Clear all displayed notifications
     */
    public static void clearNotifications(){
        // Cancels every notification this app has posted, not only the one under NOTIFICATION_ID.
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
    /**
     * Unregister the app
     */
    public static void unregister() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getActivity());
                    }
                    // The stored id is removed, so register(false) answers "not registered" and
                    // registers again.
                    gcm.unregister();
                    // Only the id is removed; the saved version key and the initialized flag stay
                    // as they were.
                    getGCMPreferences().edit().remove(PROPERTY_REG_ID).apply();
                    UnitySendMessage("onUnregistrationSuccess", "");
                } catch (IOException ex) {
                    if(DEBUG) ex.printStackTrace();
                    Log("UnRegistration Error: " + ex.getMessage());
                    UnitySendMessage("onUnregistrationFailed", ex.getMessage());
                }
                return null;
            }
        }.execute();
    }
    /**
     * Generate the alert message of push notification
     * @param context
     * @param text
     * @param title
     * @param ticker
     * @param info
     */
    protected static void sendNotifcation(Context context, String text, String title, String ticker, String info, String extra){
        //send notifications
        Bundle bundle = new Bundle();
        // Only "text" is required by sendNotification; the other fields are filled with defaults
        // there when they are missing.
        bundle.putString("text", text); //required
        bundle.putString("title", title);
        bundle.putString("ticker", ticker);
        bundle.putString("info", info);
        bundle.putString(BUNDLE_EXTRAS, extra);
        sendNotification(context, bundle);
    }

    protected static void sendNotification(Context context, Bundle extras){
        // The PackageManager is cached on the first call and reused for every later call.
        if(manager == null) manager = context.getPackageManager();

        // Without "text" no notification is posted; a push that lacks it is logged and dropped.
        if(!extras.containsKey("text")) {
            Log("The push notification doesn't contain \"text\" field! " + extras.toString());
            return;
        }

        // Defaults: the title becomes the app label, the ticker repeats the text, and info becomes
        // "".
        if(!extras.containsKey("title")) extras.putString("title", context.getApplicationInfo().loadLabel(manager).toString());
        if(!extras.containsKey("ticker")) extras.putString("ticker", extras.getString("text"));
        if(!extras.containsKey("info")) extras.putString("info", "");
        Intent intent = manager.getLaunchIntentForPackage(context.getPackageName());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        //Deliver to onNewIntent() if the activity is already on top
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The payload goes into the tap intent and into latestExtras, so getNotificationIntent can
        // report it even before the activity's intent is checked.
        if(extras.containsKey(BUNDLE_EXTRAS)) {
            intent.putExtra(BUNDLE_EXTRAS, extras.getString(BUNDLE_EXTRAS));
            setLatestExtras(extras.getString(BUNDLE_EXTRAS));
        }

        // The same request code is used every time: FLAG_UPDATE_CURRENT puts this payload in the tap
        // intent, and FLAG_ONE_SHOT makes it usable only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // The small icon is looked up by the resource name "app_icon" among the drawables.
        // autoCancel defaults to true when the bundle has no such key.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()))
                .setContentTitle(extras.getString("title"))
                .setContentText(extras.getString("text"))
                .setTicker(extras.getString("ticker"))
                .setContentInfo(extras.getString("info"))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(extras.getBoolean("autoCancel", true))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes this notification replace any earlier one still on screen.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * date must match "yyyy-MM-dd HH:mm:ss" and is read in the default time zone, using the
     * configured locale. A parse error, or a null argument, is caught by the broad catch and
     * reported as onNotificationScheduleFailed. Empty strings are left out of the intent, so
     * sendNotification's defaults apply later.
     */
    public static void scheduleNotification(String date, String text, String title, String ticker, String info, String json){
        if(am == null) am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        try {
            String format = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(format, getActivity().getResources().getConfiguration().locale);
            Date d = sdf.parse(date);

            Calendar c = Calendar.getInstance();
            c.setTime(d);
            Intent intent = new Intent(getActivity(), GCMReceiver.class);
            if(!text.isEmpty()) intent.putExtra("text", text);
            if(!title.isEmpty()) intent.putExtra("title", title);
            if(!ticker.isEmpty()) intent.putExtra("ticker", ticker);
            if(!info.isEmpty()) intent.putExtra("info", info);
            if(!json.isEmpty()) {
                intent.putExtra(BUNDLE_EXTRAS, json);
            }
            // A second call with the same request code and receiver updates the stored extras, and
            // am.set replaces the earlier alarm, so only one scheduled notification exists at a
            // time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), SCHEDULE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP takes wall-clock millis and wakes the device when the alarm fires.
            am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
            UnitySendMessage("onNotificationScheduleSuccess", "");
        }catch(Exception e){
            if(DEBUG) e.printStackTrace();
            Log("Invalid date: " + e.getMessage());
            UnitySendMessage("onNotificationScheduleFailed", e.getMessage());
        }
    }

    public static void clearScheduledNotification(){
        if(am == null) am = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), GCMReceiver.class);
        // Extras do not take part in PendingIntent matching, so this bare intent to GCMReceiver
        // matches the scheduled one and cancels its alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), SCHEDULE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }
}
