/*
 * Drives a searchable participant list with up to three sort tabs: alphabetical, company and best
 * match. onStart looks up the views, attaches listeners, then styles the tabs, hides the
 * unavailable ones and fills the list, in that order. Every tab click, text change and editor
 * action ends in updateView, which passes the current query and sort index to the adapter and
 * re-attaches it. The sort selection is static, so it is shared by every instance and outlives the
 * fragment; a static flag decides whether a new view keeps it or falls back to alphabetical.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.adapter.ParticipantsListViewAdapter;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaListView;

public abstract class ParticipantsBase extends MeaFragment {

	private static final String TAG = "ParticipantsBaseFragment";

	protected ParticipantsListViewAdapter mParticipantsAdapter;

	protected MeaListView mDisplayedList;
	protected LinearLayout mSelectionGroup;
	protected MeaCondensedLightEditText mSearchInputField;

	protected MeaLightTextView mButtonParticipants;
	protected MeaLightTextView mButtonCompany;
	protected MeaLightTextView mButtonBestMatch;

	/**
	 * Current query as last read from the input field; resetSearch sets it to an empty string. On
	 * a new instance it stays null until one of those runs.
	 */
	private String mSearchInput;

	/**
	 * 0 = alphabetical, 1 = company, 2 = best match, the same index that updateView passes to
	 * sortBy. Any other value leaves updateView and radioButtonPress doing nothing.
	 */
	protected static int mCurrentSelection;
	/**
	 * Selection that updateView last applied; -1 means none, so the first updateView after class
	 * load always counts as a change and clears the search.
	 */
	protected static int mLastSelection = -1;

	/**
	 * Set by setBackFromEventDetailsTrue and cleared in onDestroyView; while set, onCreateView
	 * keeps mCurrentSelection instead of resetting it to 0.
	 */
	private static boolean mBackFromParticipantDetails = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// keep the previous sort selection when returning from the details screen
		if(!mBackFromParticipantDetails){
			mCurrentSelection = 0;
		}

		return inflater.inflate(R.layout.participants, container, false);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "onStart");

		// Runs in onStart rather than onCreateView, so getView() already returns the layout
		// inflated there.
		mDisplayedList = (MeaListView) getView().findViewById(R.id.participantsListView);
		mDisplayedList.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
		mDisplayedList.setDividerHeight((int)mActivity.getResources().getDimension(R.dimen.listDeviderHeight));
		// A fresh adapter is built on every start, so any earlier search or sort state in the
		// adapter is discarded and reapplied by updateView below.
		mParticipantsAdapter = new ParticipantsListViewAdapter(mActivity, R.layout.item_participant, getFragmentManager());
		mSelectionGroup = (LinearLayout) getView().findViewById(R.id.participantsSortRadioGroup);
		mSelectionGroup.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(),
				PorterDuff.Mode.SRC_ATOP);

		mSearchInputField = (MeaCondensedLightEditText) getView().findViewById(R.id.participantsSearchInputField);
		mSearchInputField.setEllipsize(TextUtils.TruncateAt.END);
		mSearchInputField.setSingleLine(true);
		mSearchInputField.setTextColor(mGlobalPreferences.getCorporateContrastColor());
		mSearchInputField.setHintTextColor(mGlobalPreferences.getCorporateContrastColor());
		mSearchInputField.setBackgroundColor(Color.parseColor("#22000000"));
		mSearchInputField.setCursorDrawableColor(mGlobalPreferences.getCorporateContrastColor());
		mSearchInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Any of these IME actions, or a hardware Enter key, commits the query; keyEvent
				// is null for soft-keyboard actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_SEND
						|| (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					mSearchInput = mSearchInputField.getText().toString();
					Utils.hideKeyboard(getView(), mActivity);

					updateView();

					// Returning true consumes the action, so the field does not also move focus or
					// run its default handling.
					return true;
				}
				return false;

			}
		});

		// Refreshes on every keystroke, so the list filters as the user types. It also fires when
		// resetSearch clears the field, which triggers a nested updateView.
		mSearchInputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				mSearchInput = mSearchInputField.getText().toString();
				updateView();
			}

			@Override
			public void afterTextChanged(Editable editable) { }
		});

		mButtonParticipants = (MeaLightTextView) getView().findViewById(R.id.participantsSortAlphabetical);
		mButtonParticipants.setText(mResources.getString(R.string.participantsSortAZ));
		mButtonParticipants.setEllipsize(TextUtils.TruncateAt.END);
		mButtonParticipants.setSingleLine(true);
		mButtonParticipants.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Each tab handler records its index, restyles the tabs to match, then refreshes
				// the list.
				mCurrentSelection = 0;
				ParticipantsBase.this.radioButtonPress();
				updateView();

			}
		});

		mButtonCompany = (MeaLightTextView) getView().findViewById(R.id.participantsSortCompanies);
		mButtonCompany.setText(mResources.getString(R.string.participantsSortCompanies));
		mButtonCompany.setEllipsize(TextUtils.TruncateAt.END);
		mButtonCompany.setSingleLine(true);
		mButtonCompany.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				mCurrentSelection = 1;
				ParticipantsBase.this.radioButtonPress();
				updateView();

			}
		});

		mButtonBestMatch = (MeaLightTextView) getView().findViewById(R.id.participantsSortBestMatch);
		mButtonBestMatch.setText(mResources.getString(R.string.participantsSortBestMatch));
		mButtonBestMatch.setEllipsize(TextUtils.TruncateAt.END);
		mButtonBestMatch.setSingleLine(true);
		mButtonBestMatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCurrentSelection = 2;
				ParticipantsBase.this.radioButtonPress();
				updateView();
			}
		});

		// radioButtonPress must run after the three buttons are found, and
		// configureParticipantsLayout hides tabs before updateView fills the list for the kept or
		// reset selection.
		radioButtonPress();
		configureParticipantsLayout();
		updateView();

		super.onStart();

	}

	/**
	 * The three branches differ only in the hint text, whether fast scrolling is on, and the sort
	 * index. The search is applied before the sort, and the adapter is set again each time so the
	 * list redraws.
	 */
	public void updateView() {
		if (mCurrentSelection == 0) {
			mSearchInputField.setHint(Utils.str(R.string.searchNameHint, this.getActivity()));
			mDisplayedList.setFastScrollEnabled(true);

			if (mLastSelection != mCurrentSelection) {
				// mLastSelection is updated before resetSearch, because clearing the field
				// re-enters updateView through the text watcher. The nested call then sees no
				// change, so it does not reset again and the recursion stops. Example: switching
				// from 0 to 1 runs search("") and sortBy(1) once inside the nested call and once
				// more here.
				mLastSelection = mCurrentSelection;
				this.resetSearch();
			}
			mParticipantsAdapter.search(this.mSearchInput);
			mParticipantsAdapter.sortBy(0);
			mDisplayedList.setAdapter(mParticipantsAdapter);

		}else if (mCurrentSelection == 1) {
			mSearchInputField.setHint(Utils.str(R.string.searchCompanyHint, this.getActivity()));
			mDisplayedList.setFastScrollEnabled(true);

			if (mLastSelection != mCurrentSelection) {
				mLastSelection = mCurrentSelection;
				this.resetSearch();
			}

			mParticipantsAdapter.search(mSearchInput);
			mParticipantsAdapter.sortBy(1);
			mDisplayedList.setAdapter(mParticipantsAdapter);

		}else if(mCurrentSelection == 2) {
			mSearchInputField.setHint(Utils.str(R.string.searchMatchHint, this.getActivity()));
			// Fast scrolling is off only for best match; both other orders keep it on.
			mDisplayedList.setFastScrollEnabled(false);

			if (mLastSelection != mCurrentSelection) {
				mLastSelection = mCurrentSelection;
				this.resetSearch();
			}

			mParticipantsAdapter.search(mSearchInput);
			mParticipantsAdapter.sortBy(2);
			mDisplayedList.setAdapter(mParticipantsAdapter);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBackFromParticipantDetails = false;
	}

	/**
	 * Called from elsewhere so that the next onCreateView keeps the current sort tab.
	 */
	public static void setBackFromEventDetailsTrue(){
		mBackFromParticipantDetails = true;
	}

	/**
	 * The selected tab gets contrast-colored text on a corporate-tinted checked drawable, and the
	 * others get corporate text on the background color. Which drawable the company tab uses
	 * depends on whether it is the middle or the rightmost tab.
	 */
	protected void radioButtonPress() {
		if (mCurrentSelection == 0) {
			mButtonParticipants.setTextColor(mGlobalPreferences.getCorporateContrastColor());
			mButtonParticipants.setBackgroundResource(R.drawable.radio_button_round_edges_left_checked);
			mButtonParticipants.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(),
					PorterDuff.Mode.SRC_ATOP);

			// When best match is shown, company is the middle tab and gets a plain color;
			// otherwise it is the rightmost tab and uses the rounded right-edge drawable.
			if (mSession.isLoggedIn() && mGlobalPreferences.getMatchmakingEnabled()) {
				mButtonCompany.setTextColor(mGlobalPreferences.getCorporateColor());
				mButtonCompany.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

				mButtonBestMatch.setTextColor(mGlobalPreferences.getCorporateColor());
				mButtonBestMatch.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
				mButtonBestMatch.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(),
						PorterDuff.Mode.SRC_ATOP);
			} else {
				mButtonCompany.setTextColor(mGlobalPreferences.getCorporateColor());
				mButtonCompany.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
				mButtonCompany.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(),
						PorterDuff.Mode.SRC_ATOP);
			}

		} else if (mCurrentSelection == 1) {
			mButtonParticipants.setTextColor(mGlobalPreferences.getCorporateColor());
			mButtonParticipants.setBackgroundResource(R.drawable.radio_button_round_edges_left_unchecked);
			mButtonParticipants.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(),
					PorterDuff.Mode.SRC_ATOP);

			if (mSession.isLoggedIn() && mGlobalPreferences.getMatchmakingEnabled()) {
				mButtonCompany.setTextColor(mGlobalPreferences.getCorporateContrastColor());
				mButtonCompany.setBackgroundColor(mGlobalPreferences.getCorporateColor());

				mButtonBestMatch.setTextColor(mGlobalPreferences.getCorporateColor());
				mButtonBestMatch.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
				mButtonBestMatch.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(),
						PorterDuff.Mode.SRC_ATOP);
			} else {
				mButtonCompany.setTextColor(mGlobalPreferences.getCorporateContrastColor());
				mButtonCompany.setBackgroundResource(R.drawable.radio_button_round_edges_right_checked);
				mButtonCompany.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(),
						PorterDuff.Mode.SRC_ATOP);
			}

		} else if (mCurrentSelection == 2) {

			mButtonParticipants.setTextColor(mGlobalPreferences.getCorporateColor());
			mButtonParticipants.setBackgroundResource(R.drawable.radio_button_round_edges_left_unchecked);
			mButtonParticipants.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(),
					PorterDuff.Mode.SRC_ATOP);

			mButtonCompany.setTextColor(mGlobalPreferences.getCorporateColor());
			mButtonCompany.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

			mButtonBestMatch.setTextColor(mGlobalPreferences.getCorporateContrastColor());
			mButtonBestMatch.setBackgroundResource(R.drawable.radio_button_round_edges_right_checked);
			mButtonBestMatch.getBackground().setColorFilter(mGlobalPreferences.getCorporateColor(),
					PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Clearing the field with setText fires the text watcher, which calls updateView again.
	 */
	public void resetSearch() {
		mSearchInput = "";
		mSearchInputField.setText("");
	}

	/**
	 * Each condition is checked on its own, so more than one can apply. Example: logged out with
	 * matchmaking on and company off hides the whole sort bar, and also hides the company and best
	 * match tabs.
	 */
	protected void configureParticipantsLayout(){
		this.getView().setBackgroundColor(mGlobalPreferences.getBackgroundColor());

		// With neither matchmaking nor the company sort enabled, only alphabetical remains, so the
		// whole sort bar is hidden.
		if(!mGlobalPreferences.getMatchmakingEnabled() && !mGlobalPreferences.getUserProfileCompanyEnabled()){
			getView().findViewById(R.id.participantsSortLayout).setVisibility(View.GONE);
		}

		if(!mSession.isLoggedIn() && !mGlobalPreferences.getUserProfileCompanyEnabled()){
			getView().findViewById(R.id.participantsSortLayout).setVisibility(View.GONE);
		}

		// With matchmaking on but the company sort off, only the company tab is removed, which
		// leaves alphabetical and best match.
		if(mGlobalPreferences.getMatchmakingEnabled() && !mGlobalPreferences.getUserProfileCompanyEnabled()){
			mButtonCompany.setVisibility(View.GONE);
		}

		// Best match needs both a logged-in session and matchmaking; without it, company becomes
		// the rightmost tab.
		if(!mSession.isLoggedIn() || !mGlobalPreferences.getMatchmakingEnabled()){
			mButtonBestMatch.setVisibility(View.GONE);
			// The margins are zeroed so the company tab sits flush as the last tab. The cast
			// relies on the button's parent being a LinearLayout.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mButtonCompany.getLayoutParams();
			lp.setMargins(0, 0, 0, 0);
			mButtonCompany.setLayoutParams(lp);
		}
	}
}
