// Stand-in for the Leanplum SDK's notification helper: a builder on Leanplum's channel, created on API 26 and later.
package com.leanplum;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class LeanplumNotificationHelper
{
    private static final String CHANNEL_ID = "leanplum";

    public static NotificationCompat.Builder getNotificationCompatBuilder(Context context, Bundle bundle)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Leanplum", NotificationManager.IMPORTANCE_DEFAULT));
            return new NotificationCompat.Builder(context, CHANNEL_ID);
        }
        return new NotificationCompat.Builder(context);
    }
}
