/*
 * Extends Leanplum's push receiver. After Leanplum handles a push, any push carrying the "_lpx"
 * extra is also turned into JSON and passed to MLinksPlugin.SetPushData. convertJSON copies every
 * bundle key, converting nested bundles recursively.
 */
package com.renririo.mlinks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.leanplum.LeanplumPushReceiver;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends LeanplumPushReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        super.onReceive(context, intent);
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            String leanplumData = bundle.getString("_lpx");
            if(leanplumData != null) {
                // The whole bundle is converted, not only the _lpx value. A conversion failure
                // yields null, and then nothing is sent.
                JSONObject res = convertJSON(bundle);
                if(res != null) {
                    MLinksPlugin.SetPushData(res.toString());
                }
            }
        }
    }

    private JSONObject convertJSON(Bundle bundle ){
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                Object dataObj = bundle.get(key);
                if(dataObj instanceof Bundle)
                    dataObj = convertJSON((Bundle)dataObj);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // JSONObject.wrap turns arrays, collections and maps into JSON types. It
                    // exists only from KitKat on, so older versions put the raw object.
                    json.put(key, JSONObject.wrap(dataObj));
                } else {
                    json.put(key, dataObj);
                }
            } catch(JSONException e) {
                // A single failing key discards the whole result.
                json = null;
                break;
            }
        }
        return json;
    }
}
