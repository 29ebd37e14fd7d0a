/*
 * Global survey screen: loads the first stored survey, shows its questions sorted by position
 * through the base class, sends every chosen answer as its own request and marks the survey as
 * sent. A survey already marked sent shows an "already participated" message instead of its
 * questions. The fragment registers as a network listener in onStart, unregisters in onDestroy,
 * and refreshes its view when a survey network task finishes.
 */
package net.caldetra.mea.view.fragments;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.Question;
import net.caldetra.mea.model.greenDao.Survey;
import net.caldetra.mea.network.request.GlobalVotingRequest;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.entity.Answer;

public class SurveyFragment extends AbstractSurveyFragment implements
        NetworkControllerListener {

    /**
     * Static, so all instances share one name.
     */
    private static String mName;

    private Survey mSurvey;
    private TextView mResponseText;
    private String mTAG = "SurveyFragment";

    @Override
    public void onStart() {
        mGoogleAnalytics.trackScreen("Global Survey", getActivity().getApplicationContext());
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }

        // Must be set before loadQuestions, which reads this view's visibility.
        mResponseText = (TextView) getView().findViewById(R.id.responseText);
        mResponseText.setTextColor(mGlobalPreferences.getContentTextColor());

        showCancelButton();
        initComponents();
        loadQuestions();
        NetworkController.getInstance().addNetworkListener(this);
        super.onStart();
    }

    @Override
    protected void loadQuestions() {
        // Only the first stored survey is ever used.
        if (DatabaseController.getDaoSession().getSurveyDao().loadAll().isEmpty()) {
            Log.w(mTAG, "There is no survey.");
        } else {
            mSurvey = DatabaseController.getDaoSession().getSurveyDao().loadAll().get(0);
            if (mSurvey != null) {
                if (mSurvey.getSent()) {
                    displayEndScreen(R.string.alreadyParicipatedSurvey);
                } else {
                    // Clears the cached questions and answers so they are read again from the
                    // database.
                    mSurvey.resetQuestionList();
                    List<Question> questionsList = mSurvey.getQuestionList();
                    if (questionsList != null) {
                        for (Question question : questionsList) {
                            question.resetAnswerList();
                        }
                    }
                    mQuestions = net.caldetra.mea.view.customViews.entity.Question.loadSurvey(questionsList);
                    Collections.sort(mQuestions, new Comparator<net.caldetra.mea.view.customViews.entity.Question>() {
                        @Override
                        public int compare(net.caldetra.mea.view.customViews.entity.Question lhs, net.caldetra.mea.view.customViews.entity.Question rhs) {
                            // Ascending by position, with equal positions treated as equal;
                            // positions 3, 1, 2 come out as 1, 2, 3.
                            return lhs.getPosition() == rhs.getPosition() ? 0 : lhs.getPosition() < rhs.getPosition() ? -1 : 1;
                        }
                    });

                    // If an end message is already visible, it stays and only the buttons are
                    // adjusted. Otherwise the first question is shown, and an empty question list
                    // shows nothing.
                    if (mResponseText.getVisibility() == View.VISIBLE) {
                        disableCloseButton();
                        enableMenuButton();
                    } else if (!mQuestions.isEmpty()) {
                        mCurrentQuestion = mQuestions.get(0);
                        mSurveyLayout.setVisibility(View.VISIBLE);
                        mButtonsLayout.setVisibility(View.VISIBLE);
                        updateView();
                    }
                }
            }
        }
    }

    @Override
    protected void postAnswers() {
        // One GlobalVotingRequest per answer across all questions; two questions with two and one
        // answers send three requests.
        for (Map.Entry<net.caldetra.mea.view.customViews.entity.Question, List<Answer>> entry : mQuestionWithAnswers.entrySet()) {
            for (Answer answer : entry.getValue()) {
                GlobalVotingRequest request = new GlobalVotingRequest(getActivity().getApplicationContext());
                request.execute(answer);
            }
        }
        displayStatusMessage(Utils.str(R.string.postVotings, getActivity()));
        // Saved as sent right after the requests are issued, so the next loadQuestions shows the
        // already-participated message.
        mSurvey.setSent(true);
        DatabaseController.getDaoSession().getSurveyDao().update(mSurvey);
        displayEndScreen(R.string.eventVotingThanks);
    }

    @Override
    protected void cancelSurvey() {
        displayEndScreen(R.string.surveyCanceled);
    }

    @Override
    public void onDestroy() {
        NetworkController.getInstance().removeNetworkListener(this);
        super.onDestroy();
    }

    /**
     * Hides the questions and buttons and shows only the given message, leaving the menu button as
     * the way out.
     */
    private void displayEndScreen(int id) {
        setTitle(getName());
        mResponseText.setVisibility(View.VISIBLE);
        mButtonsLayout.setVisibility(View.GONE);
        mSurveyLayout.setVisibility(View.GONE);
        mResponseText.setText(Utils.str(id, getActivity()));
        disableCloseButton();
        enableMenuButton();
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        Log.d(mTAG, "onNetworkTaskFinished - type: " + type);
        // Only survey events refresh the view; every other event type is logged and ignored.
        if (type == EEventType.getEventSurvey) {
            updateView();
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
