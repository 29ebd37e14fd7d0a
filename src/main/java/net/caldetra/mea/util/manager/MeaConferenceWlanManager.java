/*
 * Decides whether to show the conference Wi-Fi information dialog, and shows it. The decision
 * needs Wi-Fi enabled, the pop-up preference on, the user within 1000 m of the stored conference
 * coordinates and today being a conference day in the database. Position comes from the shared
 * location manager, which has a fix only after startLocationTrackingForWlanPopup has enabled
 * tracking and an update has arrived. Until then the position check passes.
 */
package net.caldetra.mea.util.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Formats;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.DayComparator;

public class MeaConferenceWlanManager {

    private static MeaConferenceWlanManager sInstance;

    private MeaConnectionManager mMeaConnectionManager = MeaConnectionManager.getInstance();
    private MeaLocationManager mMeaLocationManager = MeaLocationManager.getInstance();
    private GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();

    public static MeaConferenceWlanManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaConferenceWlanManager();
        }

        return sInstance;
    }

    private MeaConferenceWlanManager() {
    }

    /**
     * The logged "Already Displayed" flag is not part of the result. Building the log message
     * calls checkCurrentLocation and checkDay, so each runs twice per call.
     */
    public boolean checkConditions(){
        Log.d("Wifi Conditions", "**************WIFI**************"+
                "\nWifi Available: " + Utils.booleanToString(mMeaConnectionManager.isWifiEnabled()) +
                "\nWlan Popup Enabled: "+ Utils.booleanToString(mGlobalPreferences.getWlanPopUpEnabled()) +
                "\nCheck Location: "+Utils.booleanToString(checkCurrentLocation()) +
                "\nCheck Day: " + Utils.booleanToString(checkDay()) +
                "\nAlready Displayed: "+ Utils.booleanToString(mGlobalPreferences.getWlanPopUpShown()) +
                "\n**************WIFI**************");
        return mMeaConnectionManager.isWifiEnabled() && mGlobalPreferences.getWlanPopUpEnabled() && checkCurrentLocation() && checkDay();
    }

    public void showWlanPopup(Activity activity, DialogInterface.OnClickListener positiveClick,
                              DialogInterface.OnClickListener negativeClick,
                              DialogInterface.OnCancelListener onCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(Utils.prepareContent(mGlobalPreferences.getWlanInfo()))
                .setPositiveButton(activity.getResources().getString(R.string.wlanPopUpOk), positiveClick)
                .setNegativeButton(activity.getResources().getString(R.string.wlanPopUpConnect), negativeClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();

        // The pop-up is marked as shown as soon as the dialog is displayed, before the user
        // presses any button.
        mGlobalPreferences.setWlanPopUpShown(true);
    }

    public boolean checkCurrentLocation() {

        // Without GPS or location permission the position can't be checked, so the user is treated
        // as being at the conference.
        if (!mMeaLocationManager.isGPSAvailable()) {
            return true;
        }

        //without a conference location the user can't be at the conference
        if ( mGlobalPreferences.getLocationLat().isEmpty() || mGlobalPreferences.getLocationLon().isEmpty() ) {
            return false;
        }

        LatLng location =
                mMeaLocationManager.createLatLngFromString(mGlobalPreferences.getLocationLat(), mGlobalPreferences.getLocationLon());

        // Location.distanceTo works in metres, so the perimeter is 1000 m. With no fix yet,
        // isAtLocation also returns true.
        return mMeaLocationManager.isAtLocation(location, 1000);
    }

    public boolean checkDay(){

        List<Day> daysList = DatabaseController.getDaoSession().getDayDao().queryBuilder().list();
        Collections.sort(daysList, new DayComparator());
        // Today is formatted with DAY_FORMAT so that equals can match the stored day_date strings.
        // A day stored in any other format never matches.
        String today = Formats.DAY_FORMAT.format(new Date());

        for (int IndexForDays = 0; IndexForDays < daysList.size(); IndexForDays++) {
            //Compares Days as String, so both need to be in the same format
            if (daysList.get(IndexForDays).getDay_date().equals(today)) {
                return true;
            }
        }
        return false;
    }

    public void startLocationTrackingForWlanPopup() {

        // Tracking starts only when GPS is available. Without GPS, checkCurrentLocation skips the
        // distance test anyway.
        if (mMeaLocationManager.isGPSAvailable()) {
            mMeaLocationManager.enableLocationTracking();
        }
    }
}
