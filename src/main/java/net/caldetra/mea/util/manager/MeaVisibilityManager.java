package net.caldetra.mea.util.manager;

import android.app.ActivityManager;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.LoginFragment;

public class MeaVisibilityManager {
    private static MeaVisibilityManager sInstance;

    private TimerTask mBackgroundCheckTask;
    private Timer mBackgroundCheckTimer;

    /**
     * All times are in milliseconds: 2 s transition window, 5 s polling interval, 10 min reset
     * threshold.
     */
    private final long ACTIVITY_TRANSITION_TIME = 2000; // 2 Sekunden Transitionstime
    private final long BACKGROUND_CHECK_TIME = 5000; //5000 = 5 Sekunden
    private final long BACKGROUND_RESET_TIME = 600000; // 600000 = 10 Minuten

    // Start Zeit vom BackgroundCheckTimer
    private long mStartTime = 0;

    // End Zeit vom BackgroundCheckTimer
    private long mEndTime = 0;

    //Variable die zum checken ist, ob
    //die App sich im Hintergrund befindet oder nicht
    private boolean mIsInBackground;

    private MeaUpdateManager mUpdateManager;

    private boolean mBackgroundCodeEnabled = false;

    public static MeaVisibilityManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaVisibilityManager();
        }

        return sInstance;
    }

    private MeaVisibilityManager() {
        mUpdateManager = new MeaUpdateManager(null);
    }

    /**
     * Check if Background Check Timer and Task is valid and running
     */
    public boolean isBackgroundCheckRunning() {
        // Becomes false after endAppVisibilityTask, which cancels the timer and task and clears the
        // references.
        if (mBackgroundCheckTask != null && mBackgroundCheckTimer != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method returns if the application is in background, as last detected
     * by the visibility task
     *
     * @return if Application is in BackGround
     */
    public boolean isInBackGround() {
        return mIsInBackground;
    }

    /**
     * Method for returning the Time the App was in Background
     *
     * @return timeInBackGround (<mEndTime> - <mStartTime> If both classvariables not 0 otherwise 0
     */
    public long getTimeInBackground() {
        // Stays 0 until both a start and a stop time are recorded: start 10000, end 15500 gives
        // 5500 ms.
        long timeInBackGround = 0;

        if (mEndTime != 0 && mStartTime != 0) {
            timeInBackGround = mEndTime - mStartTime;
        }

        return timeInBackGround;
    }

    /**
     * Method starting the Background Check Timer to identify
     * if the App leaves the Front and gets into Background
     */
    public void startBackgroundCheckTimer() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Method to stop the Background Check Timer
     * by storing the end time
     */
    public void stopBackgroundCheckTimer() {
        mEndTime = System.currentTimeMillis();
    }

    /**
     * Method checks if the time in background is over
     * ACTIVITY_TRANSITION_TIME; if so it calls the backFromBackgroundTasks() method
     * to perform some important Requests and Tasks
     */
    public void checkForTimeInBackground() {
        long timeInBackGround = getTimeInBackground();

        // Gaps of 2000 ms or less count as switches between activities, not time in background.
        if (timeInBackGround > ACTIVITY_TRANSITION_TIME) {
            // Integer division happens before the float conversion: 5500 ms logs as 5.0 seconds.
            float seconds = (timeInBackGround / 1000);
            Log.d("Detection", "***************** App Back From Background *****************\n" +
                    "App Was In Background For: " + Float.toString(seconds) + " Seconds\n" +
                    "************************************************************");

            // Tasks Update Call
            backFromBackgroundTasks();

            // The login screen replaces the content only after more than 10 minutes, with the flag
            // set and the mainView container present.
            if (timeInBackGround > BACKGROUND_RESET_TIME) {
                if (mBackgroundCodeEnabled) {
                    Log.d("Detection", "*** App Was Too Long in Background - Reset Entry Point ***");
                    RelativeLayout fragmentContainer = (RelativeLayout) BasicActivity.mActivity.findViewById(R.id.mainView);
                    if (fragmentContainer != null) {
                        LoginFragment loginFragment = new LoginFragment();
                        BasicActivity.mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.mainView, loginFragment).commit();
                    }
                }
            }
        }
    }

    public void startAppVisibilityTask() {
        // Runs on the Timer thread; it checks whether this app's process is in the foreground.
        mBackgroundCheckTask = new TimerTask() {
            @Override
            public void run() {
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(processInfo);
                mIsInBackground = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        };

        // Polls immediately, then every 5 s; a second call overwrites the references without
        // cancelling the earlier timer.
        mBackgroundCheckTimer = new Timer();
        mBackgroundCheckTimer.schedule(mBackgroundCheckTask, 0, BACKGROUND_CHECK_TIME);
    }

    public void endAppVisibilityTask() {
        // Reset so isInBackGround reports foreground once polling stops.
        mIsInBackground = false;
        if (mBackgroundCheckTask != null) {
            mBackgroundCheckTask.cancel();
            mBackgroundCheckTask = null;
        }
        if (mBackgroundCheckTimer != null) {
            mBackgroundCheckTimer.cancel();
            mBackgroundCheckTimer = null;
        }
    }

    /**
     * Method executes update or other necessary tasks after
     * the application is back from background (after a given time span)
     */
    private void backFromBackgroundTasks() {
        // Refreshes offline data, then configuration.
        mUpdateManager.checkUpdate(EEventType.getOfflineData);
        mUpdateManager.checkUpdate(EEventType.getConfiguration);
    }
}
