/*
 * Participant list adapter limited to leaders. refreshData resolves each Leader row to its
 * participant through the participant DAO, and getView reuses the parent's row binding but
 * replaces its click handler. The participant list, DAO, query builder, tag lists and login flag
 * are fields inherited from ParticipantsListViewAdapter.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Leader;
import net.caldetra.mea.model.greenDao.LeaderDao;
import net.caldetra.mea.view.fragments.ParticipantsDetailsFragment;

public class LeaderAdapter extends ParticipantsListViewAdapter {

    public LeaderAdapter(Activity a, int layResId, FragmentManager fManager) {
        super(a, layResId, fManager);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The parent builds and binds the row; only the click listener of its entry layout is
        // replaced here.
        View ret = super.getView(position, convertView, parent);
        LinearLayout listEntry = (LinearLayout) ret.findViewById(R.id.participandlistEntryLayout);

        listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is final and read when the tap happens, so the tap opens the
                // participant at that index of the current list.
                final ParticipantsDetailsFragment participantsDetailsFragment = new ParticipantsDetailsFragment(mParticipantsList.get(position).getID());
                // sets true that details view is coming from participants list
                participantsDetailsFragment.setComingFromParticipantsListTrue();
                mFragmentManager.beginTransaction().replace(R.id.mainView, participantsDetailsFragment).addToBackStack("PARTICIPANT_DETAIL").commit();
            }
        });

        return ret;
    }

    @Override
    public void refreshData() {
        LeaderDao leaderDao = DatabaseController.getDaoSession().getLeaderDao();
        List<Leader> leaders = leaderDao.loadAll();
        mParticipantDao = DatabaseController.getDaoSession().getPersonDao();
        mQbParticipant = mParticipantDao.queryBuilder();
        mTagList = initTagsList();
        mParticipantsList = new ArrayList<>();

        // One entry per leader, loaded by its participant id, in the order loadAll returns the
        // leaders.
        for (Leader leader : leaders) {
            mParticipantsList.add(mParticipantDao.load(leader.getParticipantID()));
        }

        // Own search tags are fetched only when the user is logged in.
        if (mUserIsLoggedIn) {
            // User is logged in
            mOwnSearchTags = Session.getInstance().getLoginData().getProfile().getSearchTags();
        }
    }
}
