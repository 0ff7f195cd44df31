/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry here serves: the members
 * GoogleAnalyticsHelper calls. Trackers keep their hits on the device; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
