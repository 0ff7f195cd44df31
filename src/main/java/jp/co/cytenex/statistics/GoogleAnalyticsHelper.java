/*
 * Wraps one Google Analytics tracker behind static methods, creating it lazily once analytics is
 * enabled and a tracker id is known. init must run before the tracker is created, because
 * newTracker uses the stored GoogleAnalytics instance. The login and release flags feed the custom
 * dimensions that configTracker sends, and changing either while enabled sends them again.
 * sendView and sendEvent drop hits silently while disabled.
 */
package jp.co.cytenex.statistics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsHelper {
    private static String sDefaultTrackerId;
    private static boolean sEnabled;
    private static GoogleAnalytics sGaInstance;
    private static Tracker sTracker;
    private static boolean sIsRelease;
    private static boolean sLogined;

    public static void setDefaultTrackerId(String trackerId) {
        sDefaultTrackerId = trackerId;
        if (sEnabled && sTracker == null) {
            Tracker tracker = newTracker();
            if (tracker == null) {
                sEnabled = false;
            } else {
                sTracker = tracker;
            }
        }
    }

    public static void setEnable(boolean enabled) {
        sEnabled = enabled;
        Tracker tracker = sTracker;
        // Order matters: setEnable(true) while the tracker id is null or empty makes newTracker
        // return null and resets sEnabled to false, and a later setDefaultTrackerId then sees
        // sEnabled false and creates nothing, so the id should be set first.
        if (sEnabled && tracker == null) {
            Tracker t = newTracker();
            if (t == null) {
                sEnabled = false;
            } else {
                sTracker = t;
            }
        }
    }

    public static void init(Context context) {
        if (sGaInstance == null) {
            sGaInstance = GoogleAnalytics.getInstance(context);
        }
    }

    private static Tracker newTracker() {
        Tracker tracker = null;
        // Null or empty ids yield no tracker; a newly created tracker immediately sends the
        // dimension hit.
        if (sDefaultTrackerId != null && sDefaultTrackerId.length() > 0) {
            tracker = sGaInstance.newTracker(sDefaultTrackerId);
            if (tracker != null) {
                configTracker(tracker);
            }
        }
        return tracker;
    }

    private static void configTracker(Tracker tracker) {
        // Dimension 1 carries login status and dimension 2 the server kind, sent together on a
        // plain screen-view hit.
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, sLogined ? "Logged-In-User" : "Guest-User")
                .setCustomDimension(2, sIsRelease ? "Release" : "Development")
                .build());
    }

    public static void sendView(String screenName) {
        if (sEnabled) {
            // The screen name is stored on the tracker, so later hits from it carry this name too.
            sTracker.setScreenName(screenName);
            sTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void sendEvent(String category, String eventAction,
                                 String eventLabel, Long eventValue) {
        if (sEnabled) {
            sTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(eventAction)
                    .setLabel(eventLabel)
                    .setValue(eventValue)
                    .build());
        }
    }

    public static void setStoreLoginStatus(boolean logined) {
        sLogined = logined;
        if (sEnabled) {
            configTracker(sTracker);
        }
    }

    public static void setIsReleaseServer(boolean release) {
        sIsRelease = release;
        if (sEnabled) {
            configTracker(sTracker);
        }
    }

}
