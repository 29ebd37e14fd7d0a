/*
 * Lazily created singleton that sends Google Analytics screen views. It builds a tracker on first
 * use and rebuilds it whenever the tracking code in GlobalPreferences differs from the one it was
 * built with.
 */
package net.caldetra.mea.google;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.caldetra.mea.settings.GlobalPreferences;

public class GA {

    public static  GA getInstance(){
        if(sInstance == null){
            sInstance = new GA();
        }
        return sInstance;
    }

    private GA(){}

    private static GA sInstance;

    private Tracker mTracker;
    private String mTrackingCode=new String();

    private synchronized void initTracker(Context context, String trackingCode){
        mTrackingCode = trackingCode;
        mTracker = GoogleAnalytics.getInstance(context).newTracker(mTrackingCode);
        // The session ends after 300 seconds without activity.
        mTracker.setSessionTimeout(300L); //seconds or 5 minutes
    }

    public synchronized void trackScreen(String name, Context context) {
        String templateTrackingCode = GlobalPreferences.getInstance().getTrackingCode();
        // A null tracking code from preferences never equals the stored one, so the tracker is
        // recreated on every call.
        if(mTracker == null || !mTrackingCode.equals(templateTrackingCode)){
            initTracker(context, templateTrackingCode);
        }

        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }
}
