/*
 * Lets Unity code drive Firebase Performance custom traces and HTTP metrics through string ids
 * instead of SDK objects. Two maps own the live objects. A start call creates and starts one under
 * an id, attribute and metric calls look it up, and a stop call finishes it and drops it from its
 * map. The maps are separate, so one id can name a trace and a network trace at the same time.
 * Every lookup goes through getTraceById or getNetworkTraceById. These return null for unknown
 * ids, so calls with such ids are logged when logging is on and otherwise ignored.
 */
package com.renririo.Firebase.PerformanceMonitoring;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

public class PerfMonitorPlugin
{
    private FirebasePerformance firebasePerformance;
    /**
     * Traces that have been started and not yet stopped or removed, keyed by the caller's id.
     */
    private HashMap<String, Trace> traces;
    /**
     * Holds the HTTP metrics from startNetworkTrace in the same way, until stopNetworkTrace or
     * removeNetworkTrace drops them.
     */
    private HashMap<String, HttpMetric> networkTraces;
    private boolean logging;

    public PerfMonitorPlugin()
    {
        traces = new HashMap<>();
        networkTraces = new HashMap<>();
        // Fetched once; every trace and HTTP metric this class creates comes from this instance.
        firebasePerformance = FirebasePerformance.getInstance();
    }

    public void setLogging(boolean value)
    {
        logging = value;
    }

    public void startTrace(String traceId)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Start trace with id:%s", traceId));

        // Starting an id that is already present replaces the entry: the old one is removed first
        // and the new trace is put under the same id.
        if (traces.containsKey(traceId))
        {
            if (logging)
                Log.i("[PerfMonitorPlugin]", String.format("Trace with id:%s already exist.", traceId));

            removeTrace(traceId);
        }

        Trace trace = firebasePerformance.newTrace(traceId);
        trace.start();
        traces.put(traceId, trace);
    }

    /**
     * Only forgets the id; unlike stopTrace, it calls no method on the trace object.
     */
    public void removeTrace(String traceId)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Remove trace with id:%s", traceId));

        Trace tr = getTraceById(traceId);
        if (tr != null)
            traces.remove(traceId);
    }

    /**
     * Logs an error for an unknown id when logging is on and returns null; every caller checks for
     * null before using the result.
     */
    private Trace getTraceById(String traceId)
    {
        Trace tr = traces.get(traceId);

        if (tr == null)
        {
            if (logging)
                Log.e("[PerfMonitorPlugin]", String.format("Can't find trace with id:%s", traceId));
        }

        return tr;
    }

    public void setTraceAttribute(String traceId, String attribute, String value)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Set trace:%s attribute:%s value:%s", traceId, attribute, value));

        Trace tr = getTraceById(traceId);
        if (tr != null)
            tr.putAttribute(attribute, value);
    }

    public void delTraceAttribute(String traceId, String attribute)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Del trace:%s attribute:%s", traceId, attribute));

        Trace tr = getTraceById(traceId);
        if (tr != null)
            tr.removeAttribute(attribute);
    }

    public void incrementTraceMetric(String traceId, String metric, int incValue)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Increment trace:%s metric:%s by:%d", traceId, metric, incValue));

        Trace tr = getTraceById(traceId);
        if (tr != null)
            tr.incrementMetric(metric, incValue);
    }

    public void stopTrace(String traceId)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", "Stop trace with id: " + traceId);

        Trace tr = getTraceById(traceId);
        if (tr != null)
        {
            tr.stop();
            // Once removed, later calls with this id are ignored until startTrace reuses it.
            traces.remove(traceId);
        }
    }

    public void startNetworkTrace(String traceId, String url, int httpMethodId, long payloadSize)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Start network trace:%s", traceId));

        if (networkTraces.containsKey(traceId))
        {
            if (logging)
                Log.i("[PerfMonitorPlugin]", String.format("Network trace:%s already exist", traceId));

            removeNetworkTrace(traceId);
        }

        // An id outside 0 to 8 aborts the start. Any older metric under this traceId has already
        // been removed by then, so the id ends up unused.
        String httpMethod = getHttpMethodById(httpMethodId);
        if (httpMethod == null)
        {
            if (logging)
                Log.e("[PerfMonitorPlugin]", String.format("Cant parse http method for trace:%s", traceId));

            return;
        }

        HttpMetric httpMetric = firebasePerformance.newHttpMetric(url, httpMethod);
        httpMetric.start();
        // Only the request size is known at start; the response fields are filled in by
        // stopNetworkTrace.
        httpMetric.setRequestPayloadSize(payloadSize);
        networkTraces.put(traceId, httpMetric);
    }

    public void removeNetworkTrace(String traceId)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Remove network trace with id:%s", traceId));

        HttpMetric tr = getNetworkTraceById(traceId);
        if (tr != null)
            networkTraces.remove(traceId);
    }

    /**
     * Maps 0 to 8 to method names in switch order, so 2 gives "POST" and 8 gives "CONNECT"; any
     * other value gives null.
     */
    private String getHttpMethodById(int methodId)
    {
        String httpMethod = null;
        switch (methodId)
        {
            case 0: httpMethod = "GET"; break;

            case 1: httpMethod = "PUT"; break;

            case 2: httpMethod = "POST"; break;

            case 3: httpMethod = "DELETE"; break;

            case 4: httpMethod = "HEAD"; break;

            case 5: httpMethod = "PATCH"; break;

            case 6: httpMethod = "OPTIONS"; break;

            case 7: httpMethod = "TRACE"; break;

            case 8: httpMethod = "CONNECT"; break;
        }
        return httpMethod;
    }

    public void setNetworkTraceAttribute(String traceId, String attribute, String value)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Set network trace:%s attribute:%s value:%s", traceId, attribute, value));

        HttpMetric tr = getNetworkTraceById(traceId);
        if (tr != null)
            tr.putAttribute(attribute, value);
    }

    /**
     * Same lookup as getTraceById but over networkTraces; its error text does not say whether the
     * id was for a network trace.
     */
    private HttpMetric getNetworkTraceById(String traceId)
    {
        HttpMetric tr = networkTraces.get(traceId);

        if (tr == null)
        {
            if (logging)
                Log.e("[PerfMonitorPlugin]", String.format("Can't find trace:%s", traceId));
        }

        return tr;
    }

    public void delNetworkTraceAttribute(String traceId, String attribute)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Del network trace:%s attribute:%s", traceId, attribute));

        HttpMetric tr = getNetworkTraceById(traceId);
        if (tr != null)
            tr.removeAttribute(attribute);
    }

    public void stopNetworkTrace(String traceId, int responseCode, long payloadSize, String contentType)
    {
        if (logging)
            Log.i("[PerfMonitorPlugin]", String.format("Stop network trace:%s responseCode:%d payloadSize:%d contentType:%s",
                    traceId, responseCode, payloadSize, contentType));

        HttpMetric tr = getNetworkTraceById(traceId);
        if (tr != null)
        {
            // Response code, payload size and content type are all set before stop is called, and
            // the entry is then removed.
            tr.setHttpResponseCode(responseCode);
            tr.setResponsePayloadSize(payloadSize);
            tr.setResponseContentType(contentType);
            tr.stop();
            networkTraces.remove(traceId);
        }
    }
}
