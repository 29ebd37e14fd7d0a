/*
 * Runs a lead survey for one participant and pairs each answer with a free-text note kept per
 * question. onStart reloads the participant from the arguments when needed and binds two note
 * fields: one in the list footer, one beside text answers. It then loads questions from the local
 * lead-question table, and the base survey fragment shows them one at a time. postAnswers sends
 * answers, notes and participant id. A "lead already exists" reply opens a dialog that can resend
 * with force insert, success marks the local Leader row as sent, and both success and failure
 * replies return by popping the back stack.
 */
package net.caldetra.mea.view.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.json.Response;
import net.caldetra.mea.entity.json.lead.LeadRequest;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.LeadQuestion;
import net.caldetra.mea.model.greenDao.LeadQuestionDao;
import net.caldetra.mea.model.greenDao.Leader;
import net.caldetra.mea.model.greenDao.LeaderDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.network.request.LeadQuestionsRequest;
import net.caldetra.mea.network.request.RequestWithCallback;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.entity.Question;

public class LeadSurveyFragment extends AbstractSurveyFragment {

    protected static final String mTAG = "LeadSurveyFragment";
    private static final String PARTICIPANT_ID = "participantID";
    /**
     * Static, so it is shared by every instance: setName on one survey changes what getName
     * returns for all.
     */
    private static String mName;

    /**
     * Note text per question, written in saveAnswer and read back in updateView so returning to a
     * question restores its note; the whole map is sent with the answers.
     */
    protected Map<Question, String> mQuestionsWithNote = new HashMap<Question, String>();
    private EditText mNoteEditText;
    private EditText mTextAnswerNote;
    /**
     * mTextAnswerView is the container of the text-answer note and mTextAnswerNote the EditText
     * found inside it.
     */
    private View mTextAnswerView,
                 mProgressBar;
    private Person mParticipant;

    /**
     * mParticipant must not be null: onStart, the posts and updateLeaderSurveyFlag all dereference
     * it. Its id is kept in the arguments, from which a recreated fragment loads it again.
     */
    public LeadSurveyFragment(Person person) {
        mParticipant = person;
        Bundle arguments = new Bundle();
        arguments.putString(PARTICIPANT_ID, person.getID());
        setArguments(arguments);
    }

