package com.renririo.amazon.push;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.renririo.android.core.RenririoUnityActivity;
import com.renririo.android.fortuneslots.push.RenririoGCM;
import com.renririo.lib.localpush.LocalNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ADM callbacks in a service; the nested Receiver hands intents to this class.
 */
public class RenririoADMMessageHandler extends ADMMessageHandlerBase
{
    private static final int ID_NOTIFICATION = 1;
    private static final int REQUEST_CODE_UNITY_ACTIVITY = 1001;

    public static class Receiver extends ADMMessageReceiver
    {
        public Receiver()
        {
            super(RenririoADMMessageHandler.class);
        }
    }

    public RenririoADMMessageHandler()
    {
        super(RenririoADMMessageHandler.class.getName());
    }

    public RenririoADMMessageHandler(final String className)
    {
        super(className);
    }

    @Override
    protected void onRegistered(final String newRegistrationId)
    {
        Log.w(RenririoADM.TAG, "onRegistered " + newRegistrationId);
        RenririoADM.sendMessage("AndroidOnRegistered", newRegistrationId);
    }

    @Override
    protected void onUnregistered(final String registrationId)
    {
    }

    @Override
    protected void onRegistrationError(final String error)
    {
        Log.w(RenririoADM.TAG, "onRegistrationError " + error);
    }

    @Override
    protected void onMessage(final Intent intent)
    {
        final Bundle extras = intent.getExtras();
        // The payload is expected under the "message" extra; a missing bundle throws here instead
        // of taking the null branch.
        final String msgKey = extras.getString("message");

        // Make sure we can extract the message string.
        if (msgKey == null)
        {
            Log.w(RenririoADM.TAG, "SampleADMMessageHandler:onMessage Unable to extract message data."
                    + "Make sure that msgKey and timeKey values match data elements of your JSON message");
        }
        else
            sendNotification(msgKey);
    }

    /**
     * Forwards the received message to Unity when the app is active,
     * otherwise schedules a local notification with its text.
     *
     * @param message The JSON message data received from Amazon Device Messaging.
     */
    private void sendNotification(final String message)
    {
        // notificationIntent is built but never passed on; only the local notification below is
        // shown.
        Intent notificationIntent = new Intent(this, RenririoUnityActivity.class);

        String forMes = "";
        try
        {
            // The payload must itself be JSON; its "message" field, if any, becomes the
            // notification body.
            forMes = new JSONObject(message).optString("message");

            // if app in current in active state when push comes - we just send him data to unity and don't show notification
            if (RenririoGCM.APP_ACTIVE)
            {
                RenririoADM.sendMessage("AndroidOnMessage", message);
                Log.v(RenririoADM.TAG, "Message while app in focus, just send to Unity");
                return;
            }
            // if app not active - attach raw data to the activity intent
            else
                notificationIntent.putExtra(RenririoGCM.CRM_MESSAGE_KEY, message);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Reuses one fixed id, so each new push replaces the previous notification instead of
        // adding another.
        LocalNotification.scheduleNotification(1, forMes, ID_NOTIFICATION);
    }
}
