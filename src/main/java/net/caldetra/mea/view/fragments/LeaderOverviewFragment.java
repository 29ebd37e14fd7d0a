/*
 * Lists leaders in the participants list view through a LeaderAdapter and re-sorts them by the
 * current selection. onStart binds the list, applies the background colour and attaches the
 * adapter before super.onStart. updateView refreshes the adapter data, sorts by mCurrentSelection
 * (0, 1 or 2) and reattaches the adapter.
 */
package net.caldetra.mea.view.fragments;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.view.adapter.LeaderAdapter;
import net.caldetra.mea.view.customViews.MeaListView;

public class LeaderOverviewFragment extends ParticipantsBase {
    /**
     * Static, so the name is shared across instances.
     */
    private static String mName;

    private LeaderAdapter mLeaderAdapter;

    @Override
    public void onStart() {
        GA.getInstance().trackScreen("Leaders List", getActivity().getApplicationContext());

        enableBackButton();
        setTitle(getName());

        mDisplayedList = (MeaListView)getView().findViewById(R.id.participantsListView);
        mDisplayedList.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        mLeaderAdapter = new LeaderAdapter(getActivity(), R.layout.item_participant, getFragmentManager());
        mDisplayedList.setAdapter(mLeaderAdapter);
		
        super.onStart();
    }

    @Override
    public void updateView() {
        // Selections other than 0, 1 and 2 leave the list untouched.
        if(mCurrentSelection == 0){
            mDisplayedList.setFastScrollEnabled(true);
            mLeaderAdapter.refreshData();
            mLeaderAdapter.sortBy(0);
            mLeaderAdapter.notifyDataSetChanged();
            mDisplayedList.setAdapter(mLeaderAdapter);
        }
        else if(mCurrentSelection == 1){
            mDisplayedList.setFastScrollEnabled(true);
            mLeaderAdapter.refreshData();
            mLeaderAdapter.sortBy(1);
            mLeaderAdapter.notifyDataSetChanged();
            mDisplayedList.setAdapter(mLeaderAdapter);
        }
        else if(mCurrentSelection == 2){
            // Only selection 2 turns fast scroll off.
            mDisplayedList.setFastScrollEnabled(false);
            mLeaderAdapter.refreshData();
            mLeaderAdapter.sortBy(2);
            mLeaderAdapter.notifyDataSetChanged();
            mDisplayedList.setAdapter(mLeaderAdapter);
        }
    }

    @Override
    public String getName()
    {
        return mName;
    }

    @Override
    public void setName(String namePara)
    {
        mName = namePara;
    }
}
