// Stand-in for Google Maps SDK's GoogleMap: draws nothing, keeps markers and camera state for tests.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private LatLng mCameraTarget;
    private float mCameraZoom;

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            mCameraTarget = update.target;
        }
        mCameraZoom = update.zoom;
    }

    /**
     * Jumps without animating.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Ignored here; the real map shows a my-location layer and needs location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public float getCameraZoom() {
        return mCameraZoom;
    }
}
