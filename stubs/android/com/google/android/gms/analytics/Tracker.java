// Stand-in for Google Analytics' Tracker: records screen-view hits in its GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;
    private String mScreenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void setSessionTimeout(long seconds) {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Only screen-view hits are kept; the real Tracker sends hits of every type.
     */
    public void send(Map<String, String> hit) {
        if ("screenview".equals(hit.get("&t"))) {
            mAnalytics.mScreenViews.add(mScreenName);
        }
    }

    public String getTrackingId() {
        return mTrackingId;
    }
}
