/*
 * Drives the GCM push code through Robolectric. Each test launches RenririoUnityActivity, sends
 * registration or message broadcasts to the app, and runs the services they start through
 * AndroidHost. It then checks the result in three places: RenririoGCM's static getters, the Unity
 * messages AndroidHost records as "Receiver.Method: payload", and the shadow NotificationManager.
 * RenririoGCM keeps its state in statics, so the receiver name is set before every test and the
 * tests that need the inactive path set APP_ACTIVE to false themselves.
 */
package com.renririo.android.fortuneslots.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.renririo.AndroidHost.bundle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renririo.AndroidHost;
import com.renririo.android.core.RenririoUnityActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RenririoGCMTest
{
    /**
     * Action of the push-message broadcast that receive() sends to the app's own package.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private Application app;
    private NotificationManager notifications;
    /**
     * Kept so a test can hand the running activity a new intent, as the launch-notification test
     * does.
     */
    private ActivityController<RenririoUnityActivity> activity;

    @Before
    public void launch()
    {
        activity = Robolectric.buildActivity(RenririoUnityActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every expected Unity message starts with this name, as in "Bridge.AndroidOnMessage:
        // {...}".
        RenririoGCM.setReceiverName("Bridge");
    }

    @Test
    public void registersAndUnregisters() throws Exception
    {
        // Sender ids go in comma-separated, and the assertion below expects them joined by a dash,
        // so "111,222" must show up as "111-222" inside the id.
        RenririoGCM.register("111,222");
        // Registration completes in a started service, so the id and the Unity callback exist only
        // after the started services have run.
        AndroidHost.runStartedServices();

        String id = RenririoGCM.getRegistrationId();
        assertTrue(id.contains("111-222"));
        assertTrue(RenririoGCM.isRegistered());
        assertEquals("Bridge.AndroidOnRegistered: " + id, AndroidHost.unityMessages().get(0));

        RenririoGCM.unregister();
        AndroidHost.runStartedServices();
        assertFalse(RenririoGCM.isRegistered());
        // After unregistering, the id reads as an empty string, not null, unlike the ADM path in
        // LocalNotificationTest.
        assertEquals("", RenririoGCM.getRegistrationId());
    }

    @Test
    public void messagesAreDroppedWhileAppInactive()
    {
        // With the app marked inactive, sendMessage must record nothing for Unity.
        RenririoGCM.APP_ACTIVE = false;
        RenririoGCM.sendMessage("AndroidOnMessage", "{}");
        assertTrue(AndroidHost.unityMessages().isEmpty());
    }

    @Test
    public void serviceNotAvailableRegistersAgainWithManifestSenderId() throws Exception
    {
        // A REGISTRATION broadcast carrying the SERVICE_NOT_AVAILABLE error; the test expects a
        // retry that registers with the sender id from the manifest meta-data, so the new id ends
        // in ":987654321".
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("error", "SERVICE_NOT_AVAILABLE"));
        AndroidHost.runStartedServices();

        assertTrue(RenririoGCM.getRegistrationId().endsWith(":987654321"));
        assertEquals("Bridge.AndroidOnRegistered: " + RenririoGCM.getRegistrationId(), AndroidHost.unityMessages().get(0));
    }

    @Test
    public void senderIdWithoutIdPrefixIsRefused() throws Exception
    {
        // Overwrites the manifest meta-data with a bare number, so getSenderIds sees a value
        // without the prefix the test name refers to.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("RenririoGCMSenderId", "987654321");
        RenririoGCMIntentService service = Robolectric.buildService(RenririoGCMIntentService.class).create().get();
        try
        {
            service.getSenderIds(app);
            // Reached only if getSenderIds returned normally, which fails the test; the expected
            // IllegalStateException must name the meta-data key.
            fail();
        }
        catch (IllegalStateException e)
        {
            assertTrue(e.getMessage().contains("'RenririoGCMSenderId'"));
        }
    }

    /**
     * Broadcasts a push with the given extras and runs the services it starts. It returns
     * notification id 1, or null when none was posted, so the tests rely on pushes being posted
     * under that id.
     */
    private Notification receive(Bundle extras) throws Exception
    {
        app.sendBroadcast(new Intent(RECEIVE).setPackage(app.getPackageName()).putExtras(extras));
        AndroidHost.runStartedServices();
        return shadowOf(notifications).getNotification(1);
    }

    @Test
    public void messageWhileInactivePostsNotification() throws Exception
    {
        RenririoGCM.APP_ACTIVE = false;
        String json = "{\"message\":\"Your chips are waiting\"}";
        // On the inactive path, the notification text comes from the JSON "message" field and its
        // title from the "title" extra.
        Notification shown = receive(bundle("message", json, "title", "Bonus"));

        assertEquals("Your chips are waiting", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Bonus", shown.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent must reopen RenririoUnityActivity and carry the raw JSON under
        // "rawCRMMessage", while Unity gets nothing.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RenririoUnityActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(json, open.getStringExtra("rawCRMMessage"));
        assertTrue(AndroidHost.unityMessages().isEmpty());
    }

    @Test
    public void messageWhileActiveGoesToUnityOnly() throws Exception
    {
        // APP_ACTIVE is not set here, so this test depends on the value it has after launch(); on
        // the active path nothing is posted and the JSON goes to Unity as is.
        String json = "{\"message\":\"hi\"}";
        assertNull(receive(bundle("message", json)));
        assertEquals("Bridge.AndroidOnMessage: " + json, AndroidHost.unityMessages().get(0));

        String data = "{\"bonus\":5}";
        // A payload with no "message" field and a "body" extra still goes only to Unity; recorded
        // messages accumulate, so this one is at index 1.
        assertNull(receive(bundle("message", data, "body", "Bonus")));
        assertEquals("Bridge.AndroidOnMessage: " + data, AndroidHost.unityMessages().get(1));
    }

    @Test
    public void messageBranches() throws Exception
    {
        RenririoGCM.APP_ACTIVE = false;
        // While inactive, none of these three posts a notification: the uninstall-tracking flag, a
        // title with nothing to show, and a deleted_messages type.
        assertNull(receive(bundle("af-uinstall-tracking", "true", "body", "x")));
        assertNull(receive(bundle("title", "nothing to show")));
        assertNull(receive(bundle("message_type", "deleted_messages", "body", "x")));

        // A push whose origin marks it as a support reply gets fixed support text and the app's
        // title instead of its own content.
        Notification support = receive(bundle("origin", "helpshift"));
        assertEquals("New message from Support", support.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Scatter Holdem", support.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void launchNotificationIsStoredOnceAndClearsNotifications()
    {
        // Posting under a different id (5) shows that the clearing on a new intent cancels every
        // notification, not only pushes posted under id 1.
        notifications.notify(5, new Notification());
        activity.newIntent(new Intent().putExtra("rawCRMMessage", "{\"crm\":1}"));

        assertEquals(0, shadowOf(notifications).size());
        // getLaunchNotification hands back the stored JSON once, and a second read gives null.
        assertEquals("{\"crm\":1}", RenririoGCM.getLaunchNotification());
        assertNull(RenririoGCM.getLaunchNotification());
    }
}
