// Stand-in for the Leanplum SDK's activity helper: logs each activity resumed and paused, the sessions Leanplum tracks.
package com.leanplum;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class LeanplumActivityHelper
{
    public static void enableLifecycleCallbacks(Application app)
    {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            public void onActivityResumed(Activity activity)
            {
                android.util.Log.i("Leanplum", "activity resumed: " + activity.getClass().getName());
            }

            public void onActivityPaused(Activity activity)
            {
                android.util.Log.i("Leanplum", "activity paused: " + activity.getClass().getName());
            }

            public void onActivityCreated(Activity activity, Bundle state) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }
}
