/*
 * Checks how MLinksPlugin collects launch data and reports each item to the data callback, which
 * these tests record as "source:value" strings. The data comes from deep-link URLs in VIEW
 * intents, the install referrer from the Play Store's referrer service, and push payloads from a
 * broadcast. As asserted, URLs and the referrer arrive with source 1 and push data with source 2.
 * Start is called after the activity is built, and the main looper is idled before the assertions.
 * Plugin state is static, so setUp clears it, drops Instance and installs a new callback before
 * each test.
 */
package com.renririo.mlinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebSettings;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.renririo.android.core.RenririoUnityActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MLinksPluginTest
{
    /**
     * Callback output in arrival order; tests compare its toString() so that duplicate reports
     * fail as well as missing ones.
     */
    private final List<String> reported = new ArrayList<>();
    private ActivityController<RenririoUnityActivity> activity;
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        MLinksPlugin.Clear();
        MLinksPlugin.Instance = null;
        MLinksPlugin.SetDataCallback((source, value) -> reported.add(source + ":" + value));
    }

    @After
    public void stopActivity()
    {
        // Every test must assign activity, through start() or directly, or this throws a
        // NullPointerException.
        activity.pause().stop();
    }

    private void start(boolean firstLaunch, Intent launch)
    {
        activity = Robolectric.buildActivity(RenririoUnityActivity.class, launch).setup();
        MLinksPlugin.Start(firstLaunch);
        // Idling runs whatever Start and the activity posted to the main looper before the test
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deepLinksReachTheGame()
    {
        start(false, new Intent(Intent.ACTION_VIEW, Uri.parse("scatterholdem://table/7")));
        // The launch intent's URL is reported once with source 1 and kept for GetURL.
        assertEquals("[1:scatterholdem://table/7]", reported.toString());
        assertEquals("scatterholdem://table/7", MLinksPlugin.GetURL());

        // A later VIEW intent replaces the URL and is reported, while the ACTION_MAIN intent that
        // follows adds no report.
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("scatterholdem://bonus")));
        assertEquals("scatterholdem://bonus", MLinksPlugin.GetURL());
        activity.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("[1:scatterholdem://table/7, 1:scatterholdem://bonus]", reported.toString());

        MLinksPlugin.SetPushData("{}");
        // Clear resets URL, referrer and push data to empty strings and also removes the URI from
        // the activity's current intent.
        MLinksPlugin.Clear();
        assertEquals("", MLinksPlugin.GetURL());
        assertEquals("", MLinksPlugin.GetReferrer());
        assertEquals("", MLinksPlugin.GetPushData());
        assertNull(activity.get().getIntent().getData());
    }

    @Test
    public void startBeforeActivityStartAttachesOnStartOnce()
    {
        Robolectric.buildActivity(RenririoUnityActivity.class).setup().pause().stop(); // no game activity visible
        // This activity is only created, not started, so Start finds no fragment attached yet.
        activity = Robolectric.buildActivity(RenririoUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("scatterholdem://early"))).create();
        MLinksPlugin.Start(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.get().getFragmentManager().findFragmentByTag(MLinksPlugin.TAG));

        // Two onStart calls follow; the fragment must be present afterwards and the early link
        // reported just once.
        activity.start().resume().pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.get().getFragmentManager().findFragmentByTag(MLinksPlugin.TAG));
        assertEquals("[1:scatterholdem://early]", reported.toString());

        String[] agent = new String[1];
        // The one-element array lets the lambda store the result; the callback must have run by
        // the time GetUserAgent returns, since the assert follows without idling.
        MLinksPlugin.GetUserAgent(value -> agent[0] = value);
        assertEquals(WebSettings.getDefaultUserAgent(app), agent[0]);
    }

    @Test
    public void installReferrerComesFromThePlayStore()
    {
        // Builds a Play Store package that exposes GetInstallReferrerService under the bind
        // action; its binder answers with the "install_referrer" extra given below.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending", GetInstallReferrerService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        shadowOf(app).setComponentNameAndServiceForBindService(service, new GetInstallReferrerService()
                .onBind(new Intent().putExtra("install_referrer", "utm_source=friends")));

        // firstLaunch true makes Start query the referrer service; the answer is reported with
        // source 1 and kept for GetReferrer.
        start(true, new Intent(Intent.ACTION_MAIN));
        assertEquals("[1:utm_source=friends]", reported.toString());
        assertEquals("utm_source=friends", MLinksPlugin.GetReferrer());
    }

    @Test
    public void noPlayStoreMeansNoReferrer()
    {
        // Without the Play Store package, the first-launch lookup reports nothing and GetReferrer
        // stays empty.
        start(true, new Intent(Intent.ACTION_MAIN));
        assertTrue(reported.isEmpty());
        assertEquals("", MLinksPlugin.GetReferrer());
    }

    @Test
    public void leanplumPushDataIsForwarded() throws Exception
    {
        start(false, new Intent(Intent.ACTION_MAIN));
        Bundle nested = new Bundle();
        nested.putString("table", "7");
        // A push broadcast carrying an "_lpx" value and a nested Bundle under "lp".
        Intent push = new Intent("com.leanplum.LeanplumPushListenerService").setPackage(app.getPackageName())
                .putExtra("_lpx", "open").putExtra("lp", nested);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        // The push must start the game activity and store its extras as JSON, with the nested
        // Bundle turned into a nested object.
        assertEquals(RenririoUnityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        JSONObject data = new JSONObject(MLinksPlugin.GetPushData());
        assertEquals("open", data.getString("_lpx"));
        assertEquals("7", data.getJSONObject("lp").getString("table"));
        // The reported value is the same JSON string that GetPushData returns, under source 2.
        assertEquals("[2:" + MLinksPlugin.GetPushData() + "]", reported.toString());

        // Without "_lpx" the same broadcast is not reported, so the list keeps its single entry.
        push.removeExtra("_lpx");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reported.size());
    }

    @Test
    public void installBroadcastWritesTheReferrerFile() throws Exception
    {
        // Assigned so that stopActivity has an activity to stop.
        activity = Robolectric.buildActivity(RenririoUnityActivity.class).setup();
        // The path is "files/Referrer.dat" inside getFilesDir(), so the file sits in a nested
        // "files" folder.
        File file = new File(app.getFilesDir(), "files/Referrer.dat");
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(new Intent(install).putExtra("referrer", "utm_campaign=spring"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_campaign=spring", new String(Files.readAllBytes(file.toPath())));

        app.sendBroadcast(install);
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast without the "referrer" extra overwrites the file with the four characters
        // "null".
        assertEquals("null", new String(Files.readAllBytes(file.toPath())));
    }
}
