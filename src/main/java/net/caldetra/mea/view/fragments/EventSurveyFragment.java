/*
 * Shows a voting survey for one event and posts its answers. The event comes from the
 * constructor's ID or from a deep link that names a block, and onStart picks among the question
 * flow, a cancelled screen, an already-answered screen or an error. The inherited survey machinery
 * drives the questions through loadQuestions, postAnswers and cancelSurvey. mStartedFromDeepLink
 * decides how the fragment is left: by rebuilding the event details screen, or by popping the back
 * stack.
 */
package net.caldetra.mea.view.fragments;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.network.request.VotingRequest;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.customViews.entity.Answer;
import net.caldetra.mea.view.customViews.entity.Question;

public class EventSurveyFragment extends AbstractSurveyFragment {
    private final static String TAG = "EventSurveyFragment";
    private Event mEvent;
    private long mBlockID;
    /**
     * Static, so every instance of this class shares whatever name was set last.
     */
    private static String mName;
    /**
     * Set by cancelSurvey so that a later onStart shows the cancelled screen instead of starting
     * the questions again.
     */
    private boolean mSurveyCancelled;
    /**
     * Set only by initDeepLinkParams; it changes both the back button and leaveFragment.
     */
    private boolean mStartedFromDeepLink;

       /**
        * Loads the event through the inherited DAO session; if no row matches, mEvent stays null
        * and onStart reports that the voting does not exist.
        */
       public EventSurveyFragment(long eventID) {
        mEvent = mDaoSession.getEventDao().load(eventID);
    }

    public EventSurveyFragment() {
        super();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");

        if (!MainMenuFragment.isMenuCreated()){
            MainMenuFragment.setupMenu();
        }
        // The questions are shown only if there is an event, its survey flag is on and it has at
        // least one voting entry.
        boolean dataAvailable = mEvent != null && mEvent.getEventsurvey() && !mEvent.getEventVotingList().isEmpty();

        if(dataAvailable) {
            mGoogleAnalytics.trackScreen("Event Survey " + mEvent.getName(), mActivity.getApplicationContext());
            initComponents();

            // The answered state is read from the current user's preferences, keyed by the event
            // ID.
            boolean isAnswered = MeaUserManager.getInstance().getCurrentUserPreferences().getEventVotingAnswered(mEvent.getId());

            // While the questions run, back and menu are disabled and only the cancel button is
            // offered; displayEndScreen turns back and menu on again.
            if(!isAnswered && !mSurveyCancelled) {
                disableBackButton();
                disableMenuButton();
                showCancelButton();
                loadQuestions();
            } else if (mSurveyCancelled) {
                displayEndScreen(R.string.surveyCanceled);
            } else {
                displayEndScreen(R.string.alreadyParicipatedSurvey);
            }
        } else {
            errorHandling(R.string.eventVotingNotExists);
        }

        super.onStart();
    }

    @Override
    protected void handleBackButton() {
        // A deep-linked survey has no back stack entry to return to, so it goes through
        // leaveFragment, which opens the event details instead.
        if(mStartedFromDeepLink) {
            leaveFragment();
        } else {
            super.handleBackButton();
        }
    }

    @Override
    protected void loadQuestions() {
        mQuestions = Question.loadEventVoting(mEvent.getEventVotingList());

        // Sorts ascending by position, so positions 3, 1, 2 are asked in the order 1, 2, 3.
        Collections.sort(mQuestions, new Comparator<Question>() {
            @Override
            public int compare(Question lhs, Question rhs) {
                return lhs.getPosition() == rhs.getPosition() ? 0 : lhs.getPosition() < rhs.getPosition() ? -1 : 1;
            }
        });

        // Takes the lowest-position question as the first one; get(0) throws if the loaded list is
        // empty.
        mCurrentQuestion = mQuestions.get(0);

        mSurveyLayout.setVisibility(View.VISIBLE);
        mButtonsLayout.setVisibility(View.VISIBLE);

        updateView();
    }

    @Override
    protected void cancelSurvey() {
        // The flag has to be set before the end screen is shown so that a restart of the fragment
        // keeps the cancelled state.
        mSurveyCancelled  = true;
        displayEndScreen(R.string.surveyCanceled);
    }

    @Override
    protected void postAnswers() {
        // Each chosen answer of each question goes out in its own VotingRequest.
        for (Map.Entry<Question, List<Answer>> entry : mQuestionWithAnswers.entrySet()) {
            for (Answer answer : entry.getValue()) {
                new VotingRequest().execute(answer);
            }
        }
        MeaUserManager.UserPreferences currentUserPreferences = MeaUserManager.getInstance().getCurrentUserPreferences();

        // Records the survey as answered under the parent ID of the question currently shown.
        currentUserPreferences.setEventVotingAnswered(mCurrentQuestion.getParentID());

        Toast.makeText(mActivity, Utils.str(R.string.eventVotingThanks, mActivity), Toast.LENGTH_SHORT).show();

        leaveFragment();
    }

    @Override
    public boolean initDeepLinkParams(String params) {
        boolean result = true;
        mStartedFromDeepLink = true;

        // Expects exactly three slash-separated parts, with the block ID in the middle, as in
        // "a/42/b"; the event is taken from that block.
        String[] arrParam = params.split("/");
        if(arrParam.length == 3) {
            try {
                mBlockID = Long.parseLong(arrParam[1]);
                Block block  = DatabaseController.getDaoSession().getBlockDao().load(mBlockID);
                mEvent = block.getEvent();
            } catch (Exception e) {
                Log.w(TAG, "initDeepLinkParams - Can not parse long values.");
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    private void displayEndScreen(int id) {
        mResponseText.setTextColor(mGlobalPreferences.getContentTextColor());
        mResponseText.setText(Utils.str(id, mActivity));
        mResponseText.setVisibility(View.VISIBLE);
        mButtonsLayout.setVisibility(View.GONE);
        mSurveyLayout.setVisibility(View.GONE);
        setTitle("");

        // Re-enables back and menu because the question flow disabled them.
        disableCloseButton();
        enableBackButton();
        enableMenuButton();
    }

    private void leaveFragment() {
        Utils.hideKeyboard(getView(),mActivity);
        FragmentManager fragmentManager = getFragmentManager();
        // From a deep link, the event details screen for the same event and block replaces this
        // one without adding a back stack entry; otherwise the previous fragment is popped.
        if (mStartedFromDeepLink){
            fragmentManager.beginTransaction()
                    .replace(R.id.mainView, new EventDetailsFragment(mEvent.getId(),mBlockID))
                    .commit();
        } else {
            fragmentManager.popBackStack();
        }
    }
}
