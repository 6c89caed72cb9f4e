// Stand-in for the Leanplum SDK's push receiver: opens the app, as Leanplum's open action does, with the push extras.
package com.leanplum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LeanplumPushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null)
            return;
        if (intent.getExtras() != null)
            open.putExtras(intent.getExtras());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
