/*
 * Collects deep-link URLs, install referrers and push payloads for Unity, and reports each new
 * value through a registered callback. Start creates a headless fragment and attaches it at once
 * if MLinksActivity is started; otherwise ActivityStarted attaches it later. The fragment's
 * onCreate loads the user agent, starts the install referrer lookup on a first launch, and reads
 * the launch intent's URI. Values live in static fields, so Unity can read them through the
 * getters at any time. Setters store a value, but notify the callback only once an instance
 * exists.
 */
package com.renririo.mlinks;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MLinksPlugin extends Fragment implements InstallReferrerListener {
    public static final String TAG = "M_LinksPlugin_Fragment";
    public static MLinksPlugin Instance;

    /**
     * Source ids passed to the callback: URLs and referrers are both reported as 1, push data as
     * 2.
     */
    private static final int SOURCE_LINK = 1;
    private static final int SOURCE_PUSH = 2;

    private static String URL;
    private static String Referrer;
    private static String PushData;
    private static String UserAgent;

    private static boolean IsFirstLaunch;
    private static PluginCallbackIntString NewDataCallback;
    private static boolean IsStartCalled = false;
    private static boolean FragmentAdded = false;

    private InstallReferrerLoader ReferrerLoader;

    public static void Start(final boolean isFirstLaunch) {

        IsFirstLaunch = isFirstLaunch;
        // Each call replaces Instance with a new fragment and resets FragmentAdded, so the new
        // fragment is added even if an earlier one was.
        Instance = new MLinksPlugin();
        FragmentAdded = false;
        IsStartCalled = true;

        final Activity currentActivity = UnityPlayer.currentActivity;
        if(currentActivity != null) {
            if (!(currentActivity instanceof MLinksActivity)) {
                Log.e("[MLinks]", "currentActivity is not of type MLinksActivity: actualType=" + currentActivity.getClass().getName());
            }
            // A stopped activity does not get the transaction now; ActivityStarted adds the
            // fragment on the next onStart.
            if (MLinksActivity.IsActive()) {
                AddFragment(currentActivity);
            }
        }
    }

    public static void ActivityStarted() { // called from MLinksActivity
        if (IsStartCalled && !FragmentAdded) {
            Activity currentActivity = UnityPlayer.currentActivity;
            if (currentActivity != null) {
                AddFragment(currentActivity);
            }
        }
    }

    private static void AddFragment(final Activity currentActivity) {
        try {
            currentActivity
                .getFragmentManager()
                .beginTransaction()
                .add(Instance, TAG)
                .commit();
            // Set only after commit succeeds. commit throws IllegalStateException once the
            // activity's state is saved, which leaves the flag false so the next onStart tries
            // again.
            FragmentAdded = true;
        } catch(IllegalStateException e) {
            // do nothing
        }
    }

    public static void SetDataCallback(final PluginCallbackIntString callback)
    {
        NewDataCallback = callback;
    }

    public static String GetURL()
    {
        return URL;
    }

    public static void SetUrl(final String value)
    {
        URL = value;
        // Before Start there is no instance, so the value is stored without a callback and can
        // only be read through GetURL.
        if(Instance != null)
            Instance.SendNotifyAboutNewData(SOURCE_LINK, URL);
    }


    public static String GetReferrer() {
        return Referrer;
    }

    public static void SetReferrer(final String value)
    {
        Referrer = value;
        if(Instance != null)
            Instance.SendNotifyAboutNewData(SOURCE_LINK, Referrer);
    }

    public static String GetPushData()
    {
        return PushData;
    }

    public static void SetPushData(final String value)
    {
        PushData = value;
        if(Instance != null)
            Instance.SendNotifyAboutNewData(SOURCE_PUSH, PushData);
    }

    public static void GetUserAgent(final PluginCallbackString callback)
    {
        // Answers synchronously with the loaded value. That value is null until the fragment's
        // onCreate has run, or if no user agent could be found.
        callback.Call(UserAgent);
    }

    public static void HandleIntent(final Intent intent) {
        Uri uri = intent.getData();
        if(uri != null)
        {
            String startUrl = uri.toString();
            // Intents with no data URI, or an empty one, leave the current URL unchanged.
            if (!TextUtils.isEmpty(startUrl))
            {
                MLinksPlugin.SetUrl(startUrl);
            }
        }
    }

    public static void Clear()
    {
        URL = "";
        Referrer = "";
        PushData = "";

        final Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity != null) {
            // Clearing the data stops a later HandleIntent on the same launch intent from
            // reporting the old link again.
            currentActivity.getIntent().setData(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the fragment across configuration changes keeps onCreate from repeating these
        // lookups on rotation.
        setRetainInstance(true);

        final Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity != null) {
            loadUserAgent(currentActivity);
            if (IsFirstLaunch)
            {
                loadInstallReferrer(currentActivity);
            }

            // The link from the launch intent is read here; links arriving later come through
            // MLinksActivity.onNewIntent.
            HandleIntent(currentActivity.getIntent());
        }
    }

    private void loadUserAgent(Activity curActivity)
    {
        UserAgent = UserAgentManager.getUserAgent(curActivity.getApplicationContext());
    }

    private void SendNotifyAboutNewData(int sourceId, String sourceValue)
    {
        if(NewDataCallback != null)
            NewDataCallback.Call(sourceId, sourceValue);
    }

    private void loadInstallReferrer(Context context)
    {
        try
        {
            // The loader reports back through onHandleReferrer, and this field keeps it referenced
            // until then.
            ReferrerLoader = new InstallReferrerLoader(context, this);
            ReferrerLoader.start();
        }
        catch (Exception e)
        {
            Log.e("[MLinks]","Exception during load install referrer:" + e );
        }
    }

    @Override
    public void onHandleReferrer(String referrer)
    {
        ReferrerLoader = null;
        // A null result from a failed lookup, or an empty referrer, is not reported.
        if (!TextUtils.isEmpty(referrer))
        {
            MLinksPlugin.SetReferrer(referrer);
        }
    }
}
