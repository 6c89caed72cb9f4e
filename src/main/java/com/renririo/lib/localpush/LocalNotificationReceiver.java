/*
 * Receives the alarm broadcast set up by LocalNotification.scheduleNotification and posts the
 * notification it describes. The text and notifId come from the alarm intent. Tapping the
 * notification opens RenririoUnityActivity with the same notifId, so the game can read which
 * notification started it. Icons are looked up by resource name. Any exception while building or
 * posting is logged rather than thrown.
 */
package com.renririo.lib.localpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renririo.android.core.RenririoUnityActivity;

public class LocalNotificationReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive( Context ctx, Intent intent )
    {
        Log.v( "MLN", "onRecieve" );
        try
        {
            String text = intent.getStringExtra( "text" );
            // A missing notifId falls back to 0, which is then also the id the notification is
            // posted under.
            int notifId = intent.getIntExtra( "notifId", 0 );

            String pkName = ctx.getPackageName();
            int resId = ctx.getResources().getIdentifier( "app_icon", "drawable", pkName );
            int resIdNotif = ctx.getResources().getIdentifier( "notif_icon", "drawable", pkName );

            Intent i = new Intent( ctx, RenririoUnityActivity.class );
            i.putExtra( "notifId", notifId );
            i.setAction( Intent.ACTION_MAIN );
            // SINGLE_TOP with CLEAR_TOP reuses a running activity instance and delivers this
            // intent through onNewIntent instead of stacking a new activity.
            i.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );

            NotificationManager mNotificationManager = ( NotificationManager )ctx.getSystemService( Context.NOTIFICATION_SERVICE );

            // Using notifId as the request code gives each notification its own PendingIntent.
            // Otherwise, intents differing only in their notifId extra would share one.
            PendingIntent theappIntent = PendingIntent.getActivity( ctx, notifId, i, 0 );

            NotificationCompat.Builder mBuilder;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                // Android 8.0 and later require a channel. Creating a channel whose id "ID"
                // already exists makes no duplicate, so repeating this on every broadcast keeps a
                // single channel.
                NotificationChannel notificationChannel = new NotificationChannel( "ID", "Game",
                                                                                   NotificationManager.IMPORTANCE_DEFAULT );
                mNotificationManager.createNotificationChannel( notificationChannel );

                mBuilder = new NotificationCompat.Builder( ctx, notificationChannel.getId() );
            }
            else
            {
                mBuilder = new NotificationCompat.Builder( ctx );
            }
            mBuilder.
            setContentTitle( getApplicationName( ctx ) ).
            setStyle( new NotificationCompat.BigTextStyle().
                      bigText( text ) ).
            setOngoing( false ).
            setContentText( text ).
            setContentIntent( theappIntent );

            // The large icon is the app_icon bitmap, while the small status-bar icon uses
            // notif_icon.
            Bitmap icon = BitmapFactory.decodeResource( ctx.getResources(), resId );

            mBuilder.setSmallIcon( resIdNotif );
            mBuilder.setLargeIcon( icon );

            Notification notif = mBuilder.build();

            notif.defaults |= Notification.DEFAULT_SOUND;
            notif.defaults |= Notification.DEFAULT_VIBRATE;
            // The assignment replaces any flags the builder set: the notification alerts only once
            // and is removed when tapped.
            notif.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

            // Posting with an id that is already shown replaces that notification.
            mNotificationManager.notify( notifId, notif );

            Log.v( "MLN", "notify" );
        }
        catch ( Exception e )
        {
            Log.v( "MLN", "error: " + e.toString() );
            e.printStackTrace();
        }
    }

    public static String getApplicationName( Context context )
    {
        // The app's launcher label is used as the notification title.
        return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }
}
