/*
 * Shows the list of speakers with a two-button A–Z / Z–A sort toggle. onStart wires the list view,
 * adapter and toggle buttons, registers for network results and shows the list in the current
 * order; onDestroyView unregisters. A button click stores the choice, restyles both buttons and
 * re-sorts the adapter, and a finished offline-data task makes the adapter reload its data.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.SpeakerListViewAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class SpeakersFragment extends MeaFragment implements
		NetworkControllerListener {

	private final static String TAG = "Mea SpeakersFragment";
	/**
	 * Static and shared by every instance, read and written through getName and setName; onStart
	 * uses it as the screen title.
	 */
	private static String mName = null;

	/**
	 * Static, so the last chosen order carries over to a new instance of this fragment. Values
	 * other than 0 and 1 leave both the buttons and the sort untouched.
	 */
	private static int mCurrentSelection = 0; // 0=a-z 1 = z-a

	// Views
	private SpeakerListViewAdapter mSpeakersAdapter;
	private LinearLayout mSelectionGroup;
	private MeaLightTextView mButtonAZ;
	private MeaLightTextView mButtonZA;
	private ListView mSpeakersList;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View layout = inflater.inflate(R.layout.speakers, container, false);
		layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		return layout;
	}

	public void onStart() {
		mGoogleAnalytics.trackScreen("Speakers List",
				mActivity.getApplicationContext());
		if (!MainMenuFragment.isMenuCreated()) {
			MainMenuFragment.setupMenu();
		}

		setTitle(getName());

		mSpeakersList = (ListView) getView()
				.findViewById(R.id.speakerListView);
		mSpeakersList.setDivider(new ColorDrawable(mGlobalPreferences
				.getListItemDividerColor()));
		mSpeakersList.setDividerHeight((int) mActivity.getResources()
				.getDimension(R.dimen.listDeviderHeight));

		// A new adapter is created on every onStart, and updateView then sorts it and sets it on
		// the list.
		mSpeakersAdapter = new SpeakerListViewAdapter(mActivity,
				R.layout.item_speaker, getFragmentManager());

		mSelectionGroup = (LinearLayout) getView().findViewById(
				R.id.speakersSortRadioGroup);
		mSelectionGroup.getBackground()
				.setColorFilter(mGlobalPreferences.getCorporateColor(),
						PorterDuff.Mode.SRC_ATOP);

		mButtonAZ = (MeaLightTextView) getView().findViewById(
				R.id.speakersSortAZ);
		mButtonAZ.setText(mResources.getString(R.string.aToZ));
		mButtonAZ.setEllipsize(TextUtils.TruncateAt.END);
		mButtonAZ.setSingleLine(true);

		mButtonZA = (MeaLightTextView) getView().findViewById(
				R.id.speakersSortZA);
		mButtonZA.setText(mResources.getString(R.string.zToA));
		mButtonZA.setEllipsize(TextUtils.TruncateAt.END);
		mButtonZA.setSingleLine(true);

		mButtonAZ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The click handlers store the choice first, because radioButtonSelection and
				// updateView both read mCurrentSelection.
				mCurrentSelection = 0;
				radioButtonSelection();
				updateView();
			}
		});

		mButtonZA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mCurrentSelection = 1;
				radioButtonSelection();
				updateView();
			}
		});

		radioButtonSelection();

		// Paired with removeNetworkListener in onDestroyView.
		mNetworkController.addNetworkListener(this);

		updateView();
		super.onStart();
	}

	public void updateView() {
		Log.d(TAG, "updateView");
		// sortBy(0) gives A–Z and sortBy(1) gives Z–A, and the adapter is set on the list again
		// after each sort.
		mSpeakersAdapter.notifyDataSetChanged();

		if (mCurrentSelection == 0) { // a-z

			mSpeakersAdapter.sortBy(0);
			mSpeakersList.setAdapter(mSpeakersAdapter);

		} else if (mCurrentSelection == 1) { // z-a

			mSpeakersAdapter.sortBy(1);
			mSpeakersList.setAdapter(mSpeakersAdapter);
		}

	}

	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		mNetworkController.removeNetworkListener(this);
		super.onDestroyView();
	}

	@Override
	public void onNetworkTaskFinished(EEventType type, Object... data) {
		// The first data element is cast to String before the type is checked, so every event
		// delivered here needs a String there. Only getOfflineData with a result other than "-1"
		// reloads the adapter.
		String result = (String) data[0];
		if (type == EEventType.getOfflineData) {
			if (!result.equals("-1")) {
				mSpeakersAdapter.refreshData();
				Log.d(TAG, "Speakers Data Refreshed");
			}
		}
	}

	private void radioButtonSelection() {
		if (mCurrentSelection == 0) {
			mButtonAZ.setTextColor(mGlobalPreferences
					.getCorporateContrastColor());
			// setBackgroundResource installs a new drawable, so the colour filter has to be
			// applied after it to tint that drawable. The selected button gets contrast text on a
			// corporate-tinted checked shape, and the other gets corporate text on a
			// background-tinted unchecked shape.
			mButtonAZ
					.setBackgroundResource(R.drawable.radio_button_round_edges_left_checked);
			mButtonAZ.getBackground()
					.setColorFilter(mGlobalPreferences.getCorporateColor(),
							PorterDuff.Mode.SRC_ATOP);

			mButtonZA.setTextColor(mGlobalPreferences.getCorporateColor());
			mButtonZA
					.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
			mButtonZA.getBackground()
					.setColorFilter(mGlobalPreferences.getBackgroundColor(),
							PorterDuff.Mode.SRC_ATOP);

		} else if (mCurrentSelection == 1) {
			mButtonAZ.setTextColor(mGlobalPreferences.getCorporateColor());
			mButtonAZ
					.setBackgroundResource(R.drawable.radio_button_round_edges_left_unchecked);
			mButtonAZ.getBackground()
					.setColorFilter(mGlobalPreferences.getBackgroundColor(),
							PorterDuff.Mode.SRC_ATOP);

			mButtonZA.setTextColor(mGlobalPreferences
					.getCorporateContrastColor());
			mButtonZA
					.setBackgroundResource(R.drawable.radio_button_round_edges_right_checked);
			mButtonZA.getBackground()
					.setColorFilter(mGlobalPreferences.getCorporateColor(),
							PorterDuff.Mode.SRC_ATOP);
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
