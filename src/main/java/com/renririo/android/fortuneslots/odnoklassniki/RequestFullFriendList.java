package com.renririo.android.fortuneslots.odnoklassniki;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Fetches every friend id. On an IOException a null result is cached, and the next step fails to
 * parse it.
 */
class RequestFullFriendList extends AsyncTask<Void, Void, String> {

	protected String doInBackground(Void... params) {
		String responseString = null;
		try {
			responseString = RenririoUnityOK.getInstance().okInstance.request(
				"friends.get",
				null,
				RenririoUnityOK.HTTP_METHOD_GET
			);
		} catch(IOException e) {
			e.printStackTrace();
		}

		return responseString;
	}

	protected void onPostExecute(String result) {
		Log.v("RENRIRIO", "Response on fullFriends: " + result);
		RenririoUnityOK.getInstance().fullFriendListReceived(result);
	}
}
