// Stand-in for Firebase Performance Monitoring (firebase-perf is not served; its server can't be had).
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance
{
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance()
    {
        return instance;
    }

    public Trace newTrace(String name)
    {
        return new Trace(name);
    }

    public HttpMetric newHttpMetric(String url, String httpMethod)
    {
        return new HttpMetric(url, httpMethod);
    }
}
