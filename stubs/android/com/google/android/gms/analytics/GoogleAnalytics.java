// Stand-in for Google Analytics (Play services): sends nothing, keeps the screen views it is sent for tests.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    final List<String> mScreenViews = new ArrayList<String>();

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Screen names of the screen-view hits sent so far, oldest first. */
    public List<String> getScreenViews() {
        return mScreenViews;
    }
}
