/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): keeps the hits it is given, sends none.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String mTrackingId;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        if (mScreenName != null) {
            sent.put("screen", mScreenName);
        }
        mHits.add(sent);
    }
}
