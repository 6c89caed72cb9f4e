package com.renririo.Firebase.Crashlytics;

public final class R {
}
