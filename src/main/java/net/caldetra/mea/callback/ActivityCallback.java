/*
 * Tracks the most recently created, started or resumed BasicActivity by writing it into the static
 * BasicActivity.mActivity field. Other activity types leave the field unchanged, and so do pause,
 * stop, save and destroy events.
 */
package net.caldetra.mea.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.caldetra.mea.view.activities.BasicActivity;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity != null && activity instanceof BasicActivity) {
			BasicActivity.mActivity = (BasicActivity) activity;
		}
		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (activity != null && activity instanceof BasicActivity) {
			BasicActivity.mActivity = (BasicActivity) activity;
		}
		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (activity != null && activity instanceof BasicActivity) {
			BasicActivity.mActivity = (BasicActivity) activity;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	/**
	 * The field is not cleared here, so it keeps pointing at this activity until another
	 * BasicActivity is created, started or resumed.
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		
	}

}
