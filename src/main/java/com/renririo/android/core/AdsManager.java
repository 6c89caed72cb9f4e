/*
 * Keeps one process-wide AdsManager that forwards partner-install requests and activity lifecycle
 * events to an AdsSmartPartnerManager, but only when the partner classes can be loaded. Create
 * must run first. While Instance is null, the install and mark-installed methods log an error and
 * return, and the lifecycle forwarders do nothing. Every delegating method is a no-op when no
 * partner manager could be built. The lifecycle forwarders store the activity they receive, and
 * the install calls pass the most recently stored activity along to the partner manager.
 */
package com.renririo.android.core;

import android.app.Activity;
import android.util.Log;

import com.renririo.android.ads.adssmartmanager.AdsSmartPartnerManager;

import java.util.Arrays;
import java.util.HashMap;

//Used as singleton instance of connector to base app activity
public class AdsManager {
    /**
     * Null until Create runs, and every static entry point checks it before doing anything.
     */
    public static AdsManager Instance = null;

    private static final String TAG = "Renririo.AdsManager";

    /**
     * Stays null when either probed class is missing, which turns every delegating method below
     * into a no-op.
     */
    protected AdsSmartPartnerManager PartnerManager = null;
    /**
     * Handed to the partner manager on install calls; Create replaces it on repeat calls, and the
     * lifecycle forwarders replace it on each event.
     */
    protected Activity AppActivity = null;

    private AdsManager(Activity activity) {
        AppActivity = activity;

        if(PartnerManager == null) {
            try {
                // Probing both classes by name means a build without the partner libraries throws
                // ClassNotFoundException here, which is caught below, and the constructor call is
                // never reached.
                Class.forName("com.renririo.android.ads.adssmartmanager.AdsSmartPartnerManager");
                Class.forName("com.renririo.android.ads.AdsPartnerManager");
                PartnerManager = new AdsSmartPartnerManager();
                PartnerManager.DetectInstallers(AppActivity);
            } catch (ClassNotFoundException ignored) {            }

            // OnCreate is sent only after DetectInstallers has already seen the activity.
            if(PartnerManager != null)
                PartnerManager.OnCreate();
        }
    }

    /**
     * Repeat calls keep the existing instance and its partner manager and only swap in the new
     * activity, so OnCreate is not sent again.
     */
    public static void Create(Activity activity) {
        if(Instance == null)
            Instance = new AdsManager(activity);
        else
            Instance.SetActivity(activity);
    }

    public static void InstallPartner(String installerName) {
        InstallPartnerComplex(installerName, null);
    }

    /**
     * keyValues is a flat array of alternating keys and values; for example {"a","1","b","2"}
     * becomes a map of a to 1 and b to 2. A null or empty array uses the overload without a map.
     */
    public static void InstallPartnerComplex(String installerName, String[] keyValues) {
        if(Instance == null) {
            Log.e(TAG, "InstallPartner: trying to install partner " + installerName + " while instance is null!");
            return;
        }

        if(Instance.PartnerManager != null) {
            if(keyValues != null && keyValues.length > 0) {
                HashMap<String, Object> bundle = new HashMap<>();

                // With an odd length such as {"a","1","b"}, i=0 stores a/1, then at i=2 the check
                // 3 < 3 fails, so it logs and stops; the install still goes ahead with the pairs
                // read so far.
                for(int i = 0; i < keyValues.length; i += 2) {
                    if(i + 1 < keyValues.length) {
                        bundle.put(keyValues[i], keyValues[i + 1]);
                    } else {
                        Log.e(TAG, "InstallPartner: invalid amount of arguments in 'keyValues' array! Amount should be even!");
                        break;
                    }
                }

                Instance.PartnerManager.InstallPartner(installerName, Instance.AppActivity, bundle);
            } else {
                Instance.PartnerManager.InstallPartner(installerName, Instance.AppActivity);
            }
        }
    }

    public static void InstallPartners(String[] partnerNames) {
        if(Instance == null) {
            Log.e(TAG, "InstallPartner: trying to install partners " + Arrays.toString(partnerNames) + " while instance is null!");
            return;
        }

        if(Instance.PartnerManager != null) {
            // partnerNames is iterated without a null check once a partner manager exists, so it
            // must be non-null here, unlike in SetSomeInstalled.
            for (String partnerName : partnerNames)
                Instance.PartnerManager.InstallPartner(partnerName, Instance.AppActivity);
        }
    }

    public static void InstallAllPartners(String ignoreList) {
        if(Instance == null) {
            Log.e(TAG, "InstallAllPartners: trying to install all partners while instance is null!");
            return;
        }

        if(Instance.PartnerManager != null)
            Instance.PartnerManager.InstallAll(Instance.AppActivity, ignoreList);
    }

    public static void SetAllInstalled(String ignoreList) {
        if(Instance == null) {
            Log.e(TAG, "SetAllInstalled: trying to mark all as installed while instance is null!");
            return;
        }

        if(Instance.PartnerManager != null)
            Instance.PartnerManager.SetAllInstalled(ignoreList);
    }

    public static void SetSomeInstalled(String[] partnerNames) {
        if(Instance == null) {
            Log.e(TAG, "SetSomeInstalled: trying to mark partners as installed while instance is null!");
            return;
        }

        // A null array is skipped silently; otherwise each name is marked on its own.
        if(Instance.PartnerManager != null && partnerNames != null)
            for(String partnerName : partnerNames)
                Instance.PartnerManager.SetInstalled(partnerName);
    }

    public static void onPause(Activity activity) {
        // All lifecycle forwarders follow this pattern: skip entirely when there is no instance or
        // partner manager, otherwise store the activity first and then forward the event.
        if(Instance != null && Instance.PartnerManager != null) {
            Instance.SetActivity(activity);
            Instance.PartnerManager.OnPause();
        }
    }

    public static void onResume(Activity activity) {
        if(Instance != null && Instance.PartnerManager != null) {
            Instance.SetActivity(activity);
            Instance.PartnerManager.OnResume();
        }
    }

    public static void onStart(Activity activity) {
        if(Instance != null && Instance.PartnerManager != null) {
            Instance.SetActivity(activity);
            Instance.PartnerManager.OnStart();
        }
    }

    public static void onStop(Activity activity) {
        if(Instance != null && Instance.PartnerManager != null) {
            Instance.SetActivity(activity);
            Instance.PartnerManager.OnStop();
        }
    }

    public static void onDestroy(Activity activity) {
        if(Instance != null && Instance.PartnerManager != null) {
            Instance.SetActivity(activity);
            Instance.PartnerManager.OnDestroy();
        }
    }

    public static boolean onBackPressed(Activity activity) {
        boolean result = false;

        // Returns true only when the partner manager consumed the back press, and only then is the
        // activity stored; false tells the caller to run its default handling.
        if(Instance != null && Instance.PartnerManager != null && Instance.PartnerManager.OnBackPressed()) {
            Instance.SetActivity(activity);
            result = true;
        }

        return result;
    }

    private void SetActivity(Activity activity) {
        AppActivity = activity;
    }
}
