/*
 * Shows one location on a Google map inside a child fragment and, while resumed, switches the
 * hosting activity between portrait and landscape from accelerometer readings. The constructor
 * supplies the position, title and zoom that onStart later uses for the title bar, marker and
 * camera. onCreateView builds the sensor listener, onResume registers it and onPause unregisters
 * it, so orientation changes only while the fragment is in the foreground. onDestroyView returns
 * the activity to portrait and re-enables the menu button that onStart disabled.
 */
package net.caldetra.mea.view.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaLocationManager;

public class MapFragment extends MeaFragment {
    private static final String mTAG = "Mea MapFragment";
    private GoogleMap mGoogleMap;
  
    private MeaLocationManager mLocationManager;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SensorEventListener mSensorEventListener;
    /**
     * Starts as true, so the landscape branch cannot fire until the portrait branch has run once.
     */
    private boolean mIsLandscape = true;
    
    private LatLng mCurrentAddress;
    private String mLocationName;
    private float mZoomFactor;
	/**
	 * Static, so every MapFragment instance reads and writes the same name.
	 */
	private static String mName;
        
	public MapFragment() {

	}

	/**
	 * These three values are only read in onStart, for the title, the marker and the camera.
	 */
	public MapFragment(LatLng currentAddress, String location, float zoomFactor) {
		mCurrentAddress = currentAddress;
		mLocationName = location;
		mZoomFactor = zoomFactor;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");

        final RelativeLayout mapLayout = (RelativeLayout) inflater.inflate(R.layout.map_fragment, container, false);
     
        mSensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mLocationManager = MeaLocationManager.getInstance();

        mSensorEventListener = new SensorEventListener() {
			
			@Override
			public void onSensorChanged(SensorEvent event) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				
        		// Landscape is taken when |x| beats both the signed y and |z|, and only on a
        		// change from portrait. For example, x = -9, y = 1 and z = 2 passes, and because x
        		// < 0 the activity is requested in reverse landscape.
        		if(Math.abs(x) > y && Math.abs(x) > Math.abs(z) && mIsLandscape == false) {    
    				mIsLandscape = true;
        			mapLayout.findViewById(R.id.titlebarLayout).setVisibility(View.GONE);
        			
        			if(Math.abs(x) > y && Math.abs(x) > Math.abs(z) && x < 0) {
        				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        			}
        			if(Math.abs(x) > y && Math.abs(x) > Math.abs(z) && x >= 0) {
        				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        			}
        			
        		}
        		
        		// Because && binds tighter than ||, the first clause switches to portrait whenever
        		// y dominates, on every event. The second clause covers a device lying flat, and
        		// it applies only while in landscape. For example, x = 0.5, y = 0.5 and z = 9.8
        		// give 0.8·9.8 = 7.84, which beats both 0.5 values.
        		if(y > Math.abs(x) && y > Math.abs(z) ||  Math.abs(z) * 0.8 > y && ((Math.abs(z) * 0.8) > Math.abs(x) && mIsLandscape == true)) {
        			mIsLandscape = false;
        			mapLayout.findViewById(R.id.titlebarLayout).setVisibility(View.VISIBLE);
        			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        		}
				
			}
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
        
        return mapLayout;
    }

    @Override
    public void onStart() {
    	Log.d(mTAG, "onStart");
		GA.getInstance().trackScreen("Map", getActivity().getApplicationContext());
        setTitle(mLocationName);
        enableBackButton();
        disableMenuButton();
        // A new map child fragment replaces the previous one on each start.
        final TouchableMapFragment mapFragment = new TouchableMapFragment();
        mapFragment.setListener(null);
        getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
        
		// Only warns the user; the map is still set up below.
		if(!mLocationManager.isGPSAvailable()) {
			Toast.makeText(mActivity, mActivity.getResources().getString(R.string.noGPS), Toast.LENGTH_SHORT).show();
		}
		
        // Poll until the map is available, then set it up
        final Handler updateHandler = new Handler();
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                // getMap gives null until the map is ready, so the runnable reposts itself every
                // 1000 ms until it gets a map.
                mGoogleMap = mapFragment.getMap();
                if (mGoogleMap == null) {
                	updateHandler.postDelayed(this, 1000);
                } else {
                    mGoogleMap.setMyLocationEnabled(true);
                    
                    mGoogleMap.addMarker(new MarkerOptions()
                    	.position(mCurrentAddress)
                    	.title(mLocationName));
                    // The camera jumps to the location, and the animated zoom then targets the
                    // same zoom factor.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurrentAddress, mZoomFactor));
                    // Zoom in, animating the camera.
                    mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(mZoomFactor));
                }
            }
        };
        // Makes the first attempt synchronously, so no delay occurs when the map is already
        // available.
        updater.run();
              
        super.onStart();
    }

    @Override
    public void onResume() {
    	Log.d(mTAG, "onResume");
    	// Paired with the unregister call in onPause, so sensor events arrive only while the
    	// fragment is resumed.
    	mSensorManager.registerListener(mSensorEventListener, mAccelerometer ,SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }
    
    @Override
    public void onPause() {
    	Log.d(mTAG, "onPause");
        mSensorManager.unregisterListener(mSensorEventListener);
        super.onPause();
    }
    
    @Override
    public void onDestroyView() {
    	Log.d(mTAG, "onDestroyView");
    	// Forces portrait so the next screen does not inherit a landscape orientation set by the
    	// sensor listener.
    	mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        enableMenuButton();
        super.onDestroyView();
    }

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName=name;		
	}

}
