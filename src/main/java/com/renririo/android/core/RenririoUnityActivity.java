/*
 * Activity entry point that reads push and local-notification launch data, creates the ads manager
 * before the base activity initialises, and forwards lifecycle events and back presses to
 * AdsManager. The GCM active flag is set on creation and then mirrors window focus.
 */
package com.renririo.android.core;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renririo.android.fortuneslots.push.RenririoGCM;
import com.renririo.lib.localpush.LocalNotification;
import com.renririo.mlinks.MLinksActivity;

/**
 * Override for base Renririo activity
 */
public class RenririoUnityActivity extends MLinksActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v("FS", "Overrided RenririoUnityActivity >>> STARTING INPUT POINT!");
        RenririoGCM.APP_ACTIVE = true;
        // Launch intents are read, and the ads manager is created, before super.onCreate runs.
        RenririoGCM.readLaunchNotification(getIntent(), this);
        LocalNotification.readLaunchNotification(getIntent());
        //Input point for the ads manager
        AdsManager.Create(this);
        //Base
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AdsManager.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The current intent is re-read on every resume, not only at creation.
        LocalNotification.readLaunchNotification(getIntent());
        AdsManager.onResume(this);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.v("MGCM", "Processing new Intent");
        RenririoGCM.readLaunchNotification(intent, this);
        LocalNotification.readLaunchNotification(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean value)
    {
        Log.v("FS", "Focus changed: " + value);
        RenririoGCM.APP_ACTIVE = value;
        super.onWindowFocusChanged(value);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AdsManager.onStart(this);
    }

    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            AdsManager.onStop(this);
        }
        catch(Exception e)
        {
           // If the first pass throws, super.onStop and the ads forwarding are run once more; a
           // second failure propagates.
           Log.w("FS", "Catched exception in RenririoUnityActivity.onStop()", e);
           super.onStop();
           AdsManager.onStop(this);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AdsManager.onDestroy(this);
    }

    @Override
    public void onBackPressed()
    {
        // Default back handling runs only when the ads partner did not consume the press.
        if(!AdsManager.onBackPressed(this))
            super.onBackPressed();
    }
}
