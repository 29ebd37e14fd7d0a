/*
 * Runs the startup configuration step and then hands over to DownloadFragment. While configuration
 * is not complete, onResume registers for network results and asks NetworkController for each task
 * in mConfigurationTasks, provided a network is connected. onNetworkTaskFinished removes each task
 * that succeeds, and once the list is empty it either starts a 15 s timer or moves on straight
 * away, depending on MeaConferenceWlanManager.checkConditions(). When the timer finishes, a WLAN
 * popup is shown and dismissing it moves on. onPause stops the timer and any outstanding tasks, so
 * leaving the screen part-way means the work starts again on the next resume.
 */
package net.caldetra.mea.view.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaConferenceWlanManager;
import net.caldetra.mea.util.manager.MeaConnectionManager;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class ConfigurationFragment extends MeaFragment implements NetworkControllerListener{

    private static final String mTAG = "ConfigurationFragment";

    /**
     * Static, so every instance of this fragment shares one name.
     */
    private static String mName;

    private MeaConnectionManager mMeaConnectionManager;
    private NetworkController mNetworkController;
    private MeaConferenceWlanManager mProvidedWlan;

    private List<EEventType> mConfigurationTasks;

    private MeaLightTextView mConfigurationText;
    private ProgressBar mNetworkProgressCircle;

    private static final int WLAN_POPUP_DELAY = 15000;
    private CountDownTimer mCountDownToWlan;
    private boolean mConfigurationComplete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        mConfigurationTasks = new ArrayList<>();
        mMeaConnectionManager = MeaConnectionManager.getInstance();
        mNetworkController = NetworkController.getInstance();
        mProvidedWlan = MeaConferenceWlanManager.getInstance();
        // The tick interval equals the total duration, so onTick does no real work and onFinish
        // fires once, 15000 ms after start(), to finish configuration.
        mCountDownToWlan = new CountDownTimer(WLAN_POPUP_DELAY, WLAN_POPUP_DELAY) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                configurationFinished();
            }
        };
        return inflater.inflate(R.layout.configuration_fragment,container, false);
    }

    private void createTaskList() {
        mConfigurationTasks.clear();

        mConfigurationTasks.add(EEventType.getConfiguration);
        mConfigurationTasks.add(EEventType.getConfigVersion);
    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        mConfigurationText = (MeaLightTextView) getView().findViewById(R.id.synchronizationText);
        mNetworkProgressCircle = (ProgressBar) getView().findViewById(R.id.networkProgressCircle);
        super.onStart();
    }

    @Override
    public void onResume() {
        // Once configuration has finished, a later resume skips the requests and goes straight to
        // the hand-over.
        if(!mConfigurationComplete) {
            mNetworkController.addNetworkListener(this);
            getConfiguration();
        }else {
            afterConfiguration();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(mTAG, "onPause");
        // The listener, the timer and the pending requests are all released here, so no result or
        // timer can act on a paused fragment.
        mNetworkController.removeNetworkListener(this);
        mCountDownToWlan.cancel();
        killTasks();
        super.onPause();
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // This is parsed before the type check, so every event delivered to this listener must
        // carry a numeric string in data[0], or parseInt throws.
        final int result = Integer.parseInt((String) data[0]);

        if (mConfigurationTasks.contains(type)) {

            // On failure the task stays in the list, so the hand-over never happens until a new
            // resume rebuilds the list and sends the requests again.
            if (result == -1) {
                mConfigurationText.setText(getResources().getString(R.string.synchronizationFailed));
                mNetworkProgressCircle.setVisibility(View.GONE);
                Log.e(mTAG,"Configuration failed - type: " + type);
            } else {

                // This removes the element by its enum value, not by index. With two tasks, the
                // first success leaves size 1 and the second leaves 0, which triggers the
                // completion branch.
                mConfigurationTasks.remove(type);
                updateVersion(type, result);

                if (mConfigurationTasks.size() == 0 ) {
                    // When the WLAN conditions hold, the timer delays completion. Otherwise the
                    // flag is set before afterConfiguration, because that method only navigates
                    // when the flag is true.
                    if(mProvidedWlan.checkConditions()) {
                        mCountDownToWlan.start();
                    }else{
                        mConfigurationComplete = true;
                        afterConfiguration();
                    }
                }
            }
        }
    }

    private void startTasks() {
        // Each task is sent as its own request. Results arrive later through
        // onNetworkTaskFinished.
        for (int IndexForTasks = 0; IndexForTasks < mConfigurationTasks.size(); IndexForTasks++) {
            mNetworkController.handleRequest(mConfigurationTasks.get(IndexForTasks));
        }
    }

    private void killTasks() {
        // Only tasks still in the list are killed, since finished ones were removed as their
        // results came in.
        for (int IndexForTasks = 0; IndexForTasks < mConfigurationTasks.size(); IndexForTasks++) {
            mNetworkController.killTask(mConfigurationTasks.get(IndexForTasks));
        }
    }

    private void updateVersion(EEventType type, int version) {
        // Only the config version result is stored. For getConfiguration the parsed result is
        // ignored here.
        switch (type) {

            case getConfigVersion:
                mGlobalPreferences.setVersionConfig(version);
                break;

            default:
                break;
        }
    }

    private void getConfiguration() {
        if (!(mMeaConnectionManager.isNetworkConnected())) {

            mConfigurationText.setText(getResources().getString(R.string.noNetwork));
            mNetworkProgressCircle.setVisibility(View.GONE);

        } else {

            // This resets the flag so that results from the new requests decide completion afresh.
            mConfigurationComplete = false;
            createTaskList();
            startTasks();
        }
    }

    private void showWlanNotice() {
        if(mProvidedWlan.checkConditions()) {
            // The first listener continues to the download screen and the second opens the system
            // Wi-Fi selector without continuing. Cancelling the dialog also continues.
            mProvidedWlan.showWlanPopup(mActivity,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterConfiguration();
                        }
                    },
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMeaConnectionManager.openWifiNetworkSelector();
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            afterConfiguration();
                        }
                    });
        }else {

            afterConfiguration();
        }
    }

    /**
     * Called when the timer finishes. It sets the flag first so that the afterConfiguration calls
     * reachable from the popup actually navigate.
     */
    private void configurationFinished() {
        mConfigurationComplete = true;
        showWlanNotice();
    }

    private void afterConfiguration() {
        // This guard lets several callers (onResume, the dialog buttons, task results) call this
        // method while only a completed configuration replaces the fragment.
        if (mConfigurationComplete) {
            mNetworkController.removeNetworkListener(this);
            DownloadFragment downloadFragment = new DownloadFragment();
            getFragmentManager().beginTransaction().replace(R.id.mainView, downloadFragment).commit();
        }
    }
}
