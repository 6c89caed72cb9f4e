/*
 * Fetches the current user with a fixed field list off the main thread and hands the raw reply to
 * playerInfoReceived, which turns it into Unity's init and login messages.
 */
package com.renririo.android.fortuneslots.odnoklassniki;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class RequestPlayerInfo extends AsyncTask<Void, Void, String> {
	
	protected String doInBackground(Void... params) {
		String responseString = null;
		try {
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("fields", "uid,first_name,last_name,pic_5,gender");
			responseString = RenririoUnityOK.getInstance().okInstance.request(
				"users.getCurrentUser",
				requestParams,
				RenririoUnityOK.HTTP_METHOD_GET
			);
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		return responseString;
	}
	
	protected void onPostExecute(String result) {
		Log.v("RENRIRIO", "Response on playerInfo: " + result);
		// A null result from an IOException stops the login flow silently.
		if (result != null)
			RenririoUnityOK.getInstance().playerInfoReceived(result);
		
	}
}
