/*
 * Points the GCM library's broadcast receiver at RenririoGCMIntentService by its fully qualified
 * name, which must match that class's package and name.
 */
package com.renririo.android.fortuneslots.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class RenririoGCMBroadcastReceiver extends GCMBroadcastReceiver {

	private static final String SERVICE_NAME = "com.renririo.android.fortuneslots.push.RenririoGCMIntentService";
	private static final String TAG = "MGCM";

	protected String getGCMIntentServiceClassName(Context context) {
		Log.v(TAG, "BroadcastReceiver: get service class name");
		return SERVICE_NAME;
	}

}
