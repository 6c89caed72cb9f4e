/*
 * Static glue between Unity and GCM push. It registers the device with sender ids from Unity,
 * keeps the push payload the app was launched from until Unity collects it, and forwards messages
 * to the Unity object set by setReceiverName. Every Unity message passes through sendMessage,
 * which drops it unless APP_ACTIVE is true. Each registration helper checks the device and
 * manifest before acting.
 */
package com.renririo.android.fortuneslots.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class RenririoGCM {
	public static final String TAG = "MGCM";
    public static final String CRM_MESSAGE_KEY = "rawCRMMessage";
	/**
	 * Read by sendMessage and by the intent service, which forwards pushes to Unity instead of
	 * showing a notification while this is true.
	 */
	public static boolean APP_ACTIVE = false;
	private static String receiverName = "";
	private static String _launchNotification;
	private static boolean FBLoggerPresent = false;
	private static boolean FBLoggerChecked = false;
	
	public static void setReceiverName(String receiverObjectName)
    {
		receiverName = receiverObjectName;
    }
	
	public static void sendMessage(String unityMethodName, String message) {
		// Messages sent while the app is inactive are logged and lost, not queued.
		if(APP_ACTIVE) {
			try {
				UnityPlayer.UnitySendMessage(receiverName, unityMethodName, message);
			} catch(Exception e) {
				Log.v(TAG, "Exception sending message: " + e, e);
			}
		} else {
			Log.v(TAG, "App not active - ignoring message in Unity");
		}
	}

	public static void readLaunchNotification(Intent messageIntent, Context activityContext) {
        Log.v(RenririoGCM.TAG, "messageIntent: " + messageIntent);
		if(messageIntent != null) {
			Bundle extras = messageIntent.getExtras();
            Log.v(RenririoGCM.TAG, "Parsing extras bundle!" + extras);
            if(extras != null) {
                String rawCRMMessage = extras.getString(CRM_MESSAGE_KEY);
                // A missing or empty payload keeps any earlier stored notification and leaves the
                // notification bar untouched.
                if(rawCRMMessage != null  && !rawCRMMessage.equals("")) {
                    _launchNotification = rawCRMMessage;
                    NotificationManager mNotificationManager = (NotificationManager) activityContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (null != mNotificationManager) {
                        // Clears every notification this app has posted, once the launch payload
                        // is stored.
                        mNotificationManager.cancelAll();
                    }
                    else {
                        Log.v(RenririoGCM.TAG, "Raw message not found");
                    }
                }
            }
            else {
                Log.v(RenririoGCM.TAG, "Extras is NULL");
            }
		}
    }

	// Returns the notification the app was launched from and clears it
	public static String getLaunchNotification() {
		String messageCopy = _launchNotification;
		// A second call returns null until a new launch payload is read.
		_launchNotification = null;
		return messageCopy;
	}
	
	// Sender ids come from Unity as a comma-separated list
	public static void register(String gcmSenderIds) {
		try {
			Log.v( TAG, "register GCM" );
			Activity activity = UnityPlayer.currentActivity;
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			// Splits on commas only: "111,222" gives two ids, and spaces are not trimmed.
			String[] senders = gcmSenderIds.split(",");
			GCMRegistrar.register(activity, senders);
		} catch (Exception e) {
			// Check and registration failures are only logged here; the helpers below let them
			// propagate.
			Log.v( TAG, "error: " + e.toString() );
		}
	}
	
	public static void unregister() {
		Activity activity = UnityPlayer.currentActivity;
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);		
		GCMRegistrar.unregister(activity);
	}
	
	public static boolean isRegistered() {
		Activity activity = UnityPlayer.currentActivity;
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);		
		return GCMRegistrar.isRegistered(activity);
	}
	
	public static String getRegistrationId() {
		Activity activity = UnityPlayer.currentActivity;
		GCMRegistrar.checkDevice(activity);
		GCMRegistrar.checkManifest(activity);		
		return GCMRegistrar.getRegistrationId(activity);
	}
}
