/*
 * Wraps Amazon Device Messaging as a singleton created lazily by getInstance. The constructor
 * checks that the ADM class loads and that the device supports it, and stores the result in
 * ADMAvailable. unregister, isRegistered and getRegistrationId check that flag first. sendMessage
 * forwards text to a Unity object only while RenririoGCM.APP_ACTIVE is true.
 */
package com.renririo.amazon.push;

import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.renririo.android.fortuneslots.push.RenririoGCM;
import com.unity3d.player.UnityPlayer;

public class RenririoADM
{
    public static final String TAG = "MADM";
    private static RenririoADM _instance;
    private ADM adm;

    private boolean ADMAvailable;
    /**
     * The Unity GameObject that sendMessage targets; sendMessage reads it from the getInstance
     * object, so set it there.
     */
    private String receiverName = "";

    public RenririoADM()
    {
        Log.v(TAG, "ADM constructor");
        ADMAvailable = false;
        // Counts the probe steps reached so the warning shows where it failed: 1 means the class
        // did not load, and 3 means new ADM threw.
        int line = 0;
        try
        {
            line++;
            Class.forName("com.amazon.device.messaging.ADM");
            line++;
            // Set before construction; if new ADM throws, the catch clears it again.
            ADMAvailable = true;
            line++;
            adm = new ADM(UnityPlayer.currentActivity);
            line++;
            if (!adm.isSupported())
            {
                line++;
                ADMAvailable = false;
                Log.v(TAG, "ADM not supported");
            }
        } catch (Exception e)
        {
            ADMAvailable = false;
            Log.w(TAG, "ADM not avaible " + e.getMessage() + ", line: " + line);
        }
    }

    public void setReceiverName(String receiverObjectName)
    {
        receiverName = receiverObjectName;
    }

    public static RenririoADM getInstance()
    {
        if (_instance == null)
            _instance = new RenririoADM();
        return _instance;
    }

    public static void sendMessage(String unityMethodName, String message)
    {
        // if app not active, ignore message
        if (RenririoGCM.APP_ACTIVE)
        {
            try
            {
                UnityPlayer.UnitySendMessage(getInstance().receiverName, unityMethodName, message);
            } catch (Exception e)
            {
                Log.v(TAG, "Exception sending message: " + e, e);
            }
        }
        else
            Log.v(TAG, "App not active - ignoring message in Unity");
    }

    /**
     * Registration starts only when there is no registration id yet. The id arrives later through
     * the handler's onRegistered, and any exception here is logged and swallowed.
     */
    public void register()
    {
        try
        {
            Log.v(TAG, "register ADM");
            if (!isRegistered())
                adm.startRegister();
        } catch (Exception e)
        {
            Log.v(TAG, "error: " + e.toString());
        }
    }

    public void unregister()
    {
        if (ADMAvailable)
            adm.startUnregister();
    }

    public boolean isRegistered()
    {
        return ADMAvailable && adm.getRegistrationId() != null;
    }

    public String getRegistrationId()
    {
        return !ADMAvailable ? null : adm.getRegistrationId();
    }
}
