/*
 * Abstract base fragment that walks the user through a survey one question at a time, storing the
 * chosen answers per question. Subclasses supply the questions, the posting and the cancelling.
 * Each question is shown according to its type: "text" uses an edit field, "single" and "multiple"
 * use a checkable list, and "input" uses a list of fields. Next and Back first save the current
 * answer into mQuestionWithAnswers, so a revisited question is shown with its earlier answer
 * restored. onCreateView must run first, then initComponents; mQuestions and mCurrentQuestion must
 * be set before updateView is called.
 */
package net.caldetra.mea.view.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.adapter.AnswerAdapter;
import net.caldetra.mea.view.adapter.AnswerInputTypeAdapter;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.entity.Answer;
import net.caldetra.mea.view.customViews.entity.Question;

public abstract class AbstractSurveyFragment extends MeaFragment {
	protected ListView mAnswerListView;
	private View mTextAnswerHeader;
	protected Question mCurrentQuestion;
	protected LinearLayout mSurveyLayout;
	protected TextView mTitle;
	protected String mCurrentTextAnswer;
	protected List<Question> mQuestions;
	protected MeaRegularTextView mResponseText;
	protected MeaCondensedLightEditText mAnswerTextEdit;
	protected MeaRegularTextView mBackButtonText;
	protected TextView mNextButtonText;
	protected View mButtonsLayout;
	protected ImageView mBackIcon;
	protected ImageView mNextIcon;
	/**
	 * Answers per question as built by saveAnswer; each save replaces the question's whole list.
	 */
	protected Map<Question, List<Answer>> mQuestionWithAnswers = new HashMap<>();
	protected AnswerAdapter mAnswersAdapter;
	protected AnswerInputTypeAdapter mInputTypeAdapter;
	protected ListView mInputTypeFields;
	/**
	 * A subclass must set this before onCreateView, because the footer is only added to the answer
	 * list there.
	 */
	protected View mListViewFooter;
	
	private View mListViewHeader;
	private View mInputTypeHeader;
	
	protected abstract void cancelSurvey();
	protected abstract void loadQuestions();
	protected abstract void postAnswers();
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.survey, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        // Each list gets its own header view, so in each list position 0 is the header and
        // the first answer sits at position 1.
        mListViewHeader = getActivity().getLayoutInflater().inflate(R.layout.survey_header, null);
        mInputTypeHeader = getActivity().getLayoutInflater().inflate(R.layout.survey_header, null);
        
        mAnswerListView = (ListView) view.findViewById(R.id.answers);
        mInputTypeFields = (ListView) view.findViewById(R.id.inputTypeFields); 
        mInputTypeFields.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        mAnswerListView.addHeaderView(mListViewHeader);
        mInputTypeFields.addHeaderView(mInputTypeHeader);
        
        if (mListViewFooter != null) {
        	mAnswerListView.addFooterView(mListViewFooter);
        }
        
