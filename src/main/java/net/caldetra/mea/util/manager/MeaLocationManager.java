/*
 * Tracks the device position from both the GPS and network providers in a singleton, and answers
 * distance questions about it. Fine and coarse location permission are checked once, when the
 * instance is first built. Without both, init never runs, and every tracking method that checks
 * the flag does nothing. The latest fix is held in a static field written by the listener created
 * in init, and one optional CurrentLocationListener is told of each update. Distances stay unknown
 * until enableLocationTracking has been called and an update has arrived.
 */
package net.caldetra.mea.util.manager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;

import net.caldetra.mea.Main;
import net.caldetra.mea.interfaces.CurrentLocationListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;

public class MeaLocationManager {

    /**
     * Shared latest fix. Null means unknown, and getDistanceTo then reports -1.
     */
    private static Location mCurrentLocation;

    private static MeaLocationManager sInstance;

    private CurrentLocationListener mCurrentLocationListener;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

    private boolean mPermissionsGranted;

    public static MeaLocationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaLocationManager();
        }

        return sInstance;
    }

    private MeaLocationManager() {
        // The permission flag is computed only here, in the singleton's constructor, so a
        // permission granted afterwards is not seen.
        mPermissionsGranted = Utils.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) && Utils.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (mPermissionsGranted) {
            init();
        }
    }

    /**
     * Only one listener is held, and setting a new one replaces the previous one.
     */
    public void setCurrentLocationListener(CurrentLocationListener currentLocationListener) {
        this.mCurrentLocationListener = currentLocationListener;
    }

    public void removeCurrentLocationListener(CurrentLocationListener currentLocationListener) {
        // Clears the listener only if the given one is the one held, so a caller can't remove a
        // listener that replaced its own.
        if (this.mCurrentLocationListener == currentLocationListener) {
            this.mCurrentLocationListener = null;
        }
    }

    public void enableLocationTracking() {
        if (mPermissionsGranted) {

            // No fix until onLocationChanged receives the first update; until then getDistanceTo
            // reports unknown.
            mCurrentLocation = null;

            // Both providers feed the same listener, at most every 1000 ms with no minimum
            // distance, so the fix is whichever provider reported last.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mLocationListener);
        }
    }

    public void disableLocationTracking() {
        if (mPermissionsGranted) {
            mLocationManager.removeUpdates(mLocationListener);
            mCurrentLocation = null;
        }
    }

    public boolean isGPSAvailable() {
        // Reports only whether the GPS provider is enabled, not whether a fix exists.
        return mPermissionsGranted ? mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
    }

    public void openGPSSettings() {
        if (mPermissionsGranted) {
            BasicActivity.mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public Location getUserLocation() {
        return mCurrentLocation;
    }

    public float getDistanceTo(LatLng destination) {
        // -1 means unknown. It is returned when GPS is off, when permission is missing, or when no
        // fix has arrived; otherwise the result is in metres from Location.distanceTo.
        float distance = -1;

        if (isGPSAvailable()) {
            Location destinationLocation = new Location("gps");
            destinationLocation.setLatitude(destination.latitude);
            destinationLocation.setLongitude(destination.longitude);
            if (mCurrentLocation != null) {
                distance = mCurrentLocation.distanceTo(destinationLocation);
            }
        }

        return distance;
    }

    public boolean isAtLocation(LatLng locationAddress, float perimeter) {
        float distance = getDistanceTo(locationAddress);
        // An unknown distance counts as inside the perimeter, so with no fix the answer is true.
        // For example, 1200 m with a perimeter of 1000 gives false.
        return (distance == -1) ? true : distance < perimeter;
    }

    public LatLng createLatLngFromString(String lat, String lng) {
        // Parsing through Float narrows the coordinates to float precision. A non-numeric string
        // throws NumberFormatException.
        return new LatLng(Float.valueOf(lat), Float.valueOf(lng));
    }

    private void init() {
        mLocationManager = (LocationManager) Main.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        mLocationListener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("LocationManager", "StatusChanged" + provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d("LocationManager", "ProviderEnabled " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d("LocationManager", "ProviderDisabled " + provider);
            }

            @Override
            public void onLocationChanged(Location location) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();

                Log.d("LocationManager", "LocationChanged lat: " + Double.toString(lat) + " lon: " + Double.toString(lon));
                // Writes into the shared fix, creating it on the first update.
                // disableLocationTracking removes this listener before setting the fix to null.
                if (mCurrentLocation == null) {
                    mCurrentLocation = new Location("gps");
                }
                // Only latitude and longitude are copied into the shared fix, not the update's
                // accuracy, provider or time.
                mCurrentLocation.setLatitude(lat);
                mCurrentLocation.setLongitude(lon);

                if (MeaLocationManager.this.mCurrentLocationListener != null) {
                    MeaLocationManager.this.mCurrentLocationListener.currentLocationLocated(mCurrentLocation);
                }
            }
        };
    }
}
