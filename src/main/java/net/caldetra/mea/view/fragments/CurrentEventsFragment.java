/*
 * Shows the sessions currently running as a list read from the local database, with a text shown
 * instead when there are none. Each onStart builds a fresh adapter and starts a self-reposting
 * Runnable that reloads the list at once and then every mUpdateTime ms. onStop removes that
 * Runnable. A finished getOfflineData network task also triggers a reload unless it reports "-1".
 * The network listener is added in onStart but removed only in onDestroy, so results can still
 * refresh the list while the fragment is stopped.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.CurrentEventsListViewAdapter;

public class CurrentEventsFragment extends MeaFragment implements NetworkControllerListener{

    private static final String TAG = "Mea CurrentEventsFragment";

    /**
     * Static, so every instance of this fragment shares one name.
     */
    private static String mName;

    private CurrentEventsListViewAdapter mEventAdapter;
    private ListView mEventList;

    private int mUpdateTime = 60000; // 60 sec
    private TextView mNoEventsText;
    private Handler mUpdateHandler;
    private Runnable mUpdater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.current_events,container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");

        // The main menu is built on demand if this screen is reached before it exists.
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }

        mGoogleAnalytics.trackScreen("Current Sessions", getActivity().getApplicationContext());
        setTitle(getName());
        disableBackButton();
        mNetworkController.addNetworkListener(this);
        // The list is looked up through the activity's view hierarchy, not the fragment's view.
        mEventList = (ListView) getActivity().findViewById(R.id.currentEventsList);

        //Divider
        mEventList.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        mEventList.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));

        mEventAdapter = new CurrentEventsListViewAdapter(
                getActivity(), R.layout.item_event, getFragmentManager());
        mNoEventsText = (TextView) getView().findViewById(R.id.noCurrentEventsTextView);
        mNoEventsText.setTextColor(mGlobalPreferences.getLighterContentTextColor());
        updateView();
        startUpdateTimer();
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mUpdateHandler != null) {
            mUpdateHandler.removeCallbacks(mUpdater);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestr");
        mNetworkController.removeNetworkListener(this);
        super.onDestroy();
    }

    public void updateView(){
        // This reloads the adapter's data from the database first, so getCount reflects the
        // current rows. The list and the empty-state text are shown in turn, never both.
        mEventAdapter.refreshDataFromDB();
        if(mEventAdapter.getCount() > 0) {
            mEventList.setVisibility(View.VISIBLE);
            mEventList.setAdapter(mEventAdapter);
            mNoEventsText.setVisibility(View.GONE);
        }else{
            mEventList.setVisibility(View.GONE);
            mNoEventsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        String result = (String) data[0];
        // Only an offline data sync is relevant here. A result of "-1" skips the reload.
        if(type == EEventType.getOfflineData) {
            if( !(result.equals("-1"))) {
                updateView();
            }
        }
    }

    // Refreshes the list now and then again every mUpdateTime ms
    private void startUpdateTimer(){

        // This Handler is bound to the thread that calls onStart, so updates run on the UI thread.
        final Handler updateHandler = new Handler();

        Runnable updater = new Runnable() {

            @Override
            public void run() {
                updateView();
                // The Runnable reposts itself, giving a refresh every 60000 ms until onStop
                // removes it.
                updateHandler.postDelayed(this, mUpdateTime);
            }
        };
        // These references are kept so that onStop can remove the pending callback.
        mUpdateHandler = updateHandler;
        mUpdater = updater;
        // This runs the first refresh immediately instead of waiting one interval.
        updater.run();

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