        return view;
    }
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	// shows the current question
	public void updateView() {
		
		TextView questionTypeText = (TextView)mActivity.findViewById(R.id.headerText);
		questionTypeText.setTextColor(mGlobalPreferences.getContentTextColor());
		
		// The number shown is the 1-based position, so the third of five questions passes 3 and 5
		// into the format string.
		String questionCountString = String.format(mResources.getString(R.string.questionXOfY), mQuestions.indexOf(mCurrentQuestion) + 1 , mQuestions.size());
		mTitle.setText(questionCountString);
		
		TextView questionText = (TextView)mActivity.findViewById(R.id.questionText);	
		questionText.setText(mCurrentQuestion.getName());
		questionText.setTextColor(mGlobalPreferences.getContentTextColor());
		
		int currentQuestionIndex = mQuestions.indexOf(mCurrentQuestion);
		// On the last index, size - 1, the Next button is labelled as send, and the click handler
		// below posts instead of advancing.
		if(currentQuestionIndex == mQuestions.size() - 1) {
			mNextButtonText.setText(mResources.getString(R.string.send));
		} else {
			mNextButtonText.setText(mResources.getString(R.string.next));
		}
		
		// set on click listener
		mNextButtonText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Saving comes before advancing, so the answer is stored under the question being
				// left.
				saveAnswer();
				// The label decides the branch: send posts all answers, anything else moves one
				// question forward and redraws.
				if((((TextView)v).getText()).equals(mResources.getString(R.string.send))){
					Utils.hideKeyboard(v, getActivity());
					postAnswers();
				} else {
					Utils.hideKeyboard(v, getActivity());
					iterateCurrentQuestion();
					updateView();
				}
			}
		});
		
		// Next starts disabled; each show method enables it: text at once, lists when an item is
		// checked, input fields when the adapter reports valid input.
		setNextButtonEnabled(false);
		
		// Logic for Layout switching
		String currentQuestionType = mCurrentQuestion.getType();
	
		TextView questionText1 = null;

		if (currentQuestionType.equals("text")) {
			TextView questionTypeText1 = (TextView) mTextAnswerHeader.findViewById(R.id.headerText);
			questionTypeText1.setText(Utils.str(R.string.textChoice, getActivity()));
			
			questionText1 = (TextView) mTextAnswerHeader.findViewById(R.id.questionText);
			
			mTextAnswerHeader.setVisibility(View.VISIBLE);
			
			showEditText();
		} else {
			mTextAnswerHeader.setVisibility(View.GONE);
			
			// Input questions use their own list, so they need that list's header rather than the
			// answer list's header.
			View listHeader = currentQuestionType.equals("input") ? mInputTypeHeader : mListViewHeader;
			TextView questionTypeText1 = (TextView) listHeader.findViewById(R.id.headerText);
			questionText1 = (TextView) listHeader.findViewById(R.id.questionText);
			
			if (currentQuestionType.equals("single")) {
				
				questionTypeText1.setText(Utils.str(R.string.singleChoice, getActivity()));
				showAnswerList(ListView.CHOICE_MODE_SINGLE);
				
			} else if (currentQuestionType.equals("multiple")) {
				
				questionTypeText1.setText(Utils.str(R.string.multipleChoice, getActivity()));
				showAnswerList(ListView.CHOICE_MODE_MULTIPLE);
				
			} else if (currentQuestionType.equals("input")) {
				
				questionTypeText1.setText(Utils.str(R.string.inputTypeMandatory, getActivity()));
				questionTypeText1.setTextColor(mGlobalPreferences.getCorporateColor());
				showInputTypeList();
				
			}
			
		}
		
		// Both branches assign questionText1, so the question name is written into whichever
		// header is visible.
		questionText1.setText(mCurrentQuestion.getName());
		questionText1.setTextColor(mGlobalPreferences.getContentTextColor());
		
		
		// Back is disabled only on the first question, index 0.
		if (currentQuestionIndex == 0) {
			setBackButtonEnabled(false);
		} else {
			setBackButtonEnabled(true);
		}

	}
	
	@SuppressLint("InflateParams")
	protected void initComponents() {
		// Uses getView, so this must run after onCreateView has returned a view; the back button
		// and survey layout are looked up through the activity instead.
		mTitle = (TextView)getView().findViewById(R.id.titleTextView);
		mTextAnswerHeader = getView().findViewById(R.id.textAnswerHeader);
		mResponseText = (MeaRegularTextView)getView().findViewById(R.id.responseText);
		mAnswerTextEdit = (MeaCondensedLightEditText)getView().findViewById(R.id.answerText);
		mBackIcon = (ImageView) getView().findViewById(R.id.backIcon);
		mNextIcon = (ImageView) getView().findViewById(R.id.nextIcon);
		
		// The next arrow is the back arrow drawn mirrored, so only one drawable is needed.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back_icon);
		mNextIcon.setImageBitmap(flipImage(bitmap));
		
		mNextButtonText = (TextView) getView().findViewById(R.id.nextButtonText);
		mBackButtonText = (MeaRegularTextView) mActivity.findViewById(R.id.previousButtonText);
		mButtonsLayout = getView().findViewById(R.id.votingBackButton);
		mSurveyLayout = (LinearLayout) mActivity.findViewById(R.id.surveyLayout);
		
		setBackButtonEnabled(false);
		setNextButtonEnabled(false);
		
		// Clearing here makes a new run start without answers from an earlier pass.
		mQuestionWithAnswers.clear();
		
		mBackButtonText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving before stepping back keeps what was entered, so it is restored when the
				// user returns.
				Utils.hideKeyboard(mBackButtonText, getActivity());
				saveAnswer();
				goToPreviosQuestion();
				
			}
			
		});
	}
	
	/**
	 * Swaps the menu button for a close button whose tap asks for confirmation; only the "ok"
	 * choice calls cancelSurvey, "abort" just closes the dialog.
	 */
	protected void showCancelButton() {
		disableMenuButton();
		
		enableCloseButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Utils.hideKeyboard(getView(), getActivity());
				
				Utils.alert(
						getString(R.string.hint),
						getString(R.string.surveyCancelAlertMessage),
						getString(R.string.abort),
						getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// "abort" has been clicked.
								
							}
						},
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// "ok" has been clicked.
								cancelSurvey();
								
							}
						},
						getActivity());
			}
		});
	}
	
	/**
	 * preScale(-1, 1) negates x, mirroring the image left to right; the last argument filters the
	 * result.
	 */
	private Bitmap flipImage(Bitmap src) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
	
	/**
	 * Clickability and color change together, corporate color when enabled and the lighter text
	 * color when disabled, so the look matches the behaviour.
	 */
	private void setBackButtonEnabled(boolean enabled) {
		
		mBackButtonText.setClickable(enabled);
		
		int color = mGlobalPreferences.getCorporateColor();
		if (enabled == false) {
			color = mGlobalPreferences.getLighterContentTextColor();
		}
		
		mBackIcon.setColorFilter(color);
		mBackButtonText.setTextColor(color);
	}
	
	private void setNextButtonEnabled(boolean enabled) {
	
		mNextButtonText.setClickable(enabled);

		int color = mGlobalPreferences.getCorporateColor();
		if (enabled == false) {
			color = mGlobalPreferences.getLighterContentTextColor();
		}
		
		mNextIcon.setColorFilter(color);
		mNextButtonText.setTextColor(color);
	}
	
	/**
	 * Returns true at the first checked position from 0 up to the list adapter's count, and false
	 * when none is checked or the list is empty.
	 */
	private boolean hasCheckedItem() {
		SparseBooleanArray checked = mAnswerListView.getCheckedItemPositions();
		
		boolean z = false;
		for (int i = 0; i < mAnswerListView.getAdapter().getCount(); i++) {
			if (checked.get(i) == true) {
				z = true;
				break;
			} else {
				z = false;
			}
		}
		return z;
	}
	
	/**
	 * Clamping at 0 keeps the first question shown instead of reading index -1.
	 */
	private void goToPreviosQuestion() {
		int currentQuestionIndex = mQuestions.indexOf(mCurrentQuestion);
		currentQuestionIndex--;
		
		if(currentQuestionIndex < 0) {
			currentQuestionIndex = 0;
		}
		
		mCurrentQuestion = mQuestions.get(currentQuestionIndex);	
		updateView();
	}
	
	/**
	 * Builds a new answer list for the current question from the visible widgets and stores it
	 * under that question.
	 */
	protected void saveAnswer() {
		List<Answer> answers = new ArrayList<Answer>();
		if ((mCurrentQuestion.getType().equals("single")) || (mCurrentQuestion.getType().equals("multiple"))) {
			
			SparseBooleanArray checked = mAnswerListView.getCheckedItemPositions();


			// position 0 is the list header
			for (int i = 1; i <= mAnswersAdapter.getCount(); i++) {
				
				if (checked.get(i)) {
					
					Answer answer = new Answer();
					answer.setEventID(mCurrentQuestion.getParentID());
					answer.setId((((Answer)mAnswerListView.getItemAtPosition(i)).getId()));
					
					answer.setName((((Answer)mAnswerListView.getItemAtPosition(i)).getName()));
					
					answer.setQuestionID(mCurrentQuestion.getId());
					
					answers.add(answer);
				}
			}
			
		} else if (mCurrentQuestion.getType().equals("text")) {

			// A text answer has no id; its name holds the text last reported by the text watcher.
			Answer answer = new Answer();
			answer.setEventID(mCurrentQuestion.getParentID());
			answer.setName(mCurrentTextAnswer);
			answer.setQuestionID(mCurrentQuestion.getId());
			answer.setId(null);
			answers.add(answer);
			
		} else if (mCurrentQuestion.getType().equals("input")) {
		
			// Each input field becomes one Answer copying its id, name and typed value, in adapter
			// order, which showInputTypeList relies on when restoring.
			for (int i = 1; i <= mInputTypeAdapter.getCount(); i++) {
				Answer answer = new Answer();
				answer.setEventID(mCurrentQuestion.getParentID());
				
				answer.setId(((Answer)mInputTypeFields.getItemAtPosition(i)).getId());
				
				answer.setName(((Answer)mInputTypeFields.getItemAtPosition(i)).getName());
				
				answer.setAnswer(((Answer)mInputTypeFields.getItemAtPosition(i)).getAnswer());
				
				answer.setQuestionID(mCurrentQuestion.getId());
				
				answers.add(answer);
			}
		}
		
		mQuestionWithAnswers.put(mCurrentQuestion, answers);
		// Reset so a later text question does not inherit this text.
		mCurrentTextAnswer = "";
	}
	
	/**
	 * Builds a new adapter each time; the choice mode is set before the adapter is attached.
	 */
	protected void showAnswerList(int choiceMode) {
		mAnswerListView.setVisibility(View.VISIBLE);
		mAnswerTextEdit.setVisibility(View.GONE);
		mInputTypeFields.setVisibility(View.GONE);
		
		List<Answer> answers = mCurrentQuestion.getAnswers();
		mAnswersAdapter = new AnswerAdapter(getActivity().getApplicationContext(), R.layout.answer_adapter_check,  answers);   
		
		mAnswerListView.setChoiceMode(choiceMode);
		mAnswerListView.setAdapter(mAnswersAdapter);
		
		
        // check the previously saved answers of this question
        for (int i = 1; i <= mAnswersAdapter.getCount(); i++) {
        	if (mQuestionWithAnswers.containsKey(mCurrentQuestion)) {
        		for (Answer answer : mQuestionWithAnswers.get(mCurrentQuestion)) {
        			Answer storedAnswer = (Answer)mAnswerListView.getItemAtPosition(i);
        			
        			if (storedAnswer != null && answer.getId() == storedAnswer.getId()) {
        				mAnswerListView.setItemChecked(i, true);
        				setNextButtonEnabled(true);
        			}
        		}
        	}
        }
        
        // Every tap rechecks the whole list, so unchecking the last item in multiple mode disables
        // Next again.
        mAnswerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
				if (hasCheckedItem()) {
					setNextButtonEnabled(true);
				} else {
					setNextButtonEnabled(false);
				}
				
			}
        });
	}
	
	protected void showInputTypeList() {
		mAnswerListView.setVisibility(View.GONE);
		mInputTypeFields.setVisibility(View.VISIBLE);
		mAnswerTextEdit.setVisibility(View.GONE);
		
		List<Answer> answers = mCurrentQuestion.getAnswers();
		
		mInputTypeAdapter = new AnswerInputTypeAdapter(getActivity().getApplicationContext(), R.layout.answer_input_type, answers);
		// The adapter reports validity changes, and Next is enabled or disabled to match.
		mInputTypeAdapter.setValidationListener(new AnswerInputTypeAdapter.ValidationListener() {
			
			@Override
			public void validInput() {
				setNextButtonEnabled(true);
				
			}
			
			@Override
			public void invalidInput() {
				setNextButtonEnabled(false);
				
			}
		});
		
		mInputTypeFields.setAdapter(mInputTypeAdapter);
		if (mInputTypeAdapter.isValidInput()) {
			setNextButtonEnabled(true);
		}
		
		
		// Saved answers are paired with adapter items by index, matching the order saveAnswer
		// wrote them in, and a value is copied only when the ids agree.
		if (mQuestionWithAnswers.containsKey(mCurrentQuestion)) {
			for(int IndexForAnswers = 0; IndexForAnswers < mInputTypeAdapter.getCount(); IndexForAnswers++) {
				Answer savedAnswer = mQuestionWithAnswers.get(mCurrentQuestion).get(IndexForAnswers);
				Answer answerInAdapter = mInputTypeAdapter.getItem(IndexForAnswers);
				if (answerInAdapter != null && answerInAdapter.getId().equals(savedAnswer.getId())) {
					mInputTypeAdapter.getItem(IndexForAnswers).setAnswer(savedAnswer.getAnswer());
				}
			}
		}
		
		// Redraws the fields so the restored values appear.
		mInputTypeAdapter.notifyDataSetChanged();
	}
	
	protected void showEditText() {
		mAnswerListView.setVisibility(View.GONE);
		mInputTypeFields.setVisibility(View.GONE);
		mAnswerTextEdit.setVisibility(View.VISIBLE);
		// Clearing first keeps text from another question out of the field; the saved text, stored
		// as the first answer's name, is then written back.
		mAnswerTextEdit.setText("");
		// Next is enabled at once, so an empty text answer can be sent.
		setNextButtonEnabled(true);
		
		// show the previous answer to this question

		if (mQuestionWithAnswers.get(mCurrentQuestion) != null && !mQuestionWithAnswers.get(mCurrentQuestion).isEmpty()) {
			mAnswerTextEdit.setText(mQuestionWithAnswers.get(mCurrentQuestion).get(0).getName());
		}
		
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// remember the current answer
				mCurrentTextAnswer = s.toString();
			}
		};
		mAnswerTextEdit.addTextChangedListener(watcher);
	}
	
	
	/**
	 * Only reached from the Next handler when the label is not send, meaning the current question
	 * is not the last, so index + 1 stays in range.
	 */
	private void iterateCurrentQuestion() {
		int i = mQuestions.indexOf(mCurrentQuestion);
		i++;
		mCurrentQuestion = mQuestions.get(i);
	}
	
}
