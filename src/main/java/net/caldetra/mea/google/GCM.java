/*
 * init first reads a saved registration id. Only when none is stored and Google Play services are
 * available does it register with GoogleCloudMessaging on a background thread. On success,
 * onPostExecute runs on the main thread, saves the id, sets the static sRegID and then asks
 * Session to refresh. Failures are only logged and leave sRegID null until a later init.
 */
package net.caldetra.mea.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.activities.MainActivity;

/**
 * Registers the device for push messages once and keeps the registration id in SharedPreferences.
 * A new id is sent to the server through Session.updateSessionIDRelatedFunctions (PushRequest).
 */
public class GCM {

    private static final String TAG = "GCM";
    private static final String PREFS_NAME = "net.caldetra.mea.gcm";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Static and shared by every instance; null until init loads or obtains an id.
     */
    private static String sRegID;

    private final MainActivity mActivity;

    public GCM(MainActivity activity) {
        mActivity = activity;
    }

    public static String getGCMRegID() {
        return sRegID;
    }

    public void init() {
        final SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sRegID = prefs.getString(PROPERTY_REG_ID, null);
        // A saved id skips registration, so registration runs only until one id has been stored.
        if (sRegID != null || !checkPlayServices()) {
            return;
        }
        final Context context = mActivity.getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                } catch (IOException e) {
                    Log.w(TAG, "register failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String regID) {
                if (regID != null) {
                    // commit writes synchronously, so the id is on disk for the next init before
                    // Session is updated.
                    prefs.edit().putString(PROPERTY_REG_ID, regID).commit();
                    sRegID = regID;
                    // Runs after sRegID is assigned, so getGCMRegID already returns the new id
                    // during the update.
                    Session.getInstance().updateSessionIDRelatedFunctions();
                }
            }
        }.execute();
    }

    /**
     * Only logs the result code when services are missing and shows no dialog; init then skips
     * registration.
     */
    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google Play services not available: " + resultCode);
        }
        return resultCode == ConnectionResult.SUCCESS;
    }
}
