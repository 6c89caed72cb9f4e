/*
 * Tests scheduled local notifications and the ADM push path in Robolectric. scheduleNotification
 * is expected to set an RTC_WAKEUP alarm. fire() sends that alarm's PendingIntent, idles the main
 * looper so the receiver posts the notification, and returns it; the unschedule calls must remove
 * both alarms and posted notifications. The ADM tests send broadcasts whose handling ends in a
 * started service that AndroidHost runs, then check the Unity messages it records. RenririoADM is
 * a singleton and RenririoGCM.APP_ACTIVE is static, so setUp drops the singleton and the inactive
 * test sets the flag itself.
 */
package com.renririo.lib.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renririo.AndroidHost;
import com.renririo.amazon.push.RenririoADM;
import com.renririo.android.core.RenririoUnityActivity;
import com.renririo.android.fortuneslots.push.RenririoGCM;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void launch() throws Exception
    {
        Robolectric.buildActivity(RenririoUnityActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears RenririoADM's "_instance" field so the next getInstance builds a fresh object
        // with no receiver name left over from another test.
        AndroidHost.forget(RenririoADM.class, "_instance");
    }

    private Notification fire() throws Exception
    {
        // getNextScheduledAlarm also removes the alarm from the shadow's list, so a fired alarm no
        // longer counts in later checks such as the alarm totals below.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if nothing was posted, so a missing notification fails the test here.
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void scheduledNotificationFiresAndOpensTheGame() throws Exception
    {
        long before = System.currentTimeMillis();
        LocalNotification.scheduleNotification(60, "Daily bonus", 4);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A 60 s delay must land 60000 ms after the call: with before = 1000, the trigger time
        // must lie between 61000 and the current time plus 60000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

        Notification shown = fire();
        assertEquals("Daily bonus", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Scatter Holdem", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification is posted under the id passed to scheduleNotification, 4 here.
        assertNotNull(shadowOf(notifications).getNotification(4));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(RenririoUnityActivity.class.getName(), tap.getComponent().getClassName());
        // Launching with the tap intent is what makes getNotificationId report the id of the
        // notification that was opened.
        Robolectric.buildActivity(RenririoUnityActivity.class, tap).setup();
        assertEquals(4, LocalNotification.getNotificationId());
    }

    @Test
    public void unscheduleCancelsAlarmAndNotification() throws Exception
    {
        LocalNotification.scheduleNotification(10, "a", 3);
        // Firing posts a notification with id 3, and scheduling again leaves an alarm for id 3
        // pending; unscheduling must clear both.
        fire();
        LocalNotification.scheduleNotification(10, "b", 3);
        LocalNotification.unscheduleNotification(3);
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void unscheduleAllCancelsNotificationsAndOnlyAlarmZero() throws Exception
    {
        LocalNotification.scheduleNotification(10, "zero", 0);
        fire();
        // fire() has already consumed the first id-0 alarm, so this one and the id-2 alarm are
        // pending. unscheduleAll must remove every posted notification but only the id-0 alarm,
        // which leaves one alarm.
        LocalNotification.scheduleNotification(10, "zero", 0);
        LocalNotification.scheduleNotification(10, "two", 2);
        LocalNotification.unscheduleAll();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void admRegistersAndUnregisters() throws Exception
    {
        RenririoADM adm = RenririoADM.getInstance();
        adm.setReceiverName("AmazonBridge");
        // The registration is answered by a REGISTRATION broadcast that is handled in a started
        // service, so the services must run before checking.
        adm.register();
        AndroidHost.runStartedServices();

        assertTrue(adm.isRegistered());
        assertEquals("AmazonBridge.AndroidOnRegistered: " + adm.getRegistrationId(), AndroidHost.unityMessages().get(0));
        adm.unregister();
        AndroidHost.runStartedServices();
        assertFalse(adm.isRegistered());
        // Unlike GCM, an unregistered ADM id reads as null.
        assertNull(adm.getRegistrationId());

        AndroidHost.forget(RenririoADM.class, "_instance");
        // With no current activity and a fresh singleton, the id is still null and unregister must
        // return without throwing.
        UnityPlayer.currentActivity = null;
        adm = RenririoADM.getInstance();
        assertNull(adm.getRegistrationId());
        adm.unregister();
    }

    private void admReceive(Intent intent) throws Exception
    {
        // Set on every call because setUp drops the singleton, and a new one has no receiver name.
        RenririoADM.getInstance().setReceiverName("AmazonBridge");
        // The RECEIVE action is made explicit to this package; the receiver hands it to a handler
        // service, so the services are run right after.
        app.sendBroadcast(intent.setAction("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName()));
        AndroidHost.runStartedServices();
    }

    @Test
    public void admMessageGoesToUnityWhileActive() throws Exception
    {
        admReceive(new Intent().putExtra("message", "{\"message\":\"hi\"}"));
        // While the app is active, the raw "message" extra goes to Unity unchanged, whatever its
        // JSON holds, and no alarm is set.
        assertEquals("AmazonBridge.AndroidOnMessage: {\"message\":\"hi\"}", AndroidHost.unityMessages().get(0));
        admReceive(new Intent().putExtra("message", "{\"bonus\":5}"));
        assertEquals("AmazonBridge.AndroidOnMessage: {\"bonus\":5}", AndroidHost.unityMessages().get(1));
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void admMessageWhileInactiveSchedulesLocalNotification() throws Exception
    {
        RenririoGCM.APP_ACTIVE = false;
        // While inactive, the message becomes a local notification through an alarm, with the JSON
        // "message" field as its text.
        admReceive(new Intent().putExtra("message", "{\"message\":\"Come back\"}"));
        assertEquals("Come back", fire().extras.getString(Notification.EXTRA_TEXT));

        admReceive(new Intent().putExtra("other", "x"));
        // An intent with no "message" extra yields only a log line under RenririoADM.TAG.
        assertTrue(ShadowLog.getLogsForTag(RenririoADM.TAG).stream().anyMatch(l -> l.msg.contains("Unable to extract message")));
    }
}
