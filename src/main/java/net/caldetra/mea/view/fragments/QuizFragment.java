/*
 * Runs a single quiz that is loaded from the database when the view is created. onStart tints the
 * shared next button and builds the radio-button drawables from the preference colours, then looks
 * up five page layouts. The user moves from the start page to each question and its response, and
 * after the last response to the score page; each show method makes one page visible and hides the
 * others. mCurrentQuestionIndex holds the position (-1 before starting), and mCorrectAnswers
 * counts right answers until they are saved on the quiz. The next button's click listener is
 * swapped at each step, between "show the response" and "advance".
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.model.greenDao.QuizAnswer;
import net.caldetra.mea.model.greenDao.QuizQuestion;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.MeaLightRadioButton;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

public class QuizFragment extends MeaFragment {

    /**
     * Static, so every instance shares one name through getName and setName.
     */
    private static String mName;

    private Quiz mQuiz;
    private int mCurrentQuestionIndex;
    private RelativeLayout mStartLayout;
    private RelativeLayout mResultLayout;
    private LinearLayout mQuestionLayout;
    private LinearLayout mResponseLayout;
    private LinearLayout mBackButtonLayout;
    private MeaRegularTextView mResponseText;
    /**
     * Counts answers whose correct flag is "yes" in the current run; showStartPage and
     * showScorePage reset it to zero.
     */
    private int mCorrectAnswers = 0;
    private RadioGroup mRadioGroup;
    private QuizQuestion mCurrentQuestion;
    private TextView mNextQuestionButton;
    /**
     * Ring with the dot layered on top, used for the checked state of every answer button.
     */
    private Drawable mCheckedDrawable;
    /**
     * Outline ring, used alone for unchecked buttons and also as the lower layer of
     * mCheckedDrawable.
     */
    private GradientDrawable mRingDrawable;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // -1 means "not started". onStart checks this to decide whether to show the start page, so
        // a new view always opens on the start page, while an onStart without a new view keeps the
        // current page.
        mCurrentQuestionIndex = -1;
        // Loads the quiz before inflating, so mQuiz is set before onStart and any click listener
        // use it.
        initQuizData();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.quiz, container, false);

        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        return view;
    }

    @Override
    public void onStart() {
        GA.getInstance().trackScreen("Quiz", getActivity().getApplicationContext());

        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }

        mNextQuestionButton = (TextView) getActivity().findViewById(R.id.nextQuizQuestionButton);
        // Assumes the button background is a StateListDrawable; the SRC_ATOP filter tints all its
        // states with the corporate colour.
        StateListDrawable background = (StateListDrawable) (mNextQuestionButton.getBackground());
        background.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        mNextQuestionButton.setTextColor(mGlobalPreferences.getBackgroundColor());



        GradientDrawable dotDrawable = (GradientDrawable) loadDrawableResource(R.xml.survey_radio_button_dot);
        mRingDrawable = (GradientDrawable) loadDrawableResource(R.xml.survey_radio_button_ring);
        // Stroke width is in pixels; the ring takes the corporate colour, as the dot does below.
        mRingDrawable.setStroke(2, mGlobalPreferences.getCorporateColor());

        dotDrawable.setColor(mGlobalPreferences.getCorporateColor());
        //checked ring
        Drawable[] layers = new Drawable[2];
        layers[0] = mRingDrawable;
        // Layer order matters: the ring at index 0 is drawn first and the dot is drawn over it.
        layers[1] = dotDrawable;
        mCheckedDrawable = new LayerDrawable(layers);

        disableBackButton();

        setTitle(getName());


        mRadioGroup = (RadioGroup) mActivity.findViewById(R.id.surveyRadioGroup);
        mStartLayout = (RelativeLayout) getActivity().findViewById(R.id.startQuizLayout);
        mResultLayout = (RelativeLayout) getActivity().findViewById(R.id.quizResultLayout);
        mBackButtonLayout = (LinearLayout) getActivity().findViewById(R.id.questionBackButton);
        mQuestionLayout = (LinearLayout) getActivity().findViewById(R.id.questionLayout);
        mResponseLayout = (LinearLayout) getActivity().findViewById(R.id.responseLayout);

        // Only a fresh run shows the start page; otherwise the visible page is left as it is.
        if (mCurrentQuestionIndex == -1) {
            showStartPage();
        }

        super.onStart();
    }

    private Drawable loadDrawableResource(int id) {
        return Utils.loadDrawableResource(id, getActivity());
    }

    private void showStartPage() {

        // Resets the run so that restarting counts from zero.
        mCorrectAnswers = 0;
        mCurrentQuestionIndex = -1;

        mStartLayout.setVisibility(View.VISIBLE);
        mQuestionLayout.setVisibility(View.GONE);
        mBackButtonLayout.setVisibility(View.GONE);
        mResponseLayout.setVisibility(View.GONE);
        mResultLayout.setVisibility(View.GONE);

        MeaRegularTextView startButton = (MeaRegularTextView) mStartLayout.findViewById(R.id.startQuizButton);
        startButton.setText(getActivity().getString(R.string.startQuiz));
        startButton.setTextColor(mGlobalPreferences.getCorporateColor());
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Start quiz


                mCurrentQuestionIndex = 0;
                if(!mQuiz.getQuizQuestionList().isEmpty()) {
                    showQuestion();
                } else {
                    Toast.makeText(getActivity(), Utils.str(R.string.noQuestions, getActivity()), Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    private void showScorePage() {
        // Resetting here is possible because the result has already been stored on mQuiz; the
        // score text below reads mQuiz.getCorrectAnswers(), not this field.
        mCorrectAnswers = 0;
        mCurrentQuestionIndex = -1;

        mStartLayout.setVisibility(View.GONE);
        mQuestionLayout.setVisibility(View.GONE);
        mBackButtonLayout.setVisibility(View.GONE);
        mResponseLayout.setVisibility(View.GONE);
        mResultLayout.setVisibility(View.VISIBLE);

        MeaRegularTextView topLabel = (MeaRegularTextView) mResultLayout.findViewById(R.id.quizResultText);
        MeaRegularTextView exitButton = (MeaRegularTextView) mResultLayout.findViewById(R.id.exitButton);

        StateListDrawable background = (StateListDrawable) (exitButton.getBackground());
        background.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        exitButton.setTextColor(mGlobalPreferences.getBackgroundColor());

        String score = getResources().getString(R.string.quizScore);
        // Fills the format with the stored correct count and the total number of questions, for
        // example 3 and 5.
        score = String.format(score, mQuiz.getCorrectAnswers(), mQuiz.getQuizQuestionList().size());

        topLabel.setText(score);
        topLabel.setTextColor(getResources().getColor(R.color.contentTextColor));

        exitButton.setVisibility(View.VISIBLE);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backToEntryPage();
            }

        });
    }

    private void backToEntryPage() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        StartPageFragment fragment = new StartPageFragment();

        // Replaces whatever is in the main view with a new start page fragment. No back stack
        // entry is added.
        ft.replace(R.id.mainView, fragment);

        ft.commit();
        ((MainActivity)getActivity()).showMenu();
    }

    private void showResponsePage() {

        mStartLayout.setVisibility(View.GONE);
        mQuestionLayout.setVisibility(View.GONE);
        mBackButtonLayout.setVisibility(View.VISIBLE);
        mResponseLayout.setVisibility(View.VISIBLE);
        mResultLayout.setVisibility(View.GONE);

        ImageView responseImage = (ImageView) mResponseLayout.findViewById(R.id.responseImage);

        // The next button only becomes visible after the group's checked state changes (see
        // setRadioButtons), so a checked button is expected here.
        final int checkedButtonId = mRadioGroup.getCheckedRadioButtonId();
        final View radioButton = mRadioGroup.findViewById(checkedButtonId);

        // The tag was set to this button's QuizAnswer in setRadioButtons.
        QuizAnswer answer = (QuizAnswer) radioButton.getTag();

        mResponseText = (MeaRegularTextView) mResponseLayout.findViewById(R.id.responseText);
        // The wrong-answer text and cross are set first, and the block below overwrites them when
        // the answer is correct.
        mResponseText.setText(mCurrentQuestion.getWrongMessage());
        mResponseText.setTextColor(mGlobalPreferences.getContentTextColor());
        responseImage.setImageResource(R.drawable.cross_mark);
        responseImage.setColorFilter(getActivity().getResources().getColor(R.color.failColor));

        // The match is exact and case-sensitive: only the string "yes" counts as correct.
        if(answer.getCorrect().equals("yes")) {
            mCorrectAnswers++;
            mResponseText.setText(mCurrentQuestion.getCorrectMessage());
            responseImage.setImageResource(R.drawable.check_mark);
            responseImage.setColorFilter(getActivity().getResources().getColor(R.color.successColor));
        }



        // Reassigns the shared next button, so from now on it advances instead of revealing the
        // response.
        mNextQuestionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The last index is size - 1. With 5 questions, a click at index 4 saves the quiz
                // and shows the score; at index 0 to 3 it moves to the next question.
                if (mCurrentQuestionIndex == mQuiz.getQuizQuestionList().size() - 1) {
                    mQuiz.setSent(true);
                    mQuiz.setCorrectAnswers(mCorrectAnswers);
                    // Persists the sent flag and the correct count before showScorePage resets the
                    // local counter.
                    DatabaseController.getDaoSession().getQuizDao().update(mQuiz);
                    showScorePage();
                } else {
                    mCurrentQuestionIndex++;
                    showQuestion();
                }
            }

        });
    }

    private void showQuestion() {
        mStartLayout.setVisibility(View.GONE);
        mQuestionLayout.setVisibility(View.VISIBLE);
        mBackButtonLayout.setVisibility(View.VISIBLE);
        mResponseLayout.setVisibility(View.GONE);
        mResultLayout.setVisibility(View.GONE);

        // Hidden until an answer is picked; the radio group listener makes it visible again.
        mNextQuestionButton.setVisibility(View.INVISIBLE);

        TextView questionCountTv = (TextView) mActivity.findViewById(R.id.headerText);
        questionCountTv.setTextColor(mGlobalPreferences.getContentTextColor());

        // The index is zero-based, so 1 is added for display. Index 0 of 5 questions formats as 1
        // and 5.
        String questionCountString = String.format(mResources.getString(R.string.questionXOfY), mCurrentQuestionIndex + 1, mQuiz.getQuizQuestionList().size());
        questionCountTv.setText(questionCountString);

        TextView questionText = (TextView) mQuestionLayout.findViewById(R.id.questionText);
        questionText.setText(mQuiz.getQuizQuestionList().get(mCurrentQuestionIndex).getName());
        questionText.setTextColor(mGlobalPreferences.getContentTextColor());


        // Points the next button back at the response page for this question.
        mNextQuestionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showResponsePage();
            }

        });

        setRadioButtons();
    }

    private void setRadioButtons() {

        // Removes the previous question's buttons before this question's answers are added.
        mRadioGroup.removeAllViews();

        // Also caches the question in mCurrentQuestion, which showResponsePage reads for its
        // messages.
        mCurrentQuestion = mQuiz.getQuizQuestionList().get(mCurrentQuestionIndex);
        List<QuizAnswer> answers = mCurrentQuestion.getQuizAnswerList();
        for (int i = 0; i < answers.size(); i++) {
            MeaLightRadioButton radioButton = new MeaLightRadioButton(mActivity);
            StateListDrawable stateListDrawable = new StateListDrawable();
            //checked state
            stateListDrawable.addState(new int[] {android.R.attr.state_checked}, mCheckedDrawable);
            // A negative state attribute matches "not checked", so unchecked buttons show only the
            // ring.
            stateListDrawable.addState(new int[] {-android.R.attr.state_checked}, mRingDrawable);

            //set button
            radioButton.setButtonDrawable(stateListDrawable);
            radioButton.setGravity(Gravity.TOP);
            // The answer object is stored on the button so the checked button can later be mapped
            // back to its answer.
            radioButton.setTag(answers.get(i));
            radioButton.setTextColor(mGlobalPreferences.getContentTextColor());
            radioButton.setText(answers.get(i).getName());
            mRadioGroup.addView(radioButton);
        }
        // Any change of selection reveals the next button.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                mNextQuestionButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initQuizData() {
        // Takes the first stored quiz; at least one quiz row must exist, otherwise get(0) throws
        // IndexOutOfBoundsException.
        mQuiz = (Quiz) DatabaseController.getDaoSession().getQuizDao().loadAll().get(0);
        // Resets the cached question list, and below each answer list, so the following getters
        // reload them from the database.
        mQuiz.resetQuizQuestionList();

        List<QuizQuestion> questionsList = mQuiz.getQuizQuestionList();
        if (questionsList != null) {
            for (QuizQuestion question : questionsList){
                question.resetQuizAnswerList();
            }
        }
    }

    @Override
    public String getName(){
        return mName;
    }

    @Override
    public void setName(String name){
        mName = name;
    }
}
