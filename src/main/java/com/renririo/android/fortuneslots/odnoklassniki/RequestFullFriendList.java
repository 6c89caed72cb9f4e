package com.renririo.android.fortuneslots.odnoklassniki;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Fetches every friend id. On an IOException the chain stops here and Unity gets no friends
 * message.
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
		if (result != null)
			RenririoUnityOK.getInstance().fullFriendListReceived(result);
	}
}
