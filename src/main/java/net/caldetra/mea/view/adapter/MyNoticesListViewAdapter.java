/*
 * Shows every stored note as a list row, read once from the greenDao session in the constructor
 * and sorted by NoteTimeEditedComparator. getView reuses inflated rows through a ViewHolder tag
 * and fills in the event name, the note text and a "changed at" time. Tapping a row swaps a
 * NoteFragment for the note's event into the main view. Colors come from the GlobalPreferences
 * singleton. Because the list is loaded only at construction, notes saved afterwards appear only
 * in a newly built adapter.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.NoteTimeEditedComparator;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.fragments.NoteFragment;

public class MyNoticesListViewAdapter extends BaseAdapter {
	private List<Note> mNoticesList;
	private int mLayoutResourceId;
	private FragmentManager mFragmentManager;
	private GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
	/**
	 * Shared by all getView calls and cleared with setLength(0) before each use, so no text
	 * carries over from one row to the next.
	 */
	private StringBuilder mTimeBuilder = new StringBuilder();
	
	/**
	 * Caches a row's child views so findViewById runs only when a row is first inflated, not on
	 * every rebind.
	 */
	static class ViewHolder {
		LinearLayout listEntry;
		MeaLightTextView eventTextView;
		MeaLightTextView noticeTextView;
		MeaLightTextView timeTextView;
		ImageView arrowIcon;
	}

	/**
	 * Loads and sorts the notes immediately, so the database session must be ready before the
	 * adapter is built.
	 */
	public MyNoticesListViewAdapter(Activity a, int layResId, FragmentManager fragmentManager) {
		mLayoutResourceId = layResId;
		mFragmentManager = fragmentManager;
		mNoticesList = getNoteList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		final Note currentNote = mNoticesList.get(position);

		if (row == null) {
			// The inflater comes from the static BasicActivity.mActivity, which must already be
			// set when the first row is drawn.
			LayoutInflater inflater = BasicActivity.mActivity.getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);
			
			// The background is set only at inflation; recycled rows keep the color they got then.
			row.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

			holder = new ViewHolder();
			holder.eventTextView = (MeaLightTextView) row.findViewById(R.id.eventTextView);
			holder.noticeTextView = (MeaLightTextView) row.findViewById(R.id.descriptionTextView);
			holder.timeTextView = (MeaLightTextView) row.findViewById(R.id.timeTextView);
			holder.listEntry = (LinearLayout) row.findViewById(R.id.noticesListEntry);
			holder.arrowIcon = (ImageView) row.findViewById(R.id.arrowIcon);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Each note must have an attached event, because its name is read here and its id is read
		// again on tap.
		holder.eventTextView.setText(currentNote.getEvent().getName());
		holder.eventTextView.setTextColor(mGlobalPreferences.getLighterContentTextColor());
		holder.noticeTextView.setText(currentNote.getText());
		holder.noticeTextView.setTextColor(mGlobalPreferences.getContentTextColor());
		
		// The stored time has day, month, year, hour and minute separated by colons, and it is
		// rewritten with the full month name after the noteChangedAt text.
		try {
			String newsTimestamp = currentNote.getTime();
			SimpleDateFormat dateParser = new SimpleDateFormat("dd:MM:yyyy:HH:mm");
	    	SimpleDateFormat writeFormat = new SimpleDateFormat("dd MMMM yyyy HH:mm");
	    	Date date = dateParser.parse(newsTimestamp);
	    	mTimeBuilder.setLength(0);
	    	mTimeBuilder.append(row.getResources().getString(R.string.noteChangedAt)).append(" ").append(writeFormat.format(date));
	    	holder.timeTextView.setText(mTimeBuilder.toString());
	    	holder.timeTextView.setTextColor(mGlobalPreferences.getLighterContentTextColor());
	    	holder.timeTextView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
			holder.timeTextView.setVisibility(View.GONE);
		}

		// A new listener is set on every bind so the captured note always matches the row's
		// current position.
		holder.listEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The detail fragment is keyed by the note's event id, not by a note id.
				NoteFragment detailFragment = new NoteFragment(currentNote.getEvent().getId());
				// The fragment in R.id.mainView is replaced and the change is put on the back
				// stack, so Back returns to this list.
				mFragmentManager.beginTransaction().replace(R.id.mainView, detailFragment).addToBackStack("NOTE_DETAIL").commit();
			}
		});
		
		holder.arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());

		return row;
	}

	@Override
	public int getCount() {
		return mNoticesList != null ? mNoticesList.size() : 0;
	}

	/**
	 * No item object or distinct id is exposed; getView reads row data straight from mNoticesList.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Loads every Note with no filter and sorts the returned list in place, in whatever order
	 * NoteTimeEditedComparator defines.
	 */
	private List<Note> getNoteList() {
		DaoSession mDaoSession = DatabaseController.getDaoSession();
		List<Note> notesList = mDaoSession.getNoteDao().queryBuilder().list();
		Collections.sort(notesList, new NoteTimeEditedComparator());
		return notesList;
	}
}
