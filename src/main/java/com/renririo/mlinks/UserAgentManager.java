/*
 * Finds the default WebView user agent string for MLinksPlugin. On Android 4.2 and later it calls
 * WebSettings.getDefaultUserAgent directly. On older versions it first builds a WebSettings
 * instance through its non-public constructor; if that yields nothing, it creates a throwaway
 * WebView and reads its settings. Each route logs its errors and returns null, so callers can
 * receive null.
 */
package com.renririo.mlinks;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;

public class UserAgentManager
{
    public static String getUserAgent(Context context)
    {
        String userAgent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            userAgent = getUserAgentNewWay(context);
        }
        else
        {
            userAgent = GetUserAgentFromWebSettings(context);
            // The WebView fallback runs when the reflection route returned null or an empty
            // string.
            if (TextUtils.isEmpty(userAgent))
                userAgent = GetUserAgentFromWebView(context);
        }

        return userAgent;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static String getUserAgentNewWay(Context context)
    {
        String userAgent = null;
        try
        {
            userAgent = WebSettings.getDefaultUserAgent(context);
        }
        catch (Exception e)
        {
            Log.d("MLinks","Error getting user agent from websettings (new):" + e);
        }
        return userAgent;
    }

    // reflection fallback for old API levels
    private static String GetUserAgentFromWebSettings(Context context)
    {
        Constructor<WebSettings>  constructor = null;
        String userAgent = null;
        try
        {
            constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            // The constructor takes a context and a WebView; null is passed for the view.
            WebSettings settings = constructor.newInstance(context, null);
            userAgent = settings.getUserAgentString();
            constructor.setAccessible(false);
        }
        catch (Exception e)
        {
            Log.d("MLinks","Error getting user agent from websettings:" + e);
        }
        catch (Throwable e)
        {
            // Throwables that are not Exceptions are swallowed here, after the constructor's
            // accessibility is restored.
            if(constructor != null)
                constructor.setAccessible(false);
        }
        return userAgent;
    }

    private static String GetUserAgentFromWebView(Context context)
    {
        String userAgent = null;
        try
        {
            // Creating a WebView needs the main thread. MLinksPlugin calls this from fragment
            // onCreate, which runs there.
            WebView webview = new WebView(context);
            userAgent = webview.getSettings().getUserAgentString();
        }
        catch (Exception e)
        {
            Log.d("MLinks","Error getting user agent from webview:" + e);
        }
        return userAgent;
    }
}
