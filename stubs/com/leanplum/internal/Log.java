// Stand-in for the Leanplum SDK's internal logger: writes to android.util.Log under tag "Leanplum".
package com.leanplum.internal;

public class Log
{
    private static final String TAG = "Leanplum";

    public static void i(String message, Object... args)
    {
        android.util.Log.i(TAG, join(message, args));
    }

    public static void e(String message, Object... args)
    {
        android.util.Log.e(TAG, join(message, args));
    }

    private static String join(String message, Object... args)
    {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args)
            text.append(' ').append(arg);
        return text.toString();
    }
}
