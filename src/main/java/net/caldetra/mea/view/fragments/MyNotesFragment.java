/*
 * Lists the notes stored in the local database and lets the user send all of them through a share
 * chooser as HTML. onCreateView takes one snapshot of every Note and inflates the layout. onStart
 * then sets the title, styles the list, builds the adapter and decides between the list and an
 * empty-state text based on that snapshot. When notes exist, the title bar's multi-purpose button
 * triggers the export.
 */
package net.caldetra.mea.view.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.MyNoticesListViewAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class MyNotesFragment extends MeaFragment {

	// **** Variables **** //
	private static final String mTAG = "Mea MyNoticesFragment";
	/**
	 * Static, so the name is shared by every instance of this fragment.
	 */
	private static String mName;

	private ListView mNoticesList;
	private MyNoticesListViewAdapter mNoticesListAdapter;

	/**
	 * Snapshot taken in onCreateView. Count checks and the export read this list, not the
	 * database.
	 */
	private List<Note> mNoticeList;

	// **** Overrides **** //
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(mTAG, "onCreateView");


		// Loads every Note with no filter or ordering, once for each view creation.
		mNoticeList = DatabaseController.getDaoSession().getNoteDao().queryBuilder().list();

		View view = inflater.inflate(R.layout.my_notes, container, false);
		view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		
		return view;
	}

	@Override
	public void onStart() {
		Log.d(mTAG, "onStart");
		
		// Reports the "Notes List" screen to analytics each time the fragment starts.
		GA.getInstance().trackScreen("Notes List", getActivity().getApplicationContext());
		if(!MainMenuFragment.isMenuCreated())
			MainMenuFragment.setupMenu();
		
		setTitle(getName());
		
		// Looked up through the activity, which finds it once this fragment's view is attached. It
		// must be set before controlDisplayedElements and updateView, both of which use it.
		mNoticesList = (ListView) mActivity.findViewById(R.id.noticesList);
		mNoticesList.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
		mNoticesList.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));
		
		// The adapter gets the item layout and the fragment manager, but not mNoticeList.
		mNoticesListAdapter = new MyNoticesListViewAdapter(getActivity(), R.layout.item_note, getFragmentManager());

		// Called before super.onStart, so the base class recolors the title bar after the buttons
		// are configured here.
		controlDisplayedElements();
		
		updateView();
		super.onStart();
	}

	// **** Controll / Methods **** //
	public void updateView() {
		Log.d(mTAG, "updateView");
		// Reassigning the same adapter is how the list gets redrawn.
		mNoticesList.setAdapter(mNoticesListAdapter);		
	}

	private void controlDisplayedElements() {
		MeaLightTextView noNotes = (MeaLightTextView) getView().findViewById(R.id.noNotesTextView);
		noNotes.setTextColor(mGlobalPreferences.getLighterContentTextColor());
		
		disableBackButton();
		// With notes, the send button appears and the list shows. With none, the button is removed
		// and only the empty-state text shows.
		if (mNoticeList.size() > 0) {
			enableMultiPurposeButton(getResources().getString(R.string.sendNotes), new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					sendNotices();
				}
			});
			noNotes.setVisibility(View.GONE);
			mNoticesList.setVisibility(View.VISIBLE);
		} else {
			disableMultiPurposeButton();
			mNoticesList.setVisibility(View.GONE);
			noNotes.setVisibility(View.VISIBLE);
		}
	}

	private void sendNotices() {
		StringBuilder htmlBuilder = new StringBuilder();

		// For each note it adds a bold event-name paragraph followed by a small paragraph with its
		// text.
		for (int IndexForNotices = 0; IndexForNotices < mNoticeList.size(); IndexForNotices++) {
			String eventName = mNoticeList.get(IndexForNotices).getEvent().getName();
			String notice = mNoticeList.get(IndexForNotices).getText();
			// Both values are HTML-escaped, and a null value becomes the text "null". For example,
			// event "A&B" with note "hi" yields <p><b>A&amp;B</b></p><small><p>hi</p></small>.
			htmlBuilder.append("<p><b>" + TextUtils.htmlEncode(String.valueOf(eventName)) + "</b></p>").append("<small><p>" + TextUtils.htmlEncode(String.valueOf(notice)) + "</p></small>");
		}
		
		// The trailing resource string is appended without escaping, so any markup in it is
		// rendered.
		htmlBuilder.append("<small><p>" + getResources().getString(R.string.noteExportEmailCaldetraAdverticing) + "</p></small>");
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.noteExportEmailHeader));
		// The text is passed as styled text converted from the HTML, not as the raw markup string.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,Html.fromHtml(htmlBuilder.toString()));
		emailIntent.setType("text/html");

		// The chooser lets the user pick the app that sends the message.
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.noteExportEmail)));
	}

	// **** Setter / Getter **** //
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		// Changing the name through any instance affects all of them.
		mName = name;
	}
}
