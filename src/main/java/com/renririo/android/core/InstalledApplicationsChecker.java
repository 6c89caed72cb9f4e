/*
 * Reports which of a list of package names are installed, as a JSON array of booleans in the same
 * order as the input. The single-app helper wraps the list form and turns its null failure result
 * into an empty string. The list form fetches the installed-package list once and scans it for
 * each requested name, stopping at the first match.
 */
package com.renririo.android.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class InstalledApplicationsChecker {

    /**
     * Android only method to check if an app is installed.
     * @param gameFromApp the package name of the app to check
     * Returns a JSON array string with one boolean entry for the app, or an empty string on failure
     * */

    public static String NativeCheckAppInstalled(String gameFromApp)
    {
        String applicationInstalled = NativeCheckAppListInstalled(new String[]{gameFromApp});
        if (applicationInstalled == null)
        {
            applicationInstalled = "";
        }
        return applicationInstalled;
    }


    public static String NativeCheckAppListInstalled(String[] appsList)
    {
        String jsonInstalledAppsList = null;
        try
        {
            // Null or empty input returns null, which the single-app helper maps to an empty
            // string.
            if(appsList == null || appsList.length == 0)
            {
                return jsonInstalledAppsList;
            }

            boolean[] isAppInstalled = new boolean[appsList.length];

            Context currentAppContext = UnityPlayer.currentActivity;
            PackageManager pm = currentAppContext.getPackageManager();

            List<PackageInfo> pkgAppsList = pm.getInstalledPackages(0);

            // If no package list comes back, every entry keeps its default of false instead of
            // failing.
            if(pkgAppsList != null )
            {
                for(int appNameIt = 0; appNameIt < appsList.length; appNameIt++)
                {
                    String appFromUserSide = appsList[appNameIt];
                    for (PackageInfo curPack : pkgAppsList)
                    {
                        if (curPack.packageName.equals(appFromUserSide))
                        {
                            isAppInstalled[appNameIt] = true;
                            break;
                        }
                    }
                }
            }

            jsonInstalledAppsList = ConvertBoolArrayToJsonString(isAppInstalled);
            Log.i("Application installed"," installedApps: " + jsonInstalledAppsList);
        }
        catch (Exception e) {
            // Any exception, such as a missing current activity, yields null rather than a partial
            // result.
            Log.e("Application installed", e.getStackTrace().toString() + "  " + e.getMessage());
            Log.e("Application installed"," return null !!!!");
            jsonInstalledAppsList = null;
        }
        return jsonInstalledAppsList;
    }


    /**
     * For example, {true,false} becomes [true,false], and an empty array gives [].
     */
    private static String ConvertBoolArrayToJsonString(boolean[] boolArray)
    {
        String jsonString = "[";
        for (int i=0;i<boolArray.length; i++) {
            if(i != 0)
            {
                jsonString+=",";
            }
            jsonString += String.valueOf(boolArray[i]).toLowerCase();
        }
        jsonString += "]";
        return jsonString;
    }

}
