/*
 * Bridges calls from a Unity game to the Crashlytics SDK. Each public method echoes its arguments
 * to Logcat when logging is on, then forwards them to the matching static Crashlytics call. The
 * logging flag is the only shared state, and it never decides whether data reaches Crashlytics.
 * recordCustomException builds an Exception from a name and a reason. When it is given a JSON
 * stack trace, it replaces the exception's frames with ones parsed by ParseStringToStackTrace and
 * ParseJObjectToStackTraceElement before reporting it.
 */
package com.renririo.Firebase.Crashlytics;

import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class CrashlyticsPlugin
{
    /**
     * False until setLogging changes it; each public method other than setLogging checks it before
     * writing to Logcat.
     */
    private boolean logging;

    public void setLogging(boolean value)
    {
        logging = value;
    }

    // Force a crash.
    public void forceCrash()
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", "Force crash");

        // The crash is posted to the UI thread instead of being raised on whatever thread the
        // caller is on.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Crashlytics.getInstance().crash();
            }
        });
    }

    public void recordCustomException(String name, String reason, String stackTrace)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Record custom exception (%s : %s) StackTrace:%s", name, reason, stackTrace));

        // The message joins name and reason: name "IOError" and reason "disk full" give "IOError :
        // disk full". The stack stays this call's own Java stack unless it is replaced below.
        Exception ex = new Exception(name + " : " + reason);

        // A null or empty string keeps the Java stack, and so does a string that is not a JSON
        // array, because the parser then returns null.
        if (!TextUtils.isEmpty(stackTrace))
        {
            StackTraceElement[] stackTraceElements = ParseStringToStackTrace(stackTrace);
            if (stackTraceElements != null)
                ex.setStackTrace(stackTraceElements);
        }

        Crashlytics.logException(ex);
    }

    /**
     * Expects a JSON array of objects with class, method, file and line fields. It returns null
     * only when the whole string is not a JSON array. Entries that fail are logged, even with
     * logging off, and then left out. For example, three entries where the second lacks "line"
     * give a two-frame result.
     */
    private StackTraceElement[] ParseStringToStackTrace(String data)
    {
        JSONArray stackTrace;

        try
        {
            stackTrace = new JSONArray(data);
        }
        catch (JSONException e)
        {
            Log.i("[CrashlyticsPlugin]", "Error parse data: " + e.getMessage());
            return null;
        }

        int tracesCount = stackTrace.length();
        // Slots line up with the JSON indices, so a skipped entry leaves a null slot that is
        // filtered out after the loop.
        StackTraceElement[] stElements = new StackTraceElement[tracesCount];

        for (int i = 0; i < tracesCount; ++i)
        {
            JSONObject traceElement;

            try
            {
                traceElement = stackTrace.getJSONObject(i);
            }
            catch (JSONException e)
            {
                Log.i("[CrashlyticsPlugin]", "Error get JSONObject for StackTraceElement: " + e.getMessage());
                continue;
            }

            try
            {
                stElements[i] = ParseJObjectToStackTraceElement(traceElement);
            }
            catch (JSONException | NumberFormatException e)
            {
                Log.i("[CrashlyticsPlugin]", "Error parse StackTraceElement: " + e.getMessage());
            }
        }

        // Drop elements that failed to parse; setStackTrace rejects null entries
        ArrayList<StackTraceElement> parsed = new ArrayList<>();
        for (StackTraceElement element : stElements)
            if (element != null)
                parsed.add(element);

        return parsed.toArray(new StackTraceElement[0]);
    }

    /**
     * A missing key makes getString throw JSONException, which the caller catches and logs before
     * skipping that entry.
     */
    private StackTraceElement ParseJObjectToStackTraceElement(JSONObject data) throws JSONException
    {
        String classPath = data.getString("class");
        String methodName = data.getString("method");
        String fileName = data.getString("file");
        // The line is read as a string and parsed, so a numeric JSON value like 42 works; a
        // non-numeric string throws NumberFormatException, and the caller skips that entry.
        int lineNumber = Integer.parseInt(data.getString("line"));

        return new StackTraceElement(classPath, methodName, fileName, lineNumber);
    }

    public void log(String msg)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Log:%s", msg));

        Crashlytics.log(msg);
    }

    /**
     * The typed setters attach custom keys to later crash reports. Only the Crashlytics call and
     * the log format specifier (%s, %b, %f, %d) change between them.
     */
    public void setString(String key, String value)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Set string key:%s value:%s", key, value));

        Crashlytics.setString(key, value);
    }

    public void setBool(String key, boolean value)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Set bool key:%s value:%b", key, value));

        Crashlytics.setBool(key, value);
    }

    public void setFloat(String key, float value)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Set float key:%s value:%f", key, value));

        Crashlytics.setFloat(key, value);
    }

    public void setInt(String key, int value)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Set int key:%s value:%d", key, value));

        Crashlytics.setInt(key, value);
    }

    public void setUserId(String userId)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Set user id:%s", userId));

        Crashlytics.setUserIdentifier(userId);
    }

    public void setUserName(String userName)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Set user name:%s", userName));

        Crashlytics.setUserName(userName);
    }

    public void setUserEmail(String userEmail)
    {
        if (logging)
            Log.i("[CrashlyticsPlugin]", String.format("Set user email:%s", userEmail));

        Crashlytics.setUserEmail(userEmail);
    }
}
