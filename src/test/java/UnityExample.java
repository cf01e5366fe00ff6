/*
 * Runs the plug-in from start to finish inside Robolectric. It fakes a device that has Play
 * services, creates the Unity activity, reads device and app facts through Utility, then
 * initialises GCM and asks for the registration id. Background work waits in a paused executor
 * until it is released by hand, so the order is: init, run the queue, idle the main looper, then
 * read the id. The UnityPlayer stub logs every message the plug-in sends to Unity, and these are
 * printed at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.normerel.unity.android.Utility;
import com.pelravex.unity.android.gcm.GCM;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does the part of a Unity script, with Robolectric as the Android host, and prints what
 * the plug-in returns and what it sends to Unity. Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        PausedExecutorService background = new PausedExecutorService();
        // From here on, any AsyncTask queues on this executor and runs only when runAll is called,
        // so the test decides when the registration happens.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A phone with Google Play services has this package.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // The GooglePlayServicesUtil stub only checks that this package is installed, so this is
        // enough for GCM.init to see Play services as available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        // This must run before any plug-in call, because the stub activity's onCreate makes it
        // UnityPlayer.currentActivity.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        Utility.init("PluginBridge");
        System.out.println("Utility.getAndroidVersion() = " + Utility.getAndroidVersion());
        System.out.println("Utility.getAppVersionCode() = " + Utility.getAppVersionCode());
        System.out.println("Utility.getAppVersionName() = " + Utility.getAppVersionName());
        System.out.println("Utility.getPackageName() = " + Utility.getPackageName());
        System.out.println("Utility.getModel() = " + Utility.getModel());
        System.out.println("Utility.getManufacturer() = " + Utility.getManufacturer());
        System.out.println("Utility.getHardwareName() = " + Utility.getHardwareName());

        GCM.init("PluginBridge", "123456789012", false);
        // Wait for the registration that init started in the background.
        background.runAll();
        // Runs whatever the finished background work posted back to the main thread, so the
        // registration result is stored before register is called.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GCM.register(false) = " + GCM.register(false));

        // The UnityPlayer stub writes each message under this tag, so this loop prints them in the
        // order they were sent.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("UnitySendMessage " + message.msg);
        }
    }
}
