/*
 * Exposes device and app identifiers read through the current Unity activity: advertising ID,
 * telephony ID, Wi-Fi MAC, Android ID, manufacturer, model, OS version and app version.
 * getInstance builds one shared service on first use, and construction starts a background thread
 * that fetches the Google advertising ID and limit-ad-tracking flag into fields. Until that thread
 * stores a result, getIDFA returns an empty string and getIDFAStatus returns false. Most lookups
 * catch their failures and return a fixed fallback string rather than throwing.
 */
package com.renririo.android.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class DeviceInfoService {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static DeviceInfoService _instance = null;
	private Activity mActivity = null;
	private String mIDFA = null;
	private boolean mIDFAStatus = false;

	public DeviceInfoService() {
		Log.v("IDFA", "Renririo Unity DeviceInfoService init");
		// Captured once at construction and used by every activity-based lookup below, so a
		// current Unity activity must exist when the singleton is first built.
		mActivity = UnityPlayer.currentActivity;

		getIdThread();
	}

	public static DeviceInfoService getInstance() {
		if (_instance == null) {
			_instance = new DeviceInfoService();
		}

		return _instance;
	}

	public String GetAmazonAdvertisingID()
	{
		// Stays empty when the limit_ad_tracking setting is absent; otherwise the result is
		// whatever the advertising_id setting holds, which may be null.
		String adId = "";

		try
		{
			ContentResolver cr = mActivity.getContentResolver();
			// Throws if the setting is absent, leaving the id empty
			Settings.Secure.getInt(cr, "limit_ad_tracking");

			adId = Settings.Secure.getString(cr, "advertising_id");
		}
		catch(Settings.SettingNotFoundException e) { }

		return adId;
	}
	
	public String getIDTelefonia() {
		// Returns the literal "NULL" when the manager or device ID is unavailable, or when the
		// call throws, for example without phone-state permission.
		String telefoniaID = "NULL";
		try {
			TelephonyManager tManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			if (tManager != null && tManager.getDeviceId() != null)
				telefoniaID = tManager.getDeviceId();
		} catch (Exception lException) {
			lException.printStackTrace();
		}
		return telefoniaID;
	}
	
	public String getMacAddress() {
		// Falls back to "Null" when Wi-Fi service or connection info is unavailable or throws, and
		// to an empty string when the connection reports no address.
		String macAddress = "Null";

		try {
			WifiManager wimanager = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
			if (wimanager != null && wimanager.getConnectionInfo() != null) {
				macAddress = wimanager.getConnectionInfo().getMacAddress();
				if (macAddress == null)
					macAddress = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}
	
	public String getIDFA() {
		// Empty until the background lookup stores an ID.
		if ( mIDFA==null ) return "";
		return mIDFA;
	}
	
	public boolean getIDFAStatus() {
		return mIDFAStatus;
	}
	

	public String getDeviceVendor() 
	{
		return Build.MANUFACTURER;
	}

	public String getDeviceModel() 
	{
		return Build.MODEL;
	}
	
	public String getUDID() {
		// "Null" comes back only if the lookup throws; a null from the settings store is returned
		// unchanged.
		String UDID = "Null";
		try {
			UDID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception lException) {
			lException.printStackTrace();
		}
		return UDID;
	}

	public String getBundleVersion() {
		try {
			PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch(PackageManager.NameNotFoundException ex)
		{
			Log.v("MTM", "Name not found: " + ex.getMessage());
		}
		catch(Exception e)
		{
			Log.v("MTM", "Error: " + e.getMessage());
		}

		// "0" is the result whenever the package info can't be read.
		return "0";
	}
	
	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Each call starts a new thread. The advertising ID client may not be called on the main
	 * thread, so the lookup runs here and writes its results straight into the fields.
	 */
	public void getIdThread() {
		Runnable runnable = new Runnable(){
		   	 @Override
		     	 public void run() {
				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mActivity);
					if (adInfo != null) {
						// Returns whether the user has limit ad tracking enabled.
						String id = adInfo.getId();
						boolean isLAT = adInfo.isLimitAdTrackingEnabled();
						// Both fields are written only on a successful lookup; on any exception
						// they keep their previous values.
						mIDFA = id;
						mIDFAStatus = isLAT;
						Log.e("IDFA", "mIDFA = " + mIDFA);
						Log.e("IDFA", "mIDFAStatus = " + mIDFAStatus);
					}
				}
				catch (IOException e)
				{
					Log.e("IDFA", "IO EXception: " + e.getMessage());
				}
				catch (IllegalStateException e)
				{
					Log.e("IDFA", "IllegalStateExc: " + e.getMessage());
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					Log.e("IDFA", "Services not available: " + e.getMessage());
				}
				catch (GooglePlayServicesRepairableException e)
				{
					Log.e("IDFA", "Repairable: " + e.getMessage());
				}
				catch(Exception ex)
				{
					Log.e("IDFA", "Error: " + ex.getMessage());
				}
		     	 }
		    };

		    Thread mythread = new Thread(runnable);
		    mythread.start();
	}
}
