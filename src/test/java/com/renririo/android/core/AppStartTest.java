/*
 * Launches the game's activity with push extras, as a fresh process would. It then checks that the
 * application class, the activity-lifecycle logging, UnityPlayer.currentActivity, the push flags,
 * the ads partner manager and the launch-notification readers were all set up along the way.
 */
package com.renririo.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renririo.AndroidHost;
import com.renririo.android.fortuneslots.push.RenririoGCM;
import com.renririo.lib.localpush.LocalNotification;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lib.android.renririo.com.murkamultidex.RenririoLeanplumMultiDexApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launchRunsApplicationAndPlugins()
    {
        AdsManager.Instance = null; // a fresh process, as at the game's start
        // The test expects these extras to come back from RenririoGCM.getLaunchNotification and
        // LocalNotification.getNotificationId.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("rawCRMMessage", "{\"message\":\"hi\"}").putExtra("notifId", 7);
        // setup() runs create, start and resume, which is what the assertions below rely on.
        RenririoUnityActivity activity = Robolectric.buildActivity(RenririoUnityActivity.class, launch).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof RenririoLeanplumMultiDexApplication);
        assertTrue(AndroidHost.logs("Leanplum").contains("activity resumed: " + RenririoUnityActivity.class.getName()));
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(RenririoGCM.APP_ACTIVE);
        assertNotNull(AdsManager.Instance.PartnerManager);
        assertTrue(AndroidHost.logs("AdsPartners").contains("OnCreate"));
        assertEquals("{\"message\":\"hi\"}", RenririoGCM.getLaunchNotification());
        assertEquals(7, LocalNotification.getNotificationId());
    }
}
