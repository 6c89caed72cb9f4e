// Stand-in for Firebase Performance's network request metric: keeps its fields; stop() logs the record
// under tag "FirebasePerformance", as it would be sent.
package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.TreeMap;

public class HttpMetric
{
    private final String url;
    private final String method;
    private final TreeMap<String, String> attributes = new TreeMap<>();
    private long requestPayloadSize;
    private long responsePayloadSize;
    private int responseCode;
    private String contentType;

    public HttpMetric(String url, String method)
    {
        this.url = url;
        this.method = method;
    }

    /**
     * Records nothing, while Firebase notes the request's start time here.
     */
    public void start()
    {
    }

    public void stop()
    {
        Log.i("FirebasePerformance", "http " + method + " " + url + " request=" + requestPayloadSize
                + " response=" + responsePayloadSize + " code=" + responseCode + " type=" + contentType
                + " attributes=" + attributes);
    }

    /**
     * Keeps any name and any number of attributes, while Firebase limits their count and rejects
     * invalid names.
     */
    public void putAttribute(String attribute, String value)
    {
        attributes.put(attribute, value);
    }

    public void removeAttribute(String attribute)
    {
        attributes.remove(attribute);
    }

    public void setRequestPayloadSize(long bytes)
    {
        requestPayloadSize = bytes;
    }

    public void setHttpResponseCode(int code)
    {
        responseCode = code;
    }

    public void setResponsePayloadSize(long bytes)
    {
        responsePayloadSize = bytes;
    }

    public void setResponseContentType(String type)
    {
        contentType = type;
    }
}
