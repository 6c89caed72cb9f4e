/*
 * Unity activity that tracks whether it is between onStart and onStop. It forwards new intents and
 * start events to MLinksPlugin.
 */
package com.renririo.mlinks;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class MLinksActivity extends UnityPlayerActivity {

    private static boolean isActive = false;
    public static boolean IsActive() {
        return isActive;
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Links opened while the activity is running arrive here; their data URI becomes the
        // plugin's URL.
        MLinksPlugin.HandleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
        // Lets the plugin attach its fragment if Start was called while this activity was stopped.
        MLinksPlugin.ActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
    }

}
