// Stand-in for Google's GCM helper library and, in register and unregister, for Google's GCM service,
// which answers with the REGISTRATION broadcast to the app. The registration id is kept in SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

public final class GCMRegistrar
{
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    public static void checkDevice(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }

    /**
     * Checks only that the package has a receiver for RECEIVE, while the GCM helper library also
     * checks the app's declared permissions.
     */
    public static void checkManifest(Context context)
    {
        Intent receive = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(receive, 0).isEmpty())
            throw new IllegalStateException("No receiver for action " + ACTION_RECEIVE + " in package " + context.getPackageName());
    }

    public static void register(Context context, String... senderIds)
    {
        String registrationId = "APA91:" + context.getPackageName() + ":" + TextUtils.join("-", senderIds);
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("registration_id", registrationId));
    }

    public static void unregister(Context context)
    {
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
                .putExtra("unregistered", context.getPackageName()));
    }

    public static boolean isRegistered(Context context)
    {
        return getRegistrationId(context).length() > 0;
    }

    /**
     * Returns the stored id as it is, while the GCM helper library clears it and returns an empty
     * string once the app's version code has changed since registration.
     */
    public static String getRegistrationId(Context context)
    {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId)
    {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, registrationId).commit();
    }
}