    /**
     * Used when the fragment is recreated; mParticipant stays null here and onStart loads it from
     * the PARTICIPANT_ID argument.
     */
    public LeadSurveyFragment() {

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The footer holding the list-answer note is inflated before super.onCreateView, so it
        // already exists when the base view is created.
        mListViewFooter = inflater.inflate(R.layout.lead_survey_footer, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onStart() {
        if (mParticipant == null) {
            // Recreated fragment: rebuild the participant from the id saved in the arguments.
            mParticipant = mDaoSession.getPersonDao().load(getArguments().getString(PARTICIPANT_ID));
        }
        GA.getInstance().trackScreen("Lead Survey " + mParticipant.getFirstname() + " " + mParticipant.getLastname(), getActivity().getApplicationContext());
        enableBackButton();

        // Note fields are bound before loadQuestions, because loadQuestions calls updateView,
        // which fills them.
        initComponents();
        mNoteEditText = (EditText)mListViewFooter.findViewById(R.id.noteEditText);
        // Both the footer and this container use the id noteEditText, so each lookup is scoped to
        // its own parent to get the right field.
        View v = getView().findViewById(R.id.textAnswerNote);
        mTextAnswerNote = (EditText)v.findViewById(R.id.noteEditText);
        mTextAnswerView = getView().findViewById(R.id.textAnswerNote);
        ((TextView)mListViewFooter.findViewById(R.id.noteHeader)).setTextColor(mGlobalPreferences.getContentTextColor());
        ((TextView)v.findViewById(R.id.noteHeader)).setTextColor(mGlobalPreferences.getContentTextColor());
        mProgressBar = getView().findViewById(R.id.spinner);
        
        loadQuestions();
        super.onStart();
    }

    @Override
    public void updateView() {
        String lastNote = mQuestionsWithNote.get(mCurrentQuestion);
        
        // Questions of type "text" use the note beside the text answer; every other type uses the
        // footer note. A missing entry gives null and clears the field.
        if(mNoteEditText != null && mTextAnswerNote != null){
        	if(mCurrentQuestion.getType().equals("text")){
        		mTextAnswerNote.setText(lastNote);
        	}
        	else{
        		mNoteEditText.setText(lastNote);
        	}
        }
        
        super.updateView();
    }
    
    @Override
    protected void showEditText(){
    	mTextAnswerNote.setVisibility(View.VISIBLE);
    	mTextAnswerView.setVisibility(View.VISIBLE);
    	super.showEditText();
    }
    
    @Override
    protected void showAnswerList(int mode){
    	// These fields are null until onStart binds them, hence the checks.
    	if(mTextAnswerNote != null){
    		mTextAnswerNote.setVisibility(View.GONE);
    		mTextAnswerView.setVisibility(View.GONE);
    	}
    	if(mNoteEditText != null){
    		mNoteEditText.setVisibility(View.VISIBLE);
    	}
    	super.showAnswerList(mode);
    }
    
    @Override
    protected void saveAnswer(){
    	// The base answer is saved first, then the visible note replaces any earlier note for the
    	// same question.
    	super.saveAnswer();
    	if(mCurrentQuestion.getType().equals("text")){
    		mQuestionsWithNote.put(mCurrentQuestion, mTextAnswerNote.getText().toString());
    	}
    	else{
    		mQuestionsWithNote.put(mCurrentQuestion, mNoteEditText.getText().toString());
    	}
    }

    @Override
    protected void loadQuestions() {
        LeadQuestionDao LQDao = DatabaseController.getDaoSession().getLeadQuestionDao();
        // Rows come ordered by Sort, but the Question list is sorted again below by position.
        List<LeadQuestion> LQs = LQDao.queryBuilder().orderAsc(LeadQuestionDao.Properties.Sort).list();

        if (!LQs.isEmpty()) {
            mQuestions = Question.loadLeadQuestions(LQs);

            Collections.sort(mQuestions, new Comparator<Question>() {
                @Override
                public int compare(Question lhs, Question rhs) {
                    // Ascending by position: positions 3 and 5 give -1, so 3 comes first; equal
                    // positions give 0.
                    return lhs.getPosition() == rhs.getPosition() ? 0 : lhs.getPosition() < rhs.getPosition() ? -1 : 1;
                }
            });

            // With no questions the layouts stay as they were and mCurrentQuestion is not set.
            if (!mQuestions.isEmpty()) {
                mCurrentQuestion = mQuestions.get(0);

                //Show Layout if it was hidden
                mSurveyLayout.setVisibility(View.VISIBLE);
                mButtonsLayout.setVisibility(View.VISIBLE);

                updateView();
            }
        }
    }

    @Override
    protected void cancelSurvey() {
        // Restores the menu button that onResume disabled while the survey was shown.
        enableMenuButton();
        backToParticipantFragment();
    }

    @Override
    public void onResume() {
        disableMenuButton();
        super.onResume();
    }

    @Override
    public void onPause() {
        enableMenuButton();
        super.onPause();
    }

    @Override
    protected void postAnswers() {
        // The spinner is shown after execute and hidden in the callback for any result.
        final LeadQuestionsRequest req = new LeadQuestionsRequest();
        req.setCallback(new RequestWithCallback.Callback() {
            @Override
            public void callback() {
                mProgressBar.setVisibility(View.GONE);
                Response response = req.getResult();
                if (response != null && response.success()) {
                    Toast.makeText(getActivity(), Utils.str(R.string.leadPostSuccess, getActivity()), Toast.LENGTH_SHORT).show();
                    updateLeaderSurveyFlag();
                    backToParticipantFragment();
                } else if(response != null && "lead already exists".equals(response.getMessage())){
                    showAlreadySentDialog();
                } else{
                    // Covers a null response and any other failure message.
                    Toast.makeText(getActivity(), Utils.str(R.string.postVotingsError, getActivity()), Toast.LENGTH_SHORT).show();
                    backToParticipantFragment();
                }
            }
        });
        req.execute(new LeadRequest(mQuestionWithAnswers, mParticipant.getID(), mQuestionsWithNote));
        mProgressBar.setVisibility(View.VISIBLE);
    }
    
    private void showAlreadySentDialog()
    {
    	final String msg = Utils.str(R.string.leaderExist, getActivity());
		// "No" returns without resending; "yes" sends the same answers again with force insert.
		Utils.alert("", msg, Utils.str(R.string.no, getActivity()), Utils.str(R.string.yes, getActivity()), new DialogInterface.OnClickListener() {
			// no
			@Override
			public void onClick(DialogInterface dialog, int which) {
				backToParticipantFragment();
			}
		}, new DialogInterface.OnClickListener() {
			// yes
			@Override
			public void onClick(DialogInterface dialog, int which) {
				postOverwriteAnswers();
			}
		}, getActivity());
   
    }

    private void postOverwriteAnswers()
    {
    	// Unlike postAnswers, this path does not show or hide the spinner.
    	final LeadQuestionsRequest req = new LeadQuestionsRequest();
        req.setCallback(new RequestWithCallback.Callback() {
            @Override
            public void callback() {
                Response response = req.getResult();
                if (response != null && response.success()) {
                	
                    Toast.makeText(getActivity(), Utils.str(R.string.leadPostSuccess, getActivity()), Toast.LENGTH_SHORT).show();
					updateLeaderSurveyFlag();
                    backToParticipantFragment();
                } else{
                    Toast.makeText(getActivity(), Utils.str(R.string.leadPostError, getActivity()), Toast.LENGTH_SHORT).show();
                    backToParticipantFragment();
                }
            }
        });
        LeadRequest requestJson = new LeadRequest(mQuestionWithAnswers, mParticipant.getID(), mQuestionsWithNote);
        // Same payload as postAnswers, with only the force-insert flag added.
        requestJson.setForceInsert(true);
		req.execute(requestJson);
    }
    

    private void updateLeaderSurveyFlag(){
    	LeaderDao dao = DatabaseController.getDaoSession().getLeaderDao();
    	// Leader rows are keyed by the participant id; a new one takes that id in both id
    	// arguments and is marked as sent.
    	Leader lead = dao.load(mParticipant.getID());
    	if(lead == null)
    	{
    		lead = new Leader(mParticipant.getID(), true, mParticipant.getID());
    	}
    	else{
    		lead.setSurveySent(true);
    	}
    	// insertOrReplace stores the row whether it was newly built or loaded.
    	dao.insertOrReplace(lead);
    }

    private void backToParticipantFragment(){
        // Returns to the fragment that opened the survey.
        getFragmentManager().popBackStack();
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
