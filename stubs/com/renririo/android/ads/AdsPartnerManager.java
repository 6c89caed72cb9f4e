// Stand-in for the optional ads library's partner manager (an ad service): keeps the names of the
// installed partners and logs each call with its arguments under tag "AdsPartners".
package com.renririo.android.ads;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

public class AdsPartnerManager
{
    protected static final String TAG = "AdsPartners";
    protected final TreeSet<String> installed = new TreeSet<>();

    public void DetectInstallers(Activity activity)
    {
        Log.i(TAG, "DetectInstallers " + activity.getClass().getName());
    }

    public void OnCreate()
    {
        Log.i(TAG, "OnCreate");
    }

    public void InstallPartner(String name, Activity activity)
    {
        installed.add(name);
        Log.i(TAG, "InstallPartner " + name + " installed=" + installed);
    }

    public void InstallPartner(String name, Activity activity, HashMap<String, Object> parameters)
    {
        installed.add(name);
        Log.i(TAG, "InstallPartner " + name + " " + parameters + " installed=" + installed);
    }

    public void InstallAll(Activity activity, String ignoreList)
    {
        Log.i(TAG, "InstallAll ignore=" + ignoreList);
    }

    public void SetAllInstalled(String ignoreList)
    {
        Log.i(TAG, "SetAllInstalled ignore=" + ignoreList);
    }

    public void SetInstalled(String name)
    {
        installed.add(name);
        Log.i(TAG, "SetInstalled " + name + " installed=" + installed);
    }

    public void OnPause() { Log.i(TAG, "OnPause"); }

    public void OnResume() { Log.i(TAG, "OnResume"); }

    public void OnStart() { Log.i(TAG, "OnStart"); }

    public void OnStop() { Log.i(TAG, "OnStop"); }

    public void OnDestroy() { Log.i(TAG, "OnDestroy"); }

    public boolean OnBackPressed()
    {
        Log.i(TAG, "OnBackPressed: no ad is showing");
        return false;
    }
}
