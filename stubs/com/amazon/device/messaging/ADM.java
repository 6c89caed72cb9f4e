// Stand-in for Amazon Device Messaging on an Amazon device (ADM's jar is not served): it stands for
// Amazon's service too, which keeps the registration id and answers with the REGISTRATION broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public class ADM
{
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    private static final String PREFERENCES = "com.amazon.device.messaging";
    private static final String PROPERTY_REG_ID = "registration_id";

    private final Context context;

    public ADM(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported()
    {
        // Always true in this stub, whereas the real ADM reports false on devices without Amazon
        // Device Messaging support.
        return true;
    }

    public void startRegister()
    {
        String registrationId = "amzn1.adm-registration." + Integer.toHexString(context.getPackageName().hashCode());
        store(registrationId);
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("registration_id", registrationId));
    }

    public void startUnregister()
    {
        String oldId = getRegistrationId();
        store(null);
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("unregistered", oldId));
    }

    public String getRegistrationId()
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, null);
    }

    private void store(String registrationId)
    {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }
}
