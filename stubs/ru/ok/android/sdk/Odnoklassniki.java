// Stand-in for the Odnoklassniki SDK (a sign-in and social API service; the served ru.ok SDK has another API).
// Sign-in grants at once with a new token kept in SharedPreferences; request() calls the API server
// whose address the system property ok.api.url names.
package ru.ok.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

public class Odnoklassniki
{
    private static final String PREFERENCES = "ok_sdk_tokens";
    private static final String ACCESS_TOKEN = "access_token";

    private final SharedPreferences tokens;
    private final String appKey;
    private OkTokenRequestListener listener;

    private Odnoklassniki(Context context, String appKey)
    {
        this.tokens = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.appKey = appKey;
    }

    /**
     * Ignores appId and appSecret and builds a new object on every call, while the SDK keeps one
     * shared instance.
     */
    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey)
    {
        return new Odnoklassniki(context, appKey);
    }

    public void setTokenRequestListener(OkTokenRequestListener listener)
    {
        this.listener = listener;
    }

    public void removeTokenRequestListener()
    {
        listener = null;
    }

    public boolean hasAccessToken()
    {
        return tokens.getString(ACCESS_TOKEN, null) != null;
    }

    public void requestAuthorization(Context context, boolean useWebAuthorization, String[] permissions)
    {
        grantToken();
    }

    /**
     * Issues a new random token, while the SDK trades its stored refresh token with the server.
     */
    public void refreshToken(Context context)
    {
        grantToken();
    }

    public void clearTokens(Context context)
    {
        tokens.edit().remove(ACCESS_TOKEN).commit();
    }

    private void grantToken()
    {
        String token = UUID.randomUUID().toString();
        tokens.edit().putString(ACCESS_TOKEN, token).commit();
        if (listener != null)
            listener.onSuccess(token);
    }

    /**
     * Adds no sig parameter, while the SDK signs each request with the app secret and session key.
     */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException
    {
        String api = System.getProperty("ok.api.url");
        if (api == null)
            throw new IOException("no API address: set the system property ok.api.url");
        StringBuilder query = new StringBuilder("method=").append(encode(method))
                .append("&application_key=").append(encode(appKey));
        String token = tokens.getString(ACCESS_TOKEN, null);
        if (token != null)
            query.append("&access_token=").append(encode(token));
        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet())
                query.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));

        HttpURLConnection connection = (HttpURLConnection) new URL(api + "?" + query).openConnection();
        connection.setRequestMethod(httpMethod);
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            return body.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException
    {
        return URLEncoder.encode(value, "UTF-8");
    }
}
