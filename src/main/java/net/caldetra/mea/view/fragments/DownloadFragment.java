/*
 * Runs a fixed set of four download requests through the shared network controller while a
 * progress circle shows, then swaps in the login screen once every request has reported success.
 * onCreateView gets the singletons and an empty task list. onStart looks up the text and progress
 * views. onResume registers this fragment as listener and starts the requests, and onPause
 * unregisters it and kills whatever is still pending. onNetworkTaskFinished removes each
 * successful type from the list and stores the numbers returned by the two version requests; a -1
 * result stops the run with a failure message.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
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
import net.caldetra.mea.util.manager.MeaConnectionManager;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class DownloadFragment extends MeaFragment implements NetworkControllerListener {
    private static final String mTAG = "DownloadFragment";
    private MeaLightTextView mDownloadText;
    /**
     * Static, so every instance shares one name; setName on any instance changes what getName
     * returns for all of them.
     */
    private static String mName;
    /**
     * Holds the requests still outstanding: entries leave the list only on success, so it doubles
     * as the set of tasks to kill on pause.
     */
    private List<EEventType> mDownloadTasks;
    private NetworkController mNetworkController;
    private MeaConnectionManager mMeaConnectionManager;
    private ProgressBar mNetworkProgressCircle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        mMeaConnectionManager = MeaConnectionManager.getInstance();
        mNetworkController = NetworkController.getInstance();
        // Created here because onResume, which runs after onCreateView, fills and reads this list
        // through getData.
        mDownloadTasks = new ArrayList<EEventType>();
        return inflater.inflate(R.layout.download_fragment, container, false);
    }

    private void createTaskList() {
        mDownloadTasks.clear();
        mDownloadTasks.add(EEventType.getOfflineData);
        mDownloadTasks.add(EEventType.getOfflineDataVersion);
        mDownloadTasks.add(EEventType.getMembers);
        mDownloadTasks.add(EEventType.getMemberVersion);
    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        // Looked up in onStart, after onCreateView has returned the view, so that getData in
        // onResume can already write the no-network message into them.
        mDownloadText = (MeaLightTextView) getView().findViewById(R.id.downloadText);
        mNetworkProgressCircle = (ProgressBar) getView().findViewById(R.id.networkProgressCircle);
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(mTAG, "onResume");
        // Registered before getData issues the requests, so their results are delivered to this
        // fragment.
        mNetworkController.addNetworkListener(this);
        getData();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(mTAG, "onPause");
        mNetworkController.removeNetworkListener(this);
        // Kills only the entries still in the list, the unfinished ones; the next onResume
        // rebuilds all four through createTaskList.
        killTasks();
        super.onPause();
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // data[0] must be a String holding an integer, or parseInt throws; -1 marks failure, and
        // any other value is taken as the result for that type.
        int result = Integer.parseInt((String) data[0]);
        // Results for types not in the list, such as other screens' requests or tasks already
        // finished, are ignored.
        if (mDownloadTasks.contains(type)) {
            // A failed type stays in the list, so afterDownload is never reached in this run; only
            // the next onResume starts a new attempt.
            if (result == -1) {
                mDownloadText.setText(getResources().getString(R.string.synchronizationFailed));
                mNetworkProgressCircle.setVisibility(View.GONE);
                Log.e("DownloadFragment", "Synchronization failed - type: " + type);
            } else {
                mDownloadTasks.remove(type);
                updateVersion(type, result);
                // For example, four successes shrink the list 4, 3, 2, 1, 0, and the switch to
                // login happens once, on the last one.
                if (mDownloadTasks.size() == 0) {
                    afterDownload();
                }
            }
        }
    }

    private void getData(){
        if (mMeaConnectionManager.isNetworkConnected()){
            createTaskList();
            startTasks();
        }else{
            mDownloadText.setText(getResources().getString(R.string.noNetwork));
            mNetworkProgressCircle.setVisibility(View.GONE);
        }
    }

    private void startTasks() {
        for (int IndexForTasks = 0; IndexForTasks < mDownloadTasks.size(); IndexForTasks++) {
            mNetworkController.handleRequest(mDownloadTasks.get(IndexForTasks));
        }
    }
    private void killTasks() {
        for (int IndexForTasks = 0; IndexForTasks < mDownloadTasks.size(); IndexForTasks++) {
            mNetworkController.killTask(mDownloadTasks.get(IndexForTasks));
        }
    }

    private void updateVersion(EEventType type, int version) {
        switch (type){
            // Only the two version requests store their result; the data requests' results are
            // dropped by the default branch.
            case getOfflineDataVersion:
                mGlobalPreferences.setVersionOffline(version);
                break;
            case getMemberVersion:
                mGlobalPreferences.setVersionMember(version);
                break;
            default:
                break;
        }
    }

    private void afterDownload(){
        // Clears the first-sync flag, then replaces the content of mainView with a new
        // LoginFragment, without adding a back stack entry.
        mGlobalPreferences.setFirstSync(false);
        LoginFragment loginFragment = new LoginFragment();
        getFragmentManager().beginTransaction().replace(R.id.mainView, loginFragment).commit();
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
