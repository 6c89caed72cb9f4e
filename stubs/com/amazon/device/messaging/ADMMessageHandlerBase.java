// Stand-in for Amazon Device Messaging's handler service: dispatches registrations, errors and messages.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
    protected ADMMessageHandlerBase(String className)
    {
        super(className);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onMessage(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent)
    {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction()))
            onMessage(intent);
        else if (intent.hasExtra("registration_id"))
            onRegistered(intent.getStringExtra("registration_id"));
        else if (intent.hasExtra("unregistered"))
            onUnregistered(intent.getStringExtra("unregistered"));
        else if (intent.hasExtra("error"))
            onRegistrationError(intent.getStringExtra("error"));
    }
}
