/*
 * Fetches the install referrer from the Play Install Referrer library and reports it to a
 * listener. start opens the client connection, and the library then calls
 * onInstallReferrerSetupFinished. On success that method reads the referrer and closes the
 * connection. It then invokes the listener in every case, passing null on any failure. When the
 * service disconnects, start is retried a bounded number of times.
 */
package com.renririo.mlinks;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReferrerLoader  implements InstallReferrerStateListener
{
    private InstallReferrerClient ReferrerClient;
    private InstallReferrerListener Listener;

    /**
     * Retry budget for disconnects. Attempt is never reset, so setRetryAttempts only affects
     * disconnects that happen after it is called.
     */
    private int RetryAttempts = 3;
    private int Attempt = 0;

    public InstallReferrerLoader(Context context, InstallReferrerListener listener)
    throws IllegalArgumentException
    {
        if (listener == null)
        {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        ReferrerClient = InstallReferrerClient.newBuilder(context).build();
        Listener = listener;
    }

    public void setRetryAttempts(int value)
    {
        RetryAttempts = value;
    }

    public void start()
    {
        try
        {
            // Errors thrown here are logged, and the listener is then not called, because only the
            // setup callback invokes it.
            ReferrerClient.startConnection(this);
        }
        catch (Exception e)
        {
            Log.e("[MLinks]","Exception during start connection to install referrer api:" + e );
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(final int responseCode)
    {
        String referrer = null;
        switch (responseCode)
        {
            case  InstallReferrerClient.InstallReferrerResponse.OK:
                try
                {
                    ReferrerDetails response = ReferrerClient.getInstallReferrer();
                    referrer = response.getInstallReferrer();
                }
                catch (Exception e)
                {
                    Log.e("[MLinks]","Exception during getting install referrer:" + e );
                }
                finally
                {
                    // In the OK case the connection is closed whether or not the read succeeded; a
                    // failed read still reports null.
                    ReferrerClient.endConnection();
                }
                break;

            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.d("[MLinks]","InstallReferrer API Connection could't be established");
                break;

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.d("[MLinks]","InstallReferrer API not available on the current Play Store app");
                break;

            default:
                Log.d("[MLinks]","InstallReferrer API responseCode not found.");
                break;
        }

        // Reached for every response code, so the listener hears back after each completed setup,
        // with null unless the OK branch read a value.
        Listener.onHandleReferrer(referrer);
    }

    @Override
    public void onInstallReferrerServiceDisconnected()
    {
        if (Attempt < RetryAttempts) // limited retries avoid an infinite reconnect loop
        {
            // With the default of 3, the first three disconnects each restart the connection and
            // the fourth is ignored.
            Attempt += 1;
            start();
        }
    }
}
