package com.normerel.unity.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private UnityPlayerActivity activity;

    @Before
    public void openActivity() {
        Utility.initialized = false;
        // Setting gameObject without init is not enough to get replies: the first test expects no
        // message to reach "fakeGO".
        Utility.gameObject = "fakeGO";
        // The data URI of this launch intent is what getUriIntent reports back to Unity.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"))).setup().get();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void getUriIntentRepliesToTheInitialisedObjectOnly() {
        // Before init, the call sends nothing, even though gameObject is set.
        Utility.getUriIntent();
        assertTrue(messages().isEmpty());

        Utility.init("Bridge");
        Utility.getUriIntent();
        assertEquals("[Bridge.onGetUriIntent: game://level/3]", messages().toString());
    }

    @Test
    public void setImmersiveFullScreenHidesTheBars() {
        Utility.setImmersiveFullScreen();
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The mask tests only these three flags, so any other visibility bits set by Utility do
        // not affect the result.
        assertEquals(hidden, flags & hidden);
    }

    @Test
    public void alertRepliesWithThePressedLabelOrCancelled() {
        Utility.init("Bridge");
        // A null label for the second button leaves the negative button hidden. The third label,
        // "Later", goes on the neutral button, and clicking it gives that label as the reply.
        Utility.showAlertWithButtons("Quit?", "Progress is saved.", "Yes", null, "Later", false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        Utility.showAlertWithButtons("Quit?", "Progress is saved.", "Yes", "No", null, true);
        ShadowAlertDialog.getLatestDialog().cancel();
        // Dialog.cancel sends its cancel message through the main looper, so the looper is idled
        // before the "cancelled" reply is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Bridge.onAlertResponse: Later, Bridge.onAlertResponse: cancelled]", messages().toString());
    }

    @Test
    public void sendMailAndShowPlayStoreStartTheirIntents() {
        Utility.sendMail("dev@example.com", "a&b", "hi there", "Send with");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Each part is percent-encoded (@ to %40, & to %26, space to %20), so the & in the subject
        // cannot split the query string.
        assertEquals("mailto:dev%40example.com?subject=a%26b&body=hi%20there", mail.getDataString());

        Utility.showPlayStore();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name, the same one that
        // getPackageName returns below.
        assertEquals("market://details?id=com.pelravex.overvolt", store.getDataString());
    }

    @Test
    public void versionAndDeviceCallsReadTheAppAndTheDevice() {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setHardware("tokay");
        // The expected values come from the Robolectric environment: the emulated SDK level, and
        // the test app's version and package details. If either changes, these values change with
        // it.
        assertEquals(35, Utility.getAndroidVersion());
        assertEquals(1, Utility.getAppVersionCode());
        assertEquals("1.0", Utility.getAppVersionName());
        assertEquals("com.pelravex.overvolt", Utility.getPackageName());
        assertEquals("Pixel 9", Utility.getModel());
        assertEquals("Google", Utility.getManufacturer());
        assertEquals("tokay", Utility.getHardwareName());
    }
}
