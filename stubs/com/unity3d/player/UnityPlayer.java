// Stand-in for the Unity engine's player class (the host program that loads these plug-ins).
// UnitySendMessage delivers to the game side by logging "gameObject.method: message" under tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
