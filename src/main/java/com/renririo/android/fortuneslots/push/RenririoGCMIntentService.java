/*
 * Handles GCM callbacks: regular push messages become either a Unity message or a system
 * notification, registration ids are forwarded to Unity, and sender ids fall back to manifest
 * meta-data. sendNotification picks the path. While RenririoGCM.APP_ACTIVE is true, a non-empty
 * JSON "message" goes straight to Unity. Otherwise a notification is posted, and tapping it
 * reopens RenririoUnityActivity with the push extras, where RenririoGCM.readLaunchNotification can
 * pick up the raw payload. Send-error and deleted message types are only logged.
 */
package com.renririo.android.fortuneslots.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renririo.android.core.RenririoUnityActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class RenririoGCMIntentService extends GCMBaseIntentService
{
    private static final String TAG = "MGCM";

    /**
     * Every notify uses the same id, so a new push replaces the shown notification instead of
     * adding another.
     */
    private static final int ID_NOTIFICATION = 1;
    /**
     * With FLAG_UPDATE_CURRENT, reusing this request code makes the pending intent carry the
     * newest push's extras.
     */
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

    @Override
    protected void onError( Context context, String message )
    {
        Log.v( TAG, "JAVA OnError: " + message );
    }

    @Override
    protected void onMessage( Context context, Intent intent )
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );

        // The getMessageType() intent parameter must be the intent you
        // received in your BroadcastReceiver.
        String messageType = gcm.getMessageType( intent );

        // A push with no extras does nothing.
        if( !extras.isEmpty() ) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; other message types
             * are ignored.
             */
            if( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType ) ) {
                Log.i( RenririoGCMIntentService.TAG, "Received: GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals( messageType )" );
            } else if( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType ) ) {
                Log.i( RenririoGCMIntentService.TAG, "Received: GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals( messageType )" );
            } else if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals( messageType ) ) {
                /**
                 * If it's a regular GCM message, do some work. *
                 */
                Log.i( RenririoGCMIntentService.TAG, "Received: " + extras.toString() );

                // Post notification of received message.

                sendNotification( context, extras);
            }
        }
    }

    // Put the message into a notification and post it

    private void sendNotification( Context context, Bundle extras )
    {
        Intent calledIntent = new Intent(this, RenririoUnityActivity.class);
        // The whole bundle rides along under "push"; the raw message is added under
        // CRM_MESSAGE_KEY further down.
        calledIntent.putExtra("push", extras);
        String origin = extras.getString("origin");

        // Pushes with this flag set to "true" are dropped before any notification or Unity
        // message.
        if (extras.getString("af-uinstall-tracking") != null && extras.getString("af-uinstall-tracking").equals("true")) {
            Log.e(RenririoGCM.TAG, "appsflyer push");
            return;
        } else {
            // For this origin the body is replaced with fixed text, which is shown only when the
            // JSON message gives no text.
            if (origin != null && origin.equals("helpshift")) {
                extras.putString("body", "New message from Support");
            }
        }

        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Raw message from push
        String jsonMessageData = extras.getString("message");
        // Starts empty rather than null, so the fallback check below works when no JSON message is
        // present.
        String plainMessageData = "";

        // Notification title
        String title = extras.getString("title");

        // Notification message
        String body = extras.getString("body");

        // Launching activity and putting push data in extras
        if(jsonMessageData != null) {
            try {
                if(!jsonMessageData.equals("")) {
                    // Stored before parsing, so even invalid JSON reaches the launched activity;
                    // the parse error then leaves plainMessageData empty and the body is used.
                    calledIntent.putExtra(RenririoGCM.CRM_MESSAGE_KEY, jsonMessageData);
                    JSONObject root = new JSONObject(jsonMessageData);
                    // Empty if "message" is absent; the body text is then used below.
                    plainMessageData = root.optString("message");

                    // While the app is active, the raw JSON goes to Unity's AndroidOnMessage and
                    // no notification is posted.
                    if(RenririoGCM.APP_ACTIVE) {
                        RenririoGCM.sendMessage("AndroidOnMessage", jsonMessageData);
                        Log.v(RenririoGCMIntentService.TAG, "Message while app in focus, just send to Unity");
                        // Drop processing here
                        return;
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // SINGLE_TOP lets an activity already on top receive this intent instead of a new instance
        // starting.
        calledIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, REQUEST_CODE_UNITY_ACTIVITY, calledIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Text choice: a message of {"message":"Hi"} shows "Hi"; with no inner message and a body
        // of "Win" it shows "Win"; with neither, nothing is posted.
        if(plainMessageData == null || plainMessageData.equals("")) {
            if(body == null || body.equals("")) {
                return;
            }

            plainMessageData = body;
        }

        // The title defaults to the app label and is replaced below when the push has a non-empty
        // title.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(getApplicationName(context))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(plainMessageData))
                .setOngoing(false)
                .setContentText(plainMessageData)
                .setContentIntent(contentIntent);

        // Icons are looked up by resource name
        Resources res = getResources();
        String packageName = getPackageName();
        // getIdentifier returns 0 when a drawable of that name is missing from the package.
        int iconIdentifier = res.getIdentifier("app_icon", "drawable", packageName);
        int notifIconId = context.getResources().getIdentifier("notif_icon", "drawable", packageName);

        Bitmap iconBitmap = BitmapFactory.decodeResource(res, iconIdentifier);
        mBuilder.setSmallIcon(notifIconId);
        mBuilder.setLargeIcon(iconBitmap);

        if(title != null && !title.equals("")) {
            mBuilder.setContentTitle(title);
        }

        Notification mNotification = mBuilder.build();

        // Adds the default sound and vibration to whatever defaults the builder set.
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.defaults |= Notification.DEFAULT_VIBRATE;

        mNotificationManager.notify(ID_NOTIFICATION, mNotification);
    }

    public static String getApplicationName( Context context )
    {
        // Uses the application label from the manifest.
        return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }

    @Override
    protected void onRegistered( Context context, String regId )
    {
        Log.v( TAG, "JAVA OnRegistered" );
        // The id reaches Unity only if APP_ACTIVE is true at that moment, because sendMessage
        // drops it otherwise.
        RenririoGCM.sendMessage("AndroidOnRegistered", regId);
    }

    @Override
    protected void onUnregistered( Context context, String regId )
    {
        Log.v( TAG, "JAVA OnUnregistered" );
    }

    @Override
    protected String[] getSenderIds(Context context)
    {
        String[] ids;
        try
        {
            // When the base class throws IllegalStateException, the sender id is read from
            // manifest meta-data instead.
            ids = super.getSenderIds(context);
        }
        catch(IllegalStateException ise)
        {
            Log.e( TAG, "Base getSenderIds returned an exception, will try to use meta-data 'RenririoGCMSenderId' from manifest" );
            String manifestKeyName = "RenririoGCMSenderId";
            String gcmSenderId = "";

            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA );
                Bundle bundle = ai.metaData;
                // A null metaData bundle throws here and is caught below, leaving the id empty.
                gcmSenderId = bundle.getString(manifestKeyName);
                if(gcmSenderId != null && !gcmSenderId.equals("")) {
                    // The value must start with "id", which is stripped: "id12345" becomes
                    // "12345", and any other value becomes empty and leads to the exception below.
                    if(gcmSenderId.startsWith("id")) {
                        gcmSenderId = gcmSenderId.substring(2);
                    }
                    else {
                        gcmSenderId = "";
                    }
                }
            } catch(PackageManager.NameNotFoundException e1) {
                Log.e( TAG, "Failed to load meta-data, NameNotFound: " + e1.getMessage() );
            } catch (NullPointerException e2) {
                Log.e( TAG, "Failed to load meta-data, NullPointer: " + e2.getMessage() );
            }

            if(gcmSenderId != null && !gcmSenderId.equals("")) {
                ids = new String[]{ gcmSenderId };
            }
            else {
                // A missing key, a failed lookup and a value without the prefix all end here with
                // an empty id.
                throw new IllegalStateException("RenririoGCMIntentService: there is no sender id in neither constructor nor manifest (meta-data key '" + manifestKeyName + "')");
            }
        }

        return ids;
    }
}
