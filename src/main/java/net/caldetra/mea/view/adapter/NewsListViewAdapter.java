/*
 * Lists stored news items with unread items first, each group ordered newest first by timestamp.
 * Every row shows an unread marker, a formatted time, a bold title, an HTML teaser and an arrow. A
 * tap marks the item read, saves it through the NewsDao, updates the menu counter and opens a
 * NewsDetailsFragment in the main view. refreshData rebuilds the list and notifies the view. It
 * runs at construction and must run again for a newly read item to move into the read group.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.News;
import net.caldetra.mea.model.greenDao.NewsDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.NewsDetailsFragment;

public class NewsListViewAdapter extends BaseAdapter {
	private int mLayoutResourceId;
	/**
	 * Taken from the Activity passed to the constructor and used to inflate every row.
	 */
	private LayoutInflater mInflater;
	private List<News> mNewsList;
	private FragmentManager mFragmentManager;
	private NewsDao mNewsDao;
	private GlobalPreferences mGlobalPreferences;
	
	static class ViewHolder {
		View newsReadIndicator;
		
		TextView tvNewsTimestamp;
		TextView tvNewsTitle;
		TextView tvNewsTeaser;
		
		ImageView arrowIcon;
		
		LinearLayout newsEntry;
	}
	
	/**
	 * Gets the DAO and loads the data at once, so the database session must be ready before the
	 * adapter is built.
	 */
	public NewsListViewAdapter(Activity a, int layResId, FragmentManager fragmentManager) {
		mLayoutResourceId = layResId;
		mFragmentManager = fragmentManager;
		mGlobalPreferences = GlobalPreferences.getInstance();
		mInflater = a.getLayoutInflater();
		mNewsList = new ArrayList<News>();
    	mNewsDao = DatabaseController.getDaoSession().getNewsDao();
    	refreshData();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		final News news = mNewsList.get(position);
		
		if(row == null) {
			row = mInflater.inflate(mLayoutResourceId, parent, false);
			
			row.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
			
			holder = new ViewHolder();
			holder.newsReadIndicator = row.findViewById(R.id.newsReadIndicator);
			holder.tvNewsTimestamp = (TextView) row.findViewById(R.id.tvNewsTimestamp);
			holder.tvNewsTitle = (TextView) row.findViewById(R.id.tvNewsTitle);
			holder.tvNewsTeaser = (TextView) row.findViewById(R.id.tvNewsTeaser);
			holder.arrowIcon = (ImageView) row.findViewById(R.id.arrowIcon);
			holder.newsEntry = (LinearLayout) row.findViewById(R.id.newsListEntry);
			
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// Both branches set the visibility because a recycled row may still show the previous
		// item's marker state.
		if (!news.getIsRead()) {
			holder.newsReadIndicator.setBackgroundColor(mGlobalPreferences.getCorporateColor());
			holder.newsReadIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.newsReadIndicator.setVisibility(View.GONE);
		}
		
		try {
			// A stored "yyyy-MM-dd HH:mm:ss" value is shown as "dd. MMMM yyyy HH:mm", with the
			// seconds dropped, the month written out in the default locale and a newline added.
			String newsTimestamp = news.getTimestamp();
			SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	SimpleDateFormat writeFormat = new SimpleDateFormat("dd. MMMM yyyy HH:mm");
	    	Date date = dateParser.parse(newsTimestamp);
	    	holder.tvNewsTimestamp.setText(writeFormat.format(date).concat("\n"));
	    	holder.tvNewsTimestamp.setTextColor(mGlobalPreferences.getCorporateColor());
	    	holder.tvNewsTimestamp.setVisibility(View.VISIBLE);
		} catch (ParseException pe) {
			pe.printStackTrace();
			holder.tvNewsTimestamp.setVisibility(View.GONE);
		}
		
		holder.tvNewsTitle.setTypeface(null, Typeface.BOLD);
		holder.tvNewsTitle.setText(news.getTitle());
		holder.tvNewsTitle.setTextColor(mGlobalPreferences.getContentTextColor());
		// The teaser is parsed as HTML so its markup is rendered, and any links in it take the
		// corporate color.
		holder.tvNewsTeaser.setLinkTextColor(mGlobalPreferences.getCorporateColor());
		holder.tvNewsTeaser.setText(Html.fromHtml(news.getTeaser()));
		holder.tvNewsTeaser.setTextColor(mGlobalPreferences.getLighterContentTextColor());
		
		holder.arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());
		
		holder.newsEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first tap writes to the database and updates the counter. The entity is
				// the same object held in mNewsList, so later binds show it as read while it stays
				// in the same position.
				if(!news.getIsRead()) {
					news.setIsRead(true);
	            	mNewsDao.insertOrReplace(news);
	            	
	            	MainMenuFragment.updateMenuCounter();
				}
				
				// The entity itself is handed to the detail fragment.
				NewsDetailsFragment newDetailFragment = new NewsDetailsFragment(news);
	        	
	    		mFragmentManager.beginTransaction()
	    			.replace(R.id.mainView, newDetailFragment)
	    			.addToBackStack("NEWS_DETAIL")
	    			.commit();
			}
		});

		return row;
	}
	
	public void refreshData() {
		mNewsList.clear();
		// The timestamp is a string, so the database sorts it as text. For the "yyyy-MM-dd
		// HH:mm:ss" form parsed in getView, text order is the same as time order.
		List<News> fullList = mNewsDao.queryBuilder().orderDesc(NewsDao.Properties.Timestamp).list();
		List<News> unreadList = new ArrayList<News>();
		List<News> readList = new ArrayList<News>();
		// The split keeps the order within each group, so [A unread, B read, C unread] becomes [A,
		// C, B].
		for(int Index = 0; Index < fullList.size(); Index++) {
			if(!fullList.get(Index).getIsRead()) {
				unreadList.add(fullList.get(Index));
			}
			else {
				readList.add(fullList.get(Index));
			}
		}
		mNewsList.addAll(unreadList);
		mNewsList.addAll(readList);
		
		// Tells the attached list view to redraw with the rebuilt list.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mNewsList != null ? mNewsList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
}
