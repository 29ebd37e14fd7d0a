/*
 * Shows an error screen that hides the navigation controls, toasts a string resource and, after
 * 2.5 seconds, switches the activity to LoginFragment. The one-argument constructor sets the
 * message id and creates the timer, onResume starts it and onPause cancels it.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.util.Log;

public class ErrorFragment extends MeaFragment{
    private static final String TAG = "MeaErrorFragment";
    /**
     * Milliseconds; used both as total time and tick interval, since only onFinish does anything.
     */
    private static final long REDIRECT_TO_START_TIME = 2500L;

    private CountDownTimer mTransitionTimer;
    private String mName;
    private int mErrorMessageId;


    /**
     * Leaves the timer null and the message id 0; onResume needs both, so only the one-argument
     * constructor sets the fragment up for display.
     */
    public ErrorFragment() {

    }

    public ErrorFragment(int errorMessageID) {
        mErrorMessageId = errorMessageID;
        mTransitionTimer = new CountDownTimer(REDIRECT_TO_START_TIME, REDIRECT_TO_START_TIME) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // Switches to login with false passed as the second argument.
                mActivity.changeFragment(new LoginFragment(), false);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        final View layout = inflater.inflate(R.layout.error_fragment, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return layout;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        mActivity.hideMenu();
        disableBackButton();
        disableCloseButton();
        disableMultiPurposeButton();
        disableMenuButton();
        // start() restarts the full 2.5 s on each resume, and onPause cancels it, so the switch
        // happens only after 2.5 s of uninterrupted display.
        mTransitionTimer.start();

        Toast.makeText(mActivity, mActivity.getResources().getString(mErrorMessageId), Toast.LENGTH_SHORT).show();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        mTransitionTimer.cancel();
        super.onPause();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        this.mName = name;
    }
}
