/*
 * Lists nominees in an expandable list backed by NomineesExpandableListAdapter. onStart builds a
 * fresh adapter, colours the dividers from the global preferences, keeps at most one group open
 * and registers this fragment with the network controller. onDestroyView unregisters it. When an
 * offline-data task finishes with a result other than "-1", the adapter reloads its data.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import net.caldetra.mea.Main;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.NomineesExpandableListAdapter;

public class NomineesFragment extends MeaFragment implements NetworkControllerListener {

    private static final String TAG = "Mea NomineesFragment";

    /**
     * Static and shared by every instance; onStart uses it as the screen title.
     */
    private static String mName;

    private NomineesExpandableListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.nominees, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        mGoogleAnalytics.trackScreen("Nominees", getActivity().getApplicationContext());
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }
        setTitle(getName());

        // A new adapter is created on every start, so onNetworkTaskFinished refreshes whichever
        // adapter the latest start created.
        mAdapter = new NomineesExpandableListAdapter(Main.getAppContext(), getFragmentManager());
        final ExpandableListView expListView = (ExpandableListView) getView().findViewById(R.id.nomineeExpListView);
        expListView.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        expListView.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));
        expListView.setChildDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        expListView.setAdapter(mAdapter);

        // This listener will automatically close the group, you will not have two open groups
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            // Holds the last expanded group and is -1 before any group opens. Expanding group 3
            // while group 1 is open collapses 1 and stores 3; re-expanding the stored group
            // collapses nothing.
            int previousGroup = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition != previousGroup) {
                    expListView.collapseGroup(previousGroup);
                }
                previousGroup = groupPosition;
            }
        });

        // Paired with the removal in onDestroyView so that callbacks stop once the view is gone.
        mNetworkController.addNetworkListener(this);
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... result) {
        // The first result is cast to String, so every callback must pass at least one argument
        // and it must be a String, or this line throws.
        String resultString = (String) result[0];

        if (type == EEventType.getOfflineData && !resultString.equals("-1")) {
            mAdapter.refreshData();
            Log.d(TAG, "Nominees Data Refreshed");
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
