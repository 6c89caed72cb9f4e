package com.renririo.Firebase.PerformanceMonitoring;

public final class R {
}
