/*
 * Lets Unity schedule and cancel local notifications through AlarmManager, and records which
 * notification launched the game. scheduleNotification registers a broadcast PendingIntent for
 * LocalNotificationReceiver, using notifId as the request code. The receiver later posts the
 * notification and puts notifId into the launch intent. readLaunchNotification copies that id into
 * a static field, which getNotificationId exposes. Cancelling rebuilds a PendingIntent with the
 * same component and request code; it matches the scheduled one because extras are ignored when
 * PendingIntents are compared.
 */
package com.renririo.lib.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Calendar;

public class LocalNotification extends UnityPlayerActivity
{
    /**
     * Id read from the last launch intent; 0 when none was read or the extra was absent.
     */
    private static int notificationId = 0;

    private static LocalNotification instance = null;

    @Override
    protected void onCreate(Bundle myBundle)
    {
        instance = this;

        super.onCreate( myBundle );
    }

    public static int getNotificationId()
    {
        return notificationId;
    }

    public static void readLaunchNotification( Intent intent )
    {
        if ( intent != null )
        {
            Bundle extras = intent.getExtras();
            if ( extras != null )
            {
                // An intent with extras but no "notifId" resets the id to 0. An intent without
                // extras leaves the previous value in place.
                notificationId = extras.getInt( "notifId", 0 );
            }
        }
        else
        {
            Log.v( "MLN", "readLaunchNotification: null" );
        }

    }

    // delay is in seconds
    public static void scheduleNotification( int delay, String text, int notifId )
    {
        Log.v( "MLN", "schedule: " + text + " notifId: " + notifId );
        Activity currentActivity = UnityPlayer.currentActivity;

        try
        {
            Intent _intent = new Intent( currentActivity.getApplicationContext(), LocalNotificationReceiver.class );
            _intent.putExtra( "icon", getAppIcon() );
            _intent.putExtra( "text", new String( text ) );
            _intent.putExtra( "notifId", notifId );

            // Request code notifId keeps alarms for different ids apart. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing PendingIntent for the same id, and
            // AlarmManager.set replaces that id's earlier alarm. Rescheduling an id therefore
            // moves its alarm instead of adding a second one.
            PendingIntent m_pi = PendingIntent.getBroadcast( currentActivity, notifId,  _intent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT );

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis( System.currentTimeMillis() );
            // Fire time is now plus delay seconds; for example, delay 3600 fires one hour after
            // the call.
            calendar.add( Calendar.SECOND, delay );

            AlarmManager m_alarmManager = ( AlarmManager )currentActivity.getSystemService( Context.ALARM_SERVICE );

            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            m_alarmManager.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), m_pi );
        }
        catch ( Exception e )
        {
            Log.v( "MLN", "error: " + e.toString() );
            e.printStackTrace();
        }
    }

    public static void unscheduleNotification(int notifId)
    {
        Activity currentActivity = UnityPlayer.currentActivity;

        NotificationManager notificationManager = ( NotificationManager )currentActivity.getApplicationContext().
                                                  getSystemService( Context.NOTIFICATION_SERVICE );
        // Removes the notification if it is already shown; the alarm cancel below stops it from
        // being shown later.
        notificationManager.cancel( notifId );

        Intent _intent = new Intent( currentActivity.getApplicationContext(), LocalNotificationReceiver.class );
        PendingIntent m_pi = PendingIntent.getBroadcast( currentActivity, notifId,  _intent,
                                                         PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager m_alarmManager = ( AlarmManager )currentActivity.getSystemService( Context.ALARM_SERVICE );

        m_alarmManager.cancel( m_pi );
    }

    public static void unscheduleAll()
    {
        Activity currentActivity = UnityPlayer.currentActivity;

        NotificationManager notificationManager = ( NotificationManager )currentActivity.getApplicationContext().
                                                  getSystemService( Context.NOTIFICATION_SERVICE );
        notificationManager.cancelAll();

        Intent _intent = new Intent( currentActivity.getApplicationContext(), LocalNotificationReceiver.class );
        // cancelAll clears every shown notification, while the alarm cancel below matches the
        // PendingIntent registered with request code 0, i.e. notifId 0.
        PendingIntent m_pi = PendingIntent.getBroadcast( currentActivity, 0,  _intent,
                                                         PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager m_alarmManager = ( AlarmManager )currentActivity.getSystemService( Context.ALARM_SERVICE );

        m_alarmManager.cancel( m_pi );
    }

    private static int getAppIcon()
    {
        // getIdentifier returns 0 when no drawable named app_icon exists.
        return UnityPlayer.currentActivity.getResources().
        getIdentifier( "app_icon", "drawable", UnityPlayer.currentActivity.getPackageName() );
    }
}
