/*
 * Robolectric tests for the device-facing plugins that the game calls: the installed-app checks,
 * DeviceInfoService, FBPhotoShare, LeanplumMigration and AdsManager's partner calls. Before each
 * test the static singletons are dropped and a new activity is set up. This way each test's
 * plugins bind to that activity and not to one left by an earlier test. The results are read from
 * return values, from shared preferences, or from log tags.
 */
package com.renririo.android.core;

import static com.renririo.AndroidHost.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.renririo.AndroidHost;
import com.renririo.leanplum.LeanplumMigration;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevicePluginsTest
{
    private Application app;
    private ActivityController<RenririoUnityActivity> activity;

    @Before
    public void launch() throws Exception
    {
        // AdsManager.Instance is nulled so the new activity creates it again.
        AdsManager.Instance = null;
        AndroidHost.forget(DeviceInfoService.class, "_instance");
        AndroidHost.forget(LeanplumMigration.class, "_instance");
        activity = Robolectric.buildActivity(RenririoUnityActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Registers a package with Robolectric's package manager so the installed-app checks can find
     * it.
     */
    private void install(String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void checksInstalledApps()
    {
        install("com.example.poker");
        install("com.example.slots");
        // The reply is a bracketed list of booleans in the same order as the input.
        assertEquals("[true,false,true]", InstalledApplicationsChecker.NativeCheckAppListInstalled(
                new String[] { "com.example.poker", "com.example.absent", "com.example.slots" }));
        assertEquals("[false]", InstalledApplicationsChecker.NativeCheckAppInstalled("com.example.absent"));

        // Null or empty input gives null. With no current activity, the single-app check gives an
        // empty string.
        assertNull(InstalledApplicationsChecker.NativeCheckAppListInstalled(null));
        assertNull(InstalledApplicationsChecker.NativeCheckAppListInstalled(new String[0]));
        UnityPlayer.currentActivity = null;
        assertEquals("", InstalledApplicationsChecker.NativeCheckAppInstalled("com.example.poker"));
    }

    @Test
    public void readsDeviceInfo() throws Exception
    {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setVersionRelease("15");
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:aa:bb:cc");

        DeviceInfoService info = DeviceInfoService.getInstance();
        assertEquals("Acme", info.getDeviceVendor());
        assertEquals("Phone 9", info.getDeviceModel());
        assertEquals("15", info.getOSVersion());
        assertEquals("a1b2c3", info.getUDID());
        assertEquals("1.0", info.getBundleVersion());
        assertEquals("02:00:00:aa:bb:cc", info.getMacAddress());
        // Without READ_PHONE_STATE, the phone ID is expected to be the string "NULL", not a null
        // reference.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        assertEquals("NULL", info.getIDTelefonia());
        shadowOf(telephony).setReadPhoneStatePermission(true);
        assertEquals("356938035643809", info.getIDTelefonia());

        Settings.Secure.putString(resolver, "advertising_id", "amzn-ad-1");
        // Until limit_ad_tracking is set, and set to 0, the advertising ID is withheld and "" is
        // returned.
        assertEquals("", info.GetAmazonAdvertisingID());
        Settings.Secure.putInt(resolver, "limit_ad_tracking", 0);
        assertEquals("amzn-ad-1", info.GetAmazonAdvertisingID());

        // The IDFA lookup finishes on another thread. The loop polls the "IDFA" log every 20 ms
        // for up to 10 s, waiting for the services-unavailable message, and only then checks the
        // empty ID and the false status.
        long deadline = System.currentTimeMillis() + 10000;
        while (logs("IDFA").stream().noneMatch(m -> m.startsWith("Services not available")) && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertTrue(logs("IDFA").stream().anyMatch(m -> m.startsWith("Services not available")));
        assertEquals("", info.getIDFA());
        assertFalse(info.getIDFAStatus());
    }

    @Test
    public void sharesPhotoThroughTheFacebookApp() throws Exception
    {
        // Support is reported only after the package is installed.
        assertFalse(FBPhotoShare.checkPhotoShareSupport());
        install("com.facebook.katana");
        assertTrue(FBPhotoShare.checkPhotoShareSupport());
        // shareImage is expected to return false here while still logging the share, with the
        // image size read from the 48x48 PNG.
        assertFalse(FBPhotoShare.shareImage(Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png"))));
        assertEquals("[share photo 48x48]", logs("Facebook").toString());
    }

    @Test
    public void migratesLeanplumDeviceIdOnce()
    {
        SharedPreferences prefs = app.getSharedPreferences("__leanplum__", Context.MODE_PRIVATE);
        prefs.edit().putString("deviceId", "old-device").commit();
        LeanplumMigration.getInstance().Migrate();
        // The first run removes deviceId and records migration version "1".
        assertFalse(prefs.contains("deviceId"));
        assertEquals("1", prefs.getString("LeanplumRenririoMigrationVersion", null));

        prefs.edit().putString("deviceId", "new-device").commit();
        LeanplumMigration.getInstance().Migrate();
        // With version "1" already recorded, a second Migrate leaves a new deviceId alone, so the
        // migration runs only once.
        assertEquals("new-device", prefs.getString("deviceId", null));
    }

    @Test
    public void adPartnerCallsReachThePartnerManager()
    {
        AdsManager.InstallPartner("alpha");
        AdsManager.InstallPartnerComplex("beta", new String[] { "a", "1", "b", "2" });
        AdsManager.InstallPartners(new String[] { "gamma", "delta" });
        AdsManager.InstallAllPartners("alpha");
        AdsManager.SetAllInstalled("beta");
        AdsManager.SetSomeInstalled(new String[] { "epsilon" });
        // An odd-length key/value array drops its unpaired last item, so "zeta" gets only {a=1}.
        AdsManager.InstallPartnerComplex("zeta", new String[] { "a", "1", "odd" });
        activity.pause().resume().pause().stop().destroy();

        List<String> calls = logs("AdsPartners");
        // Earlier entries, such as OnCreate from setup, come before this point, so the comparison
        // starts at the first install. The installed sets print sorted, which is why delta comes
        // before gamma.
        int at = calls.indexOf("InstallPartner alpha installed=[alpha]");
        assertEquals("[InstallPartner alpha installed=[alpha], "
                + "InstallPartner beta {a=1, b=2} installed=[alpha, beta], "
                + "InstallPartner gamma installed=[alpha, beta, gamma], InstallPartner delta installed=[alpha, beta, delta, gamma], "
                + "InstallAll ignore=alpha, SetAllInstalled ignore=beta, SetInstalled epsilon installed=[alpha, beta, delta, epsilon, gamma], "
                + "InstallPartner zeta {a=1} installed=[alpha, beta, delta, epsilon, gamma, zeta], "
                + "OnPause, OnResume, OnPause, OnStop, OnDestroy]", calls.subList(at, calls.size()).toString());
    }

    @Test
    public void backPressFallsThroughAndCallsBeforeCreateOnlyLog()
    {
        activity.get().onBackPressed();
        // With no ad showing, the back press is only logged and the activity goes on to finish.
        assertTrue(logs("AdsPartners").contains("OnBackPressed: no ad is showing"));
        assertTrue(activity.get().isFinishing());

        // Once the instance is cleared, these two calls are expected to log under
        // "Renririo.AdsManager" instead of reaching any partner.
        AdsManager.Instance = null;
        AdsManager.InstallPartner("alpha");
        AdsManager.SetSomeInstalled(new String[] { "beta" });
        assertEquals(2, logs("Renririo.AdsManager").size());
        assertFalse(logs("AdsPartners").stream().anyMatch(m -> m.contains("alpha")));
    }
}
