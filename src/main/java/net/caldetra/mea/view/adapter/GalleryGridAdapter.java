/*
 * Grid adapter that shows a thumbnail for each Photo row in the database and opens a full
 * PictureFragment when one is tapped. refreshData reloads all photos and notifies the grid.
 * getView reuses or creates a CachedImageView, sets its placeholder and thumbnail URL, then
 * commits the image.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Photo;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.fragments.PictureFragment;

public class GalleryGridAdapter extends BaseAdapter {
	
	private Activity mActivity;
	private List<Photo> mPhotoList;
    private FragmentManager mFragmentManager;
	
	/**
	 * Loads the photos at once, so the adapter has data before the grid first asks for a count.
	 */
	public GalleryGridAdapter(GridView galleryGrid, Activity activity, FragmentManager fm) {
		this.mActivity = activity;
        this.mFragmentManager = fm;
		refreshData();
	}

	public void refreshData() {
		mPhotoList = DatabaseController.getDaoSession().getPhotoDao().queryBuilder().list();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if(mPhotoList == null) {
			// fall back to an empty list when no photos were loaded
			mPhotoList = new ArrayList<Photo>();
		}
		return mPhotoList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Photo photo = mPhotoList.get(position);
		CachedImageView currentView;
		
		// The grid only hands back views this adapter created, so a recycled view can be cast to
		// CachedImageView.
		if (convertView == null) {
			currentView = new CachedImageView(mActivity);
			currentView.setAdjustViewBounds(true);
		} else {
			currentView = (CachedImageView) convertView;
		}

        // Placeholder, URL and commit are applied on every bind, recycled cells included, so each
        // cell is pointed at its current photo's thumbnail.
        currentView.setCachedImagePlaceholder(R.drawable.imageplaceholder);
		currentView.setCachedImageUrl(photo.getThumbnail());
		currentView.commitCachedImage();
		
		currentView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
                // The full view uses the photo's URL rather than the thumbnail, with the same
                // placeholder drawable, and replaces mainView under the PICTURE_FRAGMENT back
                // stack entry.
                final PictureFragment pictureFragment = new PictureFragment(photo.getUrl(), photo.getName(), R.drawable.imageplaceholder);
                mFragmentManager.beginTransaction().replace(R.id.mainView, pictureFragment).addToBackStack("PICTURE_FRAGMENT").commit();
			}
		});
		return currentView;
	}

}
