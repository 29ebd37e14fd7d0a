/*
 * Supplies a grid of sponsor logos read from the sponsor table in ascending sort order, either all
 * of them or only those whose category name equals the filter string. The constructor calls
 * refreshData to build the list; getView sizes each new cell from the parent grid's column width
 * and loads the sponsor picture, and tapping a logo opens the sponsor's link in a web view
 * fragment on the back stack.
 */
package net.caldetra.mea.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Sponsor;
import net.caldetra.mea.model.greenDao.SponsorDao;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.fragments.WebViewFragment;

public class SponsorImageAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Sponsor> mSponsorsList;
	private FragmentManager mFragmentManager;
	private String mFilter;
	/**
	 * Grid this adapter serves, kept only to read its column width when sizing new cells.
	 */
	private GridView mParent;
	
	public SponsorImageAdapter(Context context, FragmentManager fm, String filter, GridView parent) 
	{
		this.mFilter = filter;
		this.mContext = context;
		this.mFragmentManager = fm;
		this.mParent = parent;
		
		mSponsorsList = new ArrayList<Sponsor>();
		
		refreshData();
	}
	
	public void refreshData()
	{
		mSponsorsList.clear();
		
		List<Sponsor> sponsorsUnsorted = DatabaseController.getDaoSession().getSponsorDao().queryBuilder().orderAsc(SponsorDao.Properties.Sort).list();
		
		// When the filter equals the all-sponsors string resource, the query result itself becomes
		// the list, replacing the instance cleared above.
		if(mFilter.equals(mContext.getString(R.string.allSponsors)))
		{
			mSponsorsList = sponsorsUnsorted;
		}
		else
		{
			for(int IndexForSponsors = 0; IndexForSponsors < sponsorsUnsorted.size(); IndexForSponsors++)
			{
				// Sponsors with category ID -1 never match, and the && keeps getSponsorCategory
				// from being called for them.
				if(sponsorsUnsorted.get(IndexForSponsors).getSponsorCategoryID()!= -1 && sponsorsUnsorted.get(IndexForSponsors).getSponsorCategory().getCategoryName().equals(mFilter))
				{	
					mSponsorsList.add(sponsorsUnsorted.get(IndexForSponsors));
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() 
	{
		return mSponsorsList == null ? 0 : mSponsorsList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Null when the list is empty, otherwise the sponsor at that position.
		return mSponsorsList.size() != 0 ? mSponsorsList.get(position) : null;
	}
	

	@Override
	public long getItemId(int position) 
	{
		return 0;
	}
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Sponsor sponsor = mSponsorsList.get(position);
		CachedImageView imageView;
		
		if(convertView == null) 
		{
			// Size, padding, background and scale type are set once when the cell is created; a
			// recycled cell keeps them, so only the image and the click target are rebound below.
			int padding = mContext.getResources().getDimensionPixelSize(R.dimen.sponsorImagePadding);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(getColumnWidth(), (int) mContext.getResources().getDimension(R.dimen.sponsorImageBoxSize));
					
			imageView = new CachedImageView(mContext);
			imageView.setAdjustViewBounds(true);
			imageView.setBackgroundColor(Color.WHITE);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);	
			imageView.setLayoutParams(params);
			imageView.setPadding(padding, padding, padding, padding);
		}
		else
		{
	        imageView = (CachedImageView)convertView;
		}
		
		imageView.setCachedImagePlaceholder(R.drawable.placeholder_image);
		imageView.setCachedImagePlaceholderColor(Color.WHITE);
		imageView.setCachedImageUrl(sponsor.getPic());
		imageView.commitCachedImage();
		
		
		// The listener is replaced on every bind so a recycled cell opens the link of the sponsor
		// it now shows.
		imageView.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				WebViewFragment webViewFragment = new WebViewFragment(sponsor.getLink(), true);
				mFragmentManager.beginTransaction().replace(R.id.mainView, webViewFragment).addToBackStack("WEB_VIEW").commit();
			}
		});
		
		return imageView;
	}

	
	/**
	 * From API 16 on the grid's current column width is used; older versions get MATCH_PARENT as
	 * the cell width.
	 */
	private int getColumnWidth()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			return mParent.getColumnWidth();
		}
		else
		{
			return WindowManager.LayoutParams.MATCH_PARENT;
		}
	}

}
