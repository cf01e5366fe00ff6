/*
 * Drives GCM through Robolectric, with paused AsyncTasks and the Play services stubs. It covers
 * registration, unregistration, pushes in the foreground and the background, notification taps and
 * scheduled notifications. Before each test, GCM's static fields are reset and a Unity activity is
 * opened with a launch extra. A push is imitated by broadcasting it, letting GCMReceiver start
 * GCMService, and then calling the service's onHandleIntent by hand. The results are read from the
 * Unity messages that the UnityPlayer stub logs, from the tray, and from the shadow alarm manager.
 */
package com.pelravex.unity.android.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every test instance gets a new executor, and AsyncTasks run on it only when runBackground is
     * called.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ActivityController<UnityPlayerActivity> controller;

    @Before
    public void resetPlugin() {
        // GCM keeps its state in static fields, so each field is cleared here. Otherwise a
        // registration, alarm manager or foreground flag from an earlier test would leak into this
        // one.
        GCM.initialized = false;
        GCM.gcm = null;
        GCM.am = null;
        GCM.manager = null;
        GCM.appRunning = false;
        GCM.latestExtras = "";
        GCM.DEBUG = false;
        UnityPlayer.currentActivity = null;
        // This must run before setup and init, so that every AsyncTask they start queues on this
        // test's executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The "extra" on the launch intent is what getNotificationIntent falls back to once no
        // push payload is pending.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent().putExtra("extra", "{\"from\":\"launch\"}")).setup();
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(application.getPackageManager()).installPackage(playServices);
    }

    private void initialise() {
        installPlayServices();
        GCM.init("Bridge", "123456789012", false);
        runBackground();
    }

    private void runBackground() {
        // The order matters: background work runs first, then the main looper runs what that work
        // posted, such as the reply to Unity.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    /** What Android does with a broadcast for GCMReceiver: the receiver, then the service it started. */
    private void deliverToService() {
        // Idling delivers the broadcast to GCMReceiver, which starts GCMService. onHandleIntent is
        // then called directly on this thread, with the same intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        Robolectric.buildService(GCMService.class, started).create().get().onHandleIntent(started);
    }

    private void push(Intent message) {
        // Adds the GCM receive action and the app's package as the category, as a real GCM push
        // carries.
        application.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.pelravex.overvolt"));
        deliverToService();
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void initRegistersOnceAndRegisterReturnsTheStoredId() {
        assertEquals("not initialized", GCM.register(false));
        initialise();
        // The first message to Unity carries the new id, which register(false) must return
        // unchanged.
        String id = messages().get(0).replace("Bridge.onRegistrationSuccess: ", "");
        assertEquals(id, GCM.register(false));
        // Calling init a second time starts no new registration, so the message count stays at 1.
        GCM.init("Bridge", "123456789012", false);
        runBackground();
        assertEquals(1, messages().size());

        // register(true) still returns the current id, but it queues a new registration. The stub
        // hands out a new UUID each time, so the id is different after runBackground.
        assertEquals(id, GCM.register(true));
        runBackground();
        assertNotEquals(id, GCM.register(false));
    }

    @Test
    public void initFailsWithoutPlayServicesOrWithABadSender() {
        // Without the Play services package, init shows the stub's error dialog and stays
        // uninitialised.
        GCM.init("Bridge", "123456789012", false);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("not initialized", GCM.register(false));

        installPlayServices();
        // The stub accepts only all-digit senders, so "my-project" fails and the error text
        // reaches Unity.
        GCM.init("Bridge", "my-project", false);
        runBackground();
        assertEquals("[Bridge.onRegistrationFailed: INVALID_SENDER]", messages().toString());
    }

    @Test
    public void unregisterForgetsTheIdOrFailsOffline() {
        initialise();
        GCM.unregister();
        runBackground();
        assertEquals("Bridge.onUnregistrationSuccess: ", messages().get(1));
        // With no id, register(false) answers "not registered". The work it starts sends message 2
        // once the queue runs, which makes the offline failure message 3.
        assertEquals("not registered", GCM.register(false));
        runBackground();

        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the stub's checkNetwork throws SERVICE_NOT_AVAILABLE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GCM.unregister();
        runBackground();
        assertEquals("Bridge.onUnregistrationFailed: SERVICE_NOT_AVAILABLE", messages().get(3));
    }

    @Test
    public void pushGoesToUnityInTheForegroundAndToTheTrayOtherwise() {
        initialise();
        // Once onResume has been called and the window has focus, a push goes to Unity as JSON of
        // its extras and nothing is put in the tray.
        GCM.onResume();
        controller.windowFocusChanged(true);
        push(new Intent().putExtra("text", "Energy is full").putExtra("extra", "{\"level\":3}"));
        // The extra is sent as a JSON string inside the JSON, so its quotes come out escaped.
        assertEquals("Bridge.onReceiveNotification: {\"text\":\"Energy is full\",\"extra\":\"{\\\"level\\\":3}\"}", messages().get(1));
        assertTrue(shown().isEmpty());

        // After onStop, pushes go to the tray instead of to Unity.
        GCM.onStop();
        push(new Intent().putExtra("text", "Energy is full").putExtra("extra", "{\"level\":3}"));
        Notification notification = shown().get(0);
        assertEquals("Overvolt", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy is full", notification.tickerText.toString());
        assertEquals("app_icon", application.getResources().getResourceEntryName(notification.icon));
        // Tapping the notification opens UnityPlayerActivity, carrying the push's extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("{\"level\":3}", tap.getStringExtra("extra"));
        // The background push sent nothing to Unity: the two messages are the registration and the
        // foreground push.
        assertEquals(2, messages().size());
        GCM.sendNotifcation(application, "Energy is full", "Overvolt", "Energy is full", "", "{\"level\":4}");
        // The notification read back at index 0 now carries the newer payload, level 4.
        assertEquals("{\"level\":4}", shadowOf(shown().get(0).contentIntent).getSavedIntent().getStringExtra("extra"));

        GCM.clearNotifications();
        assertTrue(shown().isEmpty());
    }

    @Test
    public void pushWithAnErrorTypeOrNoTextShowsNothing() {
        initialise();
        GCM.onStop();
        // The stub returns this message_type, and the push then shows nothing. The next push has
        // no "text" and shows nothing either.
        push(new Intent().putExtra("message_type", "send_error").putExtra("text", "lost"));
        push(new Intent().putExtra("title", "No text"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void notificationIntentGivesTheLastPayloadOnceThenTheActivityExtra() {
        initialise();
        GCM.onStop();
        push(new Intent().putExtra("text", "Energy is full").putExtra("extra", "{\"level\":3}"));
        // The first call returns the last push's extra and uses it up, so the second call falls
        // back to the launch intent's extra.
        GCM.getNotificationIntent();
        GCM.getNotificationIntent();
        assertEquals("Bridge.onNotificationIntent: {\"level\":3}", messages().get(1));
        assertEquals("Bridge.onNotificationIntent: {\"from\":\"launch\"}", messages().get(2));
    }

    @Test
    public void scheduledNotificationIsShownWhenItsAlarmFiresAndCanBeCleared() throws Exception {
        initialise();
        GCM.onStop();
        // This date form is accepted. Success is reported with an empty value.
        GCM.scheduleNotification("2030-01-02 03:04:05", "Come back", "", "", "", "");
        assertEquals("Bridge.onNotificationScheduleSuccess: ", messages().get(1));
        // Fires the alarm's PendingIntent by hand. Its broadcast then goes through the same
        // receiver-to-service path as a push.
        shadowOf(GCM.am).getNextScheduledAlarm().operation.send();
        deliverToService();
        assertEquals("Come back", shown().get(0).extras.getString(Notification.EXTRA_TEXT));

        GCM.scheduleNotification("2030-01-02 03:04:05", "Come back", "", "", "", "");
        // Clearing removes the alarm that was just scheduled, so no alarm is left pending.
        GCM.clearScheduledNotification();
        assertNull(shadowOf(GCM.am).getNextScheduledAlarm());

        GCM.scheduleNotification("tomorrow", "Come back", "", "", "", "");
        // "Unparseable date" is the text of java.text.ParseException, and it is passed to Unity as
        // the failure value.
        assertEquals("Bridge.onNotificationScheduleFailed: Unparseable date: \"tomorrow\"", messages().get(3));
    }
}
