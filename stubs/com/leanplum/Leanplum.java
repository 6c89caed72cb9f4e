// Stand-in for the Leanplum SDK's entry point (its server can't be had): logs the application context it is given.
package com.leanplum;

import android.content.Context;

public class Leanplum
{
    public static void setApplicationContext(Context appContext)
    {
        android.util.Log.i("Leanplum", "application context set: " + appContext.getPackageName());
    }
}
