/*
 * A runnable walk-through of the game's start. It launches the activity from the package's
 * launcher intent, makes the same plugin calls the game's scripts make, and delivers any services
 * those calls started. It then prints the return values and every message sent to Unity.
 */
package com.renririo.android.core;

import android.content.Intent;

import com.renririo.AndroidHost;
import com.renririo.android.fortuneslots.push.RenririoGCM;
import com.renririo.mlinks.MLinksPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's side in short: Android (Robolectric) launches the game's activity, then the calls
 * that the game's C# scripts make. Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        // The package manager gives the launcher intent, which makes this launch the same as
        // tapping the app icon.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Robolectric.buildActivity(RenririoUnityActivity.class, launcher).setup();

        RenririoGCM.setReceiverName("PushBridge");
        RenririoGCM.register("123456789");
        MLinksPlugin.Start(true);
        // The game's own package and one absent package, so the reply shows both a true and a
        // false.
        String installed = InstalledApplicationsChecker.NativeCheckAppListInstalled(
                new String[] { RuntimeEnvironment.getApplication().getPackageName(), "com.example.absent" });
        String model = DeviceInfoService.getInstance().getDeviceModel();
        // The services started by the calls above run only here. Any Unity messages they send
        // appear in the loop below.
        AndroidHost.runStartedServices();

        System.out.println("NativeCheckAppListInstalled: " + installed);
        System.out.println("getDeviceModel: " + model);
        for (String message : AndroidHost.unityMessages())
            System.out.println("Unity got " + message);
    }
}
