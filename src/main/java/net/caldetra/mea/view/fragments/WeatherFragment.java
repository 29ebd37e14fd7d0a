/*
 * Shows a weather forecast list. onStart registers this fragment as a network listener and then,
 * through checkConnection, either requests fresh weather data under a 7-second timeout or, when
 * offline, shows a toast and renders at once. The network reply, the timeout and the offline
 * branch each lead to setData. setData cancels the timeout, unregisters the listener, hides the
 * spinner and parses the weather data held in the global preferences, then shows either the list
 * or an error text.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MeaWeatherFeedHelper;
import net.caldetra.mea.util.manager.MeaConnectionManager;
import net.caldetra.mea.view.adapter.WeatherAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaListView;

public class WeatherFragment extends MeaFragment implements NetworkControllerListener{
	
	private static final String TAG = "WeatherFragment";
	/**
	 * Static, so every WeatherFragment instance shares one name through getName and setName.
	 */
	private static String mName;
	
	private MeaWeatherFeedHelper mFeedHelper;
	private ProgressBar mWeatherProgressCircle;
	private MeaListView mWeatherListView;
	private CountDownTimer mMaxUpdateTimeCounter;
	/**
	 * True only after setData parsed the feed; while set, checkConnection skips both the request
	 * and the offline fallback, and onDestroyView clears it so a new view fetches again.
	 */
	private boolean mWeatherUpdated;
	private static final int MAX_WAITING_TIME = 7000;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.d(TAG, "onCreateView");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.weather_fragment, container,false);
		view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		
		return view;
	}
	
	@Override
	public void onStart(){
		Log.d(TAG, "onStart");
		mGoogleAnalytics.trackScreen("Weather",
				getActivity().getApplicationContext());
		if (!MainMenuFragment.isMenuCreated()) {
			MainMenuFragment.setupMenu();
		}
		
		setTitle(getName());
		
		//find the elements of the layout
		mWeatherProgressCircle = (ProgressBar) getView().findViewById(R.id.weatherProgressCircle);
		mWeatherListView = (MeaListView)getView().findViewById(R.id.weatherListView);
		mWeatherListView.setDividerHeight(0);
		
		//create the weather-feed-helper
		mFeedHelper = new MeaWeatherFeedHelper();
		
		// Only onFinish does work: it fires 7000 ms after start() unless setData cancels the timer
		// first, and then renders whatever data the preferences hold.
		mMaxUpdateTimeCounter = new CountDownTimer(MAX_WAITING_TIME, MAX_WAITING_TIME) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				//not needed
			}
			
			@Override
			public void onFinish() {
				// Guards only the toast against a detached activity; setData runs either way.
				if(mActivity != null && mActivity.getResources() != null)
					Toast.makeText(getActivity(), mActivity.getResources().getString(R.string.weatherUpdateFailed), Toast.LENGTH_LONG).show();
				setData();
			}
		};
		
		mNetworkController.addNetworkListener(this);
		checkConnection();
		
		super.onStart();
	}
	
	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		mWeatherUpdated=false;
		// stop the timeout counter so it does not touch the destroyed view
		if (mMaxUpdateTimeCounter != null) {
			mMaxUpdateTimeCounter.cancel();
		}
		mNetworkController.removeNetworkListener(this);
		super.onDestroyView();
	}

	@Override
	public void onNetworkTaskFinished(final EEventType eventType, Object... results) {
		Log.d(TAG, "*** Weather Data Refreshed ***");
		
		// A "-1" answer or another event type is ignored, which leaves the timeout to call setData
		// after 7000 ms.
		String answer = (String) results[0];
		//update the data only when answer is not "-1"
		if(eventType == EEventType.getWeather && !answer.equals("-1")) {
			setData();
		}
	}
	
	/**
	 * sets the weather data and hide the progress circle
	 */
	private void setData() {
		//stop the timeout counter
		mMaxUpdateTimeCounter.cancel();
		// Together with the cancel above, this detaches both triggers that call setData, the
		// timeout and the network reply.
		mNetworkController.removeNetworkListener(this);
		//hide the progress circle
		mWeatherProgressCircle.setVisibility(View.GONE);
		
		// Parses the data returned by getLastWeatherData rather than the reply itself, so the
		// offline and timeout paths also render whatever is stored there.
		if(mFeedHelper.parseWeatherFeed(mGlobalPreferences.getLastWeatherData())) {
			//create and set weather-adapter
			WeatherAdapter weatherAdapter = new WeatherAdapter(mActivity, R.layout.item_weather, mFeedHelper);
			mWeatherListView.setVisibility(View.VISIBLE);
			mWeatherListView.setAdapter(weatherAdapter);
			mWeatherUpdated = true;

		} else {
			// A failed parse shows this error text instead of the list.
			MeaLightTextView weatherError = (MeaLightTextView)getView().findViewById(R.id.weatherError);
			weatherError.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * check if we are online to update weather-data
	 */
	private void checkConnection() {
		// mWeatherUpdated also gates the else branch, so a restart after a successful load neither
		// requests nor toasts and keeps the existing list.
		if (MeaConnectionManager.getInstance().isNetworkConnected() && !mWeatherUpdated) {
			//show the spinner
			mWeatherProgressCircle.setVisibility(View.VISIBLE);
			mNetworkController.handleRequest(EEventType.getWeather);
			mMaxUpdateTimeCounter.start();
		} else {
			if(!mWeatherUpdated) {
				Toast.makeText(getActivity(), mActivity.getResources().getString(R.string.weatherNoNetwork), Toast.LENGTH_LONG).show();
				setData();
			}
		}
	}
	
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}
}
