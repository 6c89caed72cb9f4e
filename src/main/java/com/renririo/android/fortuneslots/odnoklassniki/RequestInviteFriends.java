/*
 * Sends a friends.appInvite request off the main thread; execute takes the uid list first and the
 * invite text second, and passes both on unchanged. The reply is only logged, so Unity is never
 * told whether the invite worked.
 */
package com.renririo.android.fortuneslots.odnoklassniki;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class RequestInviteFriends extends AsyncTask<String, Void, String> {
	
	protected String doInBackground(String... params) {
		String responseString = null;
		try {
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("uids", params[0]);
			requestParams.put("text", params[1]);
			// Fixed device targets, the same for every invite.
			requestParams.put( "devices", "ANDROID,WEB" );
			
			responseString = RenririoUnityOK.getInstance().okInstance.request(
				"friends.appInvite",
				requestParams,
				RenririoUnityOK.HTTP_METHOD_GET
			);
			
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		return responseString;
	}
	
	protected void onPostExecute( String result ) {
		Log.v("RENRIRIO", "Response on InviteApp: " + result);
		
	}
}
