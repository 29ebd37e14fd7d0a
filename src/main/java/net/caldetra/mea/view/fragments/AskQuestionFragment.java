/*
 * Lets the user type a question for one event, shows how many of 300 characters remain, and sends
 * the text through the network controller before going back. The event is loaded by id in the
 * constructor; a fragment built with the no-argument constructor has no event, so onStart shows an
 * error instead of the form.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;

public class AskQuestionFragment extends MeaFragment {
	private static final String TAG = "Mea AskQuestionFragment";

    /**
     * Static, so every instance of this class shares one name.
     */
    private static String mName;
    private Event mEvent;
    
    public AskQuestionFragment() {

    }

    public AskQuestionFragment(long eventId) {
        super();
        // Needs mDaoSession ready at construction time; a missing id leaves mEvent null, which
        // onStart handles.
        mEvent = mDaoSession.getEventDao().load(eventId);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
	    View view = inflater.inflate(R.layout.ask_a_question, container, false);
	    view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
	    
	    return view;
	}

	@Override
	public void onStart() {
		
		if(mEvent != null) {
			GA.getInstance().trackScreen("Ask A Question " + mEvent.getName(), getActivity().getApplicationContext());
		
			setTitle(getActivity().getString(R.string.askAQuestion));
			enableBackButton();
			
			TextView numberOfCharactersTv = (TextView)getView().findViewById(R.id.questionCharactersTextView);
			String placeholder = "*placeholder*";

			// Before any typing the placeholder is filled with the full limit, 300.
			String numberOfCharsString = mResources.getString(R.string.youCanEnterXCharacters).replace(placeholder, "300");
			numberOfCharactersTv.setText(numberOfCharsString);
			numberOfCharactersTv.setTextColor(mGlobalPreferences.getContentTextColor());
			
			MeaCondensedLightEditText questionEditText = (MeaCondensedLightEditText)getView().findViewById(R.id.questionEditText);
			questionEditText.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
					String numberOfCharsString = mResources.getString(R.string.youCanEnterXCharacters);
					// The remaining count is 300 minus the text length; with 12 characters typed,
					// 288 replaces the placeholder.
					int charsLeft = 300 - s.length();
					numberOfCharsString = numberOfCharsString.replace("*placeholder*", "" + charsLeft);
					numberOfCharactersTv.setText(numberOfCharsString);
				}
			});
			
			TextView saveButton = (TextView)getView().findViewById(R.id.saveQuestionButton);
			((StateListDrawable) saveButton.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
			saveButton.setTextColor(mGlobalPreferences.getBackgroundColor());
					
			saveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					EditText questionEditText = (EditText)getView()
							.findViewById(R.id.questionEditText);
					
					// The question is always sent with an empty questioner.
					String questioner = "";
					String question = questionEditText.getText().toString();
					
					// The event id is narrowed from long to int for the request.
					int eventId = (int) mEvent.getId();
					
					mNetworkController.handleRequest(EEventType.postQuestion, questioner, question, eventId);
					
					Utils.hideKeyboard(v, getActivity());
					// The screen is left right after the request is handed over, without waiting
					// for a response.
					handleBackButton();
				}
			});
		}
		else {
			errorHandling(R.string.eventAskQuestionNotExists);
		}
		
		super.onStart();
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
