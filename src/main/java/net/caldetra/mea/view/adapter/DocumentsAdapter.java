/*
 * Lists events that have documents, one row per event, and each row holds a clickable entry for
 * each of that event's documents that opens it in CachedPdfFragment. refreshData loads every
 * document, derives the set of owning events, sorts both by name and builds an alphabetical
 * indexer from the event names, so that section lookups line up with row positions.
 * refreshDataSingleEvent shows one given event and leaves the indexer as it was; through the
 * second constructor it is never built, so getSections returns an empty array. getView matches
 * documents to its row's event by scanning the whole document list.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.DocumentDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.AlphabeticalIndexerForStringLists;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.DocumentsNameComparator;
import net.caldetra.mea.util.comparators.EventNameComparator;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.CachedPdfFragment;

public class DocumentsAdapter extends BaseAdapter implements SectionIndexer {
	
	private int mLayoutResourceId;
	private FragmentManager mFragmentManager;
	private AlphabeticalIndexerForStringLists mDocumentsIndexer;
	private Activity mActivity;
	private GlobalPreferences mGlobalPreferences;

	private DocumentDao mDocumentDao;
	private EventDao mEventDao;
	/**
	 * Sorted by name; getView walks it in this order, so the documents within a row appear by
	 * name.
	 */
	private List<Document> mAllDocuments;
	/**
	 * One entry per row; getCount follows its size.
	 */
	private List<Event> mAllEvents;
	
	public DocumentsAdapter(Activity activity, int layResId, FragmentManager fManager) {
		mActivity = activity;
		mLayoutResourceId = layResId;
		mFragmentManager = fManager;
		mGlobalPreferences = GlobalPreferences.getInstance();
		mDocumentDao = DatabaseController.getDaoSession().getDocumentDao();
		mEventDao = DatabaseController.getDaoSession().getEventDao();
		mAllEvents = new ArrayList<Event>();
		refreshData();
	}
	
	public DocumentsAdapter(Activity activity, int layResId, FragmentManager fManager, long eventID) {
		mActivity = activity;
		mLayoutResourceId = layResId;
		mFragmentManager = fManager;
		mGlobalPreferences = GlobalPreferences.getInstance();
		mDocumentDao = DatabaseController.getDaoSession().getDocumentDao();
		mEventDao = DatabaseController.getDaoSession().getEventDao();
		mAllEvents = new ArrayList<Event>();
		refreshDataSingleEvent(eventID);
	}

	public void refreshData() {
		mAllEvents.clear();
		mAllDocuments = mDocumentDao.loadAll();
		// Sorting documents before collecting event IDs only affects the order in which IDs are
		// loaded; the events are sorted separately below.
		Collections.sort(mAllDocuments, new DocumentsNameComparator());
		List<Long> allDocumentIds = new ArrayList<Long>();
		// collects the event ids of all documents
		for (int IndexForDocuments = 0; IndexForDocuments < mAllDocuments.size(); IndexForDocuments++) {
			allDocumentIds.add(mAllDocuments.get(IndexForDocuments).getEventId());
		}
		
		// Without this, an event with several documents would appear as several rows.
		allDocumentIds = Utils.removeDuplicatesLong( allDocumentIds );
		
		for (int IndexForEvents = 0; IndexForEvents < allDocumentIds.size(); IndexForEvents++) {
			mAllEvents.add( mEventDao.load(allDocumentIds.get(IndexForEvents)));
		}
		
		Collections.sort(mAllEvents, new EventNameComparator());
		List<String> nameListForIndexer = new ArrayList<String>();
		for (int IndexForEvents = 0; IndexForEvents < mAllEvents.size(); IndexForEvents++) {
			nameListForIndexer.add(mAllEvents.get(IndexForEvents).getName());
		}
		// Built from the same sorted names as the rows, so index positions match list positions;
		// rebuilding it here also replaces any indexer set through setIndexer.
		mDocumentsIndexer = new AlphabeticalIndexerForStringLists(nameListForIndexer);
		notifyDataSetChanged();
	}
	
	public void refreshDataSingleEvent(long eventID) {
		mAllEvents.clear();
		mAllDocuments = mDocumentDao.loadAll();
		Collections.sort(mAllDocuments, new DocumentsNameComparator());
		// Documents of other events are still loaded, but no row shows them, since getView filters
		// by the row's event.
		mAllEvents.add( mEventDao.load(eventID));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mAllEvents != null ? mAllEvents.size() : 0;
	}

	@Override
	public Object getItem(int _Index) {
		return null;
	}

	@Override
	public long getItemId(int _ItemID) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Event event = mAllEvents.get(position);
		
		//building the basic layout if view is null
		if(convertView == null) {

			// Only a freshly inflated row gets the background color here; recycled rows keep the
			// one they were given then.
			convertView = mActivity.getLayoutInflater().inflate(mLayoutResourceId, parent, false);
			convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

		}

		final MeaRegularTextView tvEventName = (MeaRegularTextView) convertView.findViewById(R.id.tvDocumentEventName);;
		tvEventName.setText(event.getName());
		tvEventName.setTextColor(mGlobalPreferences.getContentTextColor());
		tvEventName.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		
		final LinearLayout documentsContainer = (LinearLayout) convertView.findViewById(R.id.lvDocumentNames);
		documentsContainer.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
		// A recycled row still holds the document entries of the event it showed before, so they
		// are removed before this event's entries are added.
		documentsContainer.removeAllViews();
		
		// document names
		for (int IndexForDocuments = 0; IndexForDocuments < mAllDocuments.size(); IndexForDocuments++) {
			final Document document = mAllDocuments.get(IndexForDocuments);
			// Unboxes the document's event ID to compare it with the ID of the row's event.
			if (document.getEventId().longValue() == event.getId()) {
				final LinearLayout documentLayout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.item_documents_file_name, parent, false);
				final MeaRegularTextView listTextView = (MeaRegularTextView) documentLayout.findViewById(R.id.tvDocumentFileName);
				listTextView.setText(document.getDocument_name());
				listTextView.setTextColor(mGlobalPreferences.getLighterContentTextColor());
				
				// opens the cached PDF document
				listTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Each listener captures its own document, so a click opens the PDF for
						// that entry; the transaction goes on the back stack, so Back returns to
						// this list.
						CachedPdfFragment cachedPdfAdapter = new CachedPdfFragment(document.getId());
						mFragmentManager.beginTransaction().replace(R.id.mainView, cachedPdfAdapter).addToBackStack("DOCUMENT").commit();
					}
				});
				
				documentsContainer.addView(documentLayout);
			}
		}
		
		return convertView;
	}
	
	public AlphabeticalIndexerForStringLists getIndexer() {
		return mDocumentsIndexer;
	}
	
	public void setIndexer(AlphabeticalIndexerForStringLists indexer) {
		mDocumentsIndexer = indexer;
	}

	@Override
	public Object[] getSections() {
		// Without an indexer the list has no sections, and every position lookup gives 0.
		return mDocumentsIndexer == null ? new Object[0] : mDocumentsIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return mDocumentsIndexer == null ? 0 : mDocumentsIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mDocumentsIndexer == null ? 0 : mDocumentsIndexer.getSectionForPosition(position);
	}
}
