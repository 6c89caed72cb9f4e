// Stand-in for Fabric's Crashlytics (not served; its server can't be had): logs what it would report under tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
    private static final String TAG = "Crashlytics";
    private static final Crashlytics instance = new Crashlytics();

    public static Crashlytics getInstance()
    {
        return instance;
    }

    public void crash()
    {
        throw new RuntimeException("This is a crash");
    }

    public static void log(String msg)
    {
        Log.i(TAG, "log: " + msg);
    }

    public static void logException(Throwable throwable)
    {
        // Only writes to logcat under "Crashlytics"; the real Crashlytics records the exception as
        // a non-fatal report for its servers.
        Log.i(TAG, "exception: " + throwable.getMessage());
        for (StackTraceElement frame : throwable.getStackTrace())
            Log.i(TAG, "  at " + frame);
    }

    public static void setString(String key, String value)
    {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setBool(String key, boolean value)
    {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setFloat(String key, float value)
    {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setInt(String key, int value)
    {
        Log.i(TAG, "key " + key + " = " + value);
    }

    public static void setUserIdentifier(String identifier)
    {
        Log.i(TAG, "user id: " + identifier);
    }

    public static void setUserName(String name)
    {
        Log.i(TAG, "user name: " + name);
    }

    public static void setUserEmail(String email)
    {
        Log.i(TAG, "user email: " + email);
    }
}
