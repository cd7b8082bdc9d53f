// Stand-in for Google Analytics' Tracker (play-services-analytics, not on Maven Central): logs each
// hit it is sent instead of uploading it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", mTrackingId + " " + params);
    }
}
