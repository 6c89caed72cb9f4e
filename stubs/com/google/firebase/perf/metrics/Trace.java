// Stand-in for Firebase Performance's trace: keeps its attributes and counters; stop() logs the record
// under tag "FirebasePerformance", as it would be sent.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.TreeMap;

public class Trace
{
    private final String name;
    private final TreeMap<String, String> attributes = new TreeMap<>();
    private final TreeMap<String, Long> counters = new TreeMap<>();
    private long startTime;

    public Trace(String name)
    {
        this.name = name;
    }

    public void start()
    {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop()
    {
        Log.i("FirebasePerformance", "trace " + name + " duration=" + (SystemClock.elapsedRealtime() - startTime)
                + "ms attributes=" + attributes + " counters=" + counters);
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

    public void incrementMetric(String metric, long by)
    {
        Long value = counters.get(metric);
        counters.put(metric, (value == null ? 0 : value) + by);
    }
}
