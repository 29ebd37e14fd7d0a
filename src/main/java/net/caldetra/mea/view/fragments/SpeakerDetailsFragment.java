/*
 * Shows one speaker's profile. The speaker is loaded by id from the DAO session when the view is
 * created. onStart then fills the header images, the optional title, company, position, city and
 * description fields, and a time-sorted list of the sessions the speaker appears in. The id comes
 * either from the constructor or from a deep link path parsed by initDeepLinkParams, and it must
 * be set before onCreateView runs, because the database load happens there. While the fragment is
 * resumed it listens to the network controller, and a finished offline-data or configuration task
 * re-runs the whole fill.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.LinkMovementToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageView;

public class SpeakerDetailsFragment extends MeaFragment implements
		NetworkControllerListener {

	private final static String TAG = "SpeakerDetailsFragment";
	/**
	 * Static, so every instance of this fragment shares the same name, which getName and setName
	 * read and write.
	 */
	private static String mName = null;
	/**
	 * Null when no person with mSpeakerId exists; onStart, onResume and onPause all branch on
	 * this.
	 */
	private Person mSpeaker;
	private String mSpeakerId;

	public SpeakerDetailsFragment(String speakerId) {
		mSpeakerId = speakerId;
	}

	/**
	 * Leaves mSpeakerId null, so initDeepLinkParams has to run before onCreateView for a speaker
	 * to load.
	 */
	public SpeakerDetailsFragment() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// Load speaker with session, by using the speaker_id
		mSpeaker = mDaoSession.getPersonDao().load(mSpeakerId);

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.speaker_details, container, false);
	}

	public void onStart() {
		Log.d(TAG, "onStart");

		enableMenuButton();
		enableBackButton();

		// The speaker could not be loaded
		if (mSpeaker != null) {
			configureAndFillView();
		} else {
			// Shows the missing-speaker message instead of filling the view; onResume then also
			// skips registering the network listener.
			errorHandling(R.string.speakerNotExists);
		}

		super.onStart();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		if (mSpeaker != null) {
			// The listener is registered only while resumed, so network results reach
			// configureAndFillView only while the view exists. The same null check in onPause
			// keeps add and remove paired.
			mNetworkController.addNetworkListener(this);
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		if (mSpeaker != null) {
			mNetworkController.removeNetworkListener(this);
		}
		super.onPause();
	}

	@Override
	protected void handleBackButton() {
		// An empty back stack means there is no earlier screen to pop to, so back replaces this
		// one with the speaker list.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			mActivity.changeFragment(new SpeakersFragment(), false);
		} else {
			super.handleBackButton();
		}
	}

	/**
	 * Inits speakerID
	 */
	@Override
	public boolean initDeepLinkParams(String value) {
		boolean validData = true;
		// Expects at least two slash-separated segments and takes the second as the id.
		// "speaker/42" sets mSpeakerId to "42" and returns true, and "speaker/42/x" also yields
		// "42". "speaker" has one segment, so it returns false and leaves the id untouched.
		String[] params = value.split("/");
		if (params.length > 1) {
			String speakerID;
			try {
				speakerID = params[1];
			} catch (Exception e) {
				Log.w(TAG, "initDeepLinkParams() - Value Parsing Failed");
				return false;
			}

			mSpeakerId = speakerID;
		} else {
			validData = false;
		}
		return validData;
	}

	/**
	 * Checks for network response
	 */
	public void onNetworkTaskFinished(EEventType type, Object... data) {
		boolean speakerDetailDataUpdated = false;

		// Only these two task types can refresh the screen. A first result equal to "-1" leaves
		// the view as it is, and every other type is ignored.
		if (type == EEventType.getOfflineData
				|| type == EEventType.getConfiguration) {
			if (!data[0].equals("-1")) {
				speakerDetailDataUpdated = true;
			}
		}

		if (speakerDetailDataUpdated) {
			// Re-runs the whole fill. Each section sets its own visibility and the events list
			// clears its rows first, so repeating the fill does not duplicate content.
			configureAndFillView();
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

	/**
	 * Fills every section from the refreshed speaker. It is called from onStart and from network
	 * callbacks, both after the view exists, since every step goes through getView().
	 */
	private void configureAndFillView() {
		// Reload the speaker from the database
		mSpeaker.refresh();

		mGoogleAnalytics.trackScreen(
				"Speaker Detail " + mSpeaker.getFirstname() + " "
						+ mSpeaker.getLastname(),
				mActivity.getApplicationContext());

		// Set menu title
		setTitle(mSpeaker.getFirstname() + " " + mSpeaker.getLastname());

		// Set layout coloring
		getView().setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		getView().findViewById(R.id.speakerContent).setBackgroundColor(
				mGlobalPreferences.getCorporateContrastColor());

		// The last name is wrapped in strong tags, so this string goes through
		// Utils.prepareContent before it reaches the name view instead of being set as plain text.
		String speakerName = mSpeaker.getFirstname() + " <strong>"
				+ mSpeaker.getLastname() + "</strong>";

		// Create round speaker icon with rounded border and image placeholder.
		RoundedImageView speakerIcon = (RoundedImageView) getView()
				.findViewById(R.id.speakerIcon);
		speakerIcon.setBorderColor(mGlobalPreferences.getCorporateColor());
		LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
		// One provider builds both placeholders from the initials. This one is for the round icon
		// until its thumbnail URL loads, and a second one on a gray background is for the blurred
		// header.
		Bitmap letterTile = tileProvider.getLetterTile(
				mSpeaker.getFirstname(), mSpeaker.getLastname());
		speakerIcon.setCachedImagePlaceholder(letterTile);
		speakerIcon.setCachedImageUrl(mSpeaker.getThumbnailPath());
		speakerIcon.commitCachedImage();

		// Prepare background-image of speakers header with image placeholder.
		CachedImageView blurImage = (CachedImageView) getView()
				.findViewById(R.id.speakerBlurredImage);
		// Creates a gray background with the speaker's initials.
		Bitmap letterWithBackground = tileProvider.getLetterTile(
				mSpeaker.getFirstname(), mSpeaker.getLastname(), 0xff888888);
		blurImage.setCachedImagePlaceholder(letterWithBackground);
		// Both image views are configured completely (placeholder, effects, URL) before
		// commitCachedImage is called as the last step.
		blurImage.setBrightness(true);
		blurImage.setBlur(25f);
		blurImage.setCachedImageUrl(mSpeaker.getFotoPath());
		blurImage.commitCachedImage();

		// Title

		boolean titleVisibility = true;

		String title = mSpeaker.getTitle();
		// The text "null" and the empty string both count as no title. The company, position,
		// city, description and email checks below use the same rule.
		if (title.equals("null") || title.equals("")) {
			titleVisibility = false;
		}

		TextView titleTv = (TextView) getView().findViewById(R.id.speakerTitle);

		// Each optional field is set to VISIBLE or GONE explicitly on every call, so a value that
		// disappears after a refresh also hides its view.
		if (titleVisibility) {
			titleTv.setVisibility(View.VISIBLE);
			titleTv.setText(title);
			titleTv.setTextColor(mGlobalPreferences.getBackgroundColor());
		} else {
			titleTv.setVisibility(View.GONE);
		}

		// Name

		TextView nameTv = (TextView) getView().findViewById(R.id.speakerName);
		nameTv.setText(Utils.prepareContent(speakerName));
		nameTv.setTextColor(mGlobalPreferences.getBackgroundColor());

		// Company

		boolean companyVisibility = true;

		String speakerCompany = mSpeaker.getCompany();
		if (speakerCompany.equals("null") || speakerCompany.equals("")) {
			companyVisibility = false;
		}

		TextView companyTitleTv = (TextView) getView().findViewById(
				R.id.companyTitle);
		TextView companyTextTv = (TextView) getView()
				.findViewById(R.id.company);

		if (companyVisibility) {
			companyTitleTv.setVisibility(View.VISIBLE);
			companyTitleTv.setTextColor(mGlobalPreferences
					.getLighterContentTextColor());

			companyTextTv.setVisibility(View.VISIBLE);
			companyTextTv.setText(speakerCompany);
			companyTextTv.setTextColor(mGlobalPreferences
					.getContentTextColor());
		} else {
			companyTitleTv.setVisibility(View.GONE);
			companyTextTv.setVisibility(View.GONE);
		}

		// Position

		boolean companyPositionVisibility = true;

		String speakerCompanyPosition = mSpeaker.getCompanyPosition();
		if (speakerCompanyPosition.equals("null")
				|| speakerCompanyPosition.equals("")) {
			companyPositionVisibility = false;
		}

		TextView companyPositionTitleTv = (TextView) getView().findViewById(
				R.id.positionTitle);
		TextView companyPositionTextTv = (TextView) getView().findViewById(
				R.id.position);

		// The position only shows together with a company. A speaker with a position but no
		// company gets neither row.
		if (companyVisibility && companyPositionVisibility) {
			companyPositionTitleTv.setVisibility(View.VISIBLE);
			companyPositionTitleTv.setTextColor(mGlobalPreferences
					.getLighterContentTextColor());

			companyPositionTextTv.setVisibility(View.VISIBLE);
			companyPositionTextTv.setText(speakerCompanyPosition);
			companyPositionTextTv.setTextColor(mGlobalPreferences
					.getContentTextColor());
		} else {
			companyPositionTitleTv.setVisibility(View.GONE);
			companyPositionTextTv.setVisibility(View.GONE);
		}

		// City

		boolean cityVisibility = true;

		String speakerCity = mSpeaker.getCity();
		if (speakerCity.equals("null") || speakerCity.equals("")) {
			cityVisibility = false;
		}

		TextView cityTitle = (TextView) getView().findViewById(R.id.cityTitle);
		TextView cityTv = (TextView) getView().findViewById(R.id.city);

		if (cityVisibility) {
			cityTitle.setVisibility(View.VISIBLE);
			cityTitle.setTextColor(mGlobalPreferences
					.getLighterContentTextColor());

			cityTv.setVisibility(View.VISIBLE);
			cityTv.setText(speakerCity);
			cityTv.setTextColor(mGlobalPreferences.getContentTextColor());
		} else {
			cityTitle.setVisibility(View.GONE);
			cityTv.setVisibility(View.GONE);
		}

		// Description

		boolean descriptionVisibility = true;

		String speakerDescription = mSpeaker.getDesc();
		if (speakerDescription.equals("null")
				|| speakerDescription.equals("")) {
			descriptionVisibility = false;
		}

		TextView descriptionTv = (TextView) getView().findViewById(
				R.id.description);

		if (descriptionVisibility) {
			descriptionTv.setVisibility(View.VISIBLE);
			descriptionTv.setText(Utils.prepareContent(speakerDescription));
			descriptionTv.setTextColor(mGlobalPreferences
					.getContentTextColor());
			descriptionTv.setLinkTextColor(mGlobalPreferences
					.getCorporateColor());
			// Links in the description take the corporate colour, and clicks on them are handled
			// by LinkMovementToWebView, which is given the fragment manager.
			descriptionTv.setMovementMethod(new LinkMovementToWebView(
					getFragmentManager()));
		} else {
			descriptionTv.setVisibility(View.GONE);
		}

		// Contact Button
		displayEmailButton();

		// Events List
		fillSpeakerEvents();
	}

	private void displayEmailButton() {
		boolean emailVisibility = true;

		String email = mSpeaker.getEmail();
		if (email.equals("null") || email.equals("")) {
			emailVisibility = false;
		}

		// The contact section is always hidden
		emailVisibility = false;

		if (emailVisibility) {

		} else {
			View emailLayout = getView().findViewById(R.id.speakerContactLayout);
			TextView contactsTitle = (TextView) getView().findViewById(
					R.id.contactsTitle);

			emailLayout.setVisibility(View.GONE);
			contactsTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one EventData per event and block pair from the speaker's join rows, so an event held
	 * in two blocks appears twice. It then sorts all pairs with EventStartTimeComparator and
	 * inflates one row for each.
	 */
	private void fillSpeakerEvents() {
		// Event, Day, Block
		List<EventData> eventsOfSpeakerList = new ArrayList<EventData>();

		// Reset the cached relation so it is reloaded
		mSpeaker.resetEventsHaveSpeakersList();

		for (EventsHaveSpeakers currentEventsHaveSpeakerElement : mSpeaker
				.getEventsHaveSpeakersList()) {
			Event currentEvent = currentEventsHaveSpeakerElement.getEvent();
			// Each event, block and day is refreshed from the database before use, so the rows
			// reflect data written by a network update.
			currentEvent.refresh();

			// Reset the cached block list so it is reloaded
			currentEvent.resetBlockList();

			for (Block currentEventBlock : currentEvent.getBlockList()) {
				Day currentEventDay = currentEventBlock.getDay();

				currentEventBlock.refresh();
				currentEventDay.refresh();

				EventData eventToAdd = new EventData(currentEventDay,
						currentEventBlock, currentEvent, false);
				eventsOfSpeakerList.add(eventToAdd);
			}
		}

		Collections.sort(eventsOfSpeakerList, new EventStartTimeComparator());

		LinearLayout speakerEvents = (LinearLayout) getView().findViewById(
				R.id.speakerEvents);
		// Clears the rows of a previous fill; without this, each network refresh would append a
		// second copy of the list.
		speakerEvents.removeAllViews();

		if (eventsOfSpeakerList.size() > 0) {
			speakerEvents.setVisibility(View.VISIBLE);
			TextView eventsTitleTv = (TextView) getView().findViewById(
					R.id.eventsTitle);
			eventsTitleTv.setTextColor(mGlobalPreferences
					.getLighterContentTextColor());
			eventsTitleTv.setVisibility(View.VISIBLE);
		} else {
			speakerEvents.setVisibility(View.GONE);
		}

		for (int IndexForEvents = 0; IndexForEvents < eventsOfSpeakerList
				.size(); IndexForEvents++) {
			EventData currentEventData = eventsOfSpeakerList
					.get(IndexForEvents);
			// Final so the click listener below can capture them.
			final Event event = currentEventData.mEvent;
			final Block block = currentEventData.mBlock;
			final Day day = currentEventData.mDay;

			RelativeLayout eventLayout = (RelativeLayout) mActivity
					.getLayoutInflater().inflate(R.layout.item_speaker_event,
							speakerEvents, false);

			// Set event layout colors
			eventLayout.setBackgroundColor(mGlobalPreferences
					.getCorporateContrastColor());

			// Time
			String speakerTime = Utils.formatScheduleDate(day.getDay_date())
					+ " | ";
			// Rows read "date | start - end". When the block's end is the text "null", they read
			// "date | " plus the eventStartTimeFrom string and the start time.
			if (!block.getEnd().equals("null")) {
				speakerTime += Utils.parseScheduleTime(block.getStart()) + " - "
						+ Utils.parseScheduleTime(block.getEnd());
			} else {
				speakerTime += Utils.str(R.string.eventStartTimeFrom, mActivity)
						+ " " + Utils.parseScheduleTime(block.getStart());
			}
			MeaRegularTextView timeTv = (MeaRegularTextView) eventLayout
					.findViewById(R.id.time);
			timeTv.setTextColor(mGlobalPreferences.getCorporateColor());
			timeTv.setText(speakerTime);

			// Event
			MeaRegularTextView eventTv = (MeaRegularTextView) eventLayout
					.findViewById(R.id.event);
			eventTv.setTextColor(mGlobalPreferences.getContentTextColor());
			eventTv.setText(event.getName());

			// Check if event has detail on click to set icon
			if (event.getHasDetail().equals("1")) {
				// Only events whose hasDetail is "1" open EventDetailsFragment for that event and
				// the clicked block. The replace is added to the back stack, so back returns to
				// this speaker.
				eventLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EventDetailsFragment edf = new EventDetailsFragment(event.getId(),
								block.getId());
						getFragmentManager()
								.beginTransaction()
								.replace(R.id.mainView, edf)
								.addToBackStack("EVENT_DETAIL")
								.commit();
					}
				});
			} else {
				// Events without detail hide the icon and get a listener that does nothing.
				eventLayout.findViewById(R.id.icon).setVisibility(View.GONE);
				eventLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});
			}

			// Set icon color
			ImageView icon = (ImageView) eventLayout.findViewById(R.id.icon);
			icon.setColorFilter(mGlobalPreferences.getCorporateColor());

			// Set border color
			View topBoarder = eventLayout.findViewById(R.id.topBorder);
			topBoarder.setBackgroundColor(mGlobalPreferences
					.getListItemDividerColor());

			// The last event has to get a bottom border
			if (IndexForEvents == eventsOfSpeakerList.size() - 1) {
				// With three rows only index 2 gets the visible bottom border, while every row
				// gets a top border.
				View bottomBoarder = eventLayout.findViewById(R.id.bottomBorder);
				bottomBoarder.setBackgroundColor(mGlobalPreferences
						.getListItemDividerColor());
				bottomBoarder.setVisibility(View.VISIBLE);
			}

			// Add row to parent layout
			speakerEvents.addView(eventLayout);
		}

	}
}
