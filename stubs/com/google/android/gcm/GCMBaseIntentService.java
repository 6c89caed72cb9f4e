// Stand-in for Google's GCM helper library service: stores the registration id and dispatches
// registrations, errors and messages to the app's subclass; SERVICE_NOT_AVAILABLE registers again.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
    private final String[] mSenderIds;

    protected GCMBaseIntentService()
    {
        this((String[]) null);
    }

    protected GCMBaseIntentService(String... senderIds)
    {
        super("GCMIntentService");
        mSenderIds = senderIds;
    }

    protected String[] getSenderIds(Context context)
    {
        if (mSenderIds == null)
            throw new IllegalStateException("sender id not set on constructor");
        return mSenderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action))
        {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            // On SERVICE_NOT_AVAILABLE this stub registers again at once, while the GCM helper
            // library passes the error to onRecoverableError and retries later with a backoff.
            if (registrationId != null)
            {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
            else if (intent.getStringExtra("unregistered") != null)
            {
                String oldId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, oldId);
            }
            else if ("SERVICE_NOT_AVAILABLE".equals(error))
                GCMRegistrar.register(context, getSenderIds(context));
            else
                onError(context, error);
        }
        else if (GCMRegistrar.ACTION_RECEIVE.equals(action))
            onMessage(context, intent);
    }
}
