package com.renririo.android.fortuneslots.odnoklassniki;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Fetches the user ids of friends who use the app. A null result on an IOException is not passed
 * on, so Unity gets no friends message.
 */
class RequestAppFriendList extends AsyncTask<Void, Void, String> {
	
	protected String doInBackground(Void... params) {
		String responseString = null;
		try {
			responseString = RenririoUnityOK.getInstance().okInstance.request(
				"friends.getAppUsers",
				null,
				RenririoUnityOK.HTTP_METHOD_GET
			);
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		return responseString;
	}
	
	protected void onPostExecute(String result) {
		Log.v("RENRIRIO", "Response on appUsers: " + result);
		if (result != null)
			RenririoUnityOK.getInstance().appFriendsListReceived(result);
		
	}

}
