package com.renririo.android.fortuneslots.odnoklassniki;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class RequestUserInfo extends AsyncTask<String, Void, String> {

    /**
     * params[0] is the uid list passed on unchanged as "uids". The field list matches the one used
     * for the current player. A null result from an IOException is not passed on, so Unity gets no
     * userInfo message.
     */
    protected String doInBackground(String... params) {
        String responseString = null;
        try {
            Map<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("uids", params[0]);
            requestParams.put("fields", "uid,first_name,last_name,pic_5,gender");

            responseString = RenririoUnityOK.getInstance().okInstance.request(
                    "users.getInfo",
                    requestParams,
                    RenririoUnityOK.HTTP_METHOD_GET
            );

        } catch(IOException e) {
            e.printStackTrace();
        }

        return responseString;
    }

    protected void onPostExecute( String result ) {
        Log.v( "RENRIRIO", "Response on userInfo: " + result );
        if ( result != null )
            RenririoUnityOK.getInstance().userInfoReceived( result );
    }
}
