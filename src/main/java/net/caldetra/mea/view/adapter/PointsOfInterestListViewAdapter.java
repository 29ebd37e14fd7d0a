/*
 * Backs a list of points of interest read from the greenDAO database, with one extra header row at
 * the top. refreshData loads every row, sorts it by index, puts a null placeholder at index 0 and
 * notifies the list. getView then inflates the hint header for position 0 and an entry row for
 * each later position, swapping the layout when a recycled view is of the wrong kind. The
 * highlighted row is the position equal to the selected id held by PointsOfInterestFragment, so
 * that id counts the header as position 0.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.PointsOfInterest;
import net.caldetra.mea.model.greenDao.PointsOfInterestDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.PointsOfInterestIndexComparator;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.fragments.PointsOfInterestFragment;

public class PointsOfInterestListViewAdapter extends BaseAdapter {

    private Activity mActivity;
    private LayoutInflater mInflater;
    private GlobalPreferences mGlobalPreferences;
    private int mLayoutResourceId;
    private PointsOfInterestDao mPointsOfInterestDao;
    private QueryBuilder<PointsOfInterest> mQbPointsOfInterest;
    private List<PointsOfInterest> mPointsOfInterestList;
    private MeaRegularTextView mHint;

    /**
     * Keeps the activity for its inflater and resources, and the layout id used for every row
     * after the header; data is loaded at once so getCount is valid as soon as the adapter exists.
     */
    public PointsOfInterestListViewAdapter(Activity activity, int layoutResourceId, FragmentManager fm) {

        mActivity = activity;
        mLayoutResourceId = layoutResourceId;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mInflater = mActivity.getLayoutInflater();

        refreshData();

    }

    /**
     * Each call replaces the whole list with a fresh database read, so row positions may shift
     * between calls.
     */
    public void refreshData(){

        mPointsOfInterestDao = DatabaseController.getDaoSession().getPointsOfInterestDao();
        mQbPointsOfInterest = mPointsOfInterestDao.queryBuilder();
        mPointsOfInterestList = mQbPointsOfInterest.list();
        sort();
        // The null goes in after sorting so the comparator never sees it and it stays first; it
        // only reserves position 0 for the header, so three points give four rows.
        mPointsOfInterestList.add(0, null);
        notifyDataSetChanged();
    }

    public void sort(){
        Collections.sort(mPointsOfInterestList, new PointsOfInterestIndexComparator());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        boolean isHeader;
        boolean isListEntry;

        // A fresh view is built for the kind the position needs; the header's holder stays empty
        // because position 0 binds no data.
        if(convertView == null){
            holder = new ViewHolder();

            // set header
            if(position == 0){
                convertView = mInflater.inflate(R.layout.item_poi_header, parent, false);
                convertView.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

                mHint = (MeaRegularTextView) convertView.findViewById(R.id.poiHintText);
                mHint.setText(mActivity.getResources().getString(R.string.poiHintText));
                mHint.setTextColor(mGlobalPreferences.getContentTextColor());

            }else {
                convertView = mInflater.inflate(mLayoutResourceId, parent, false);
                convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

                holder.listEntry = (RelativeLayout) convertView.findViewById(R.id.poiListEntry);
                holder.index = (MeaLightTextView) convertView.findViewById(R.id.poiIndex);
                holder.name = (MeaLightTextView) convertView.findViewById(R.id.poiName);


            }

            convertView.setTag(holder);

        }else{
            // Recycled views are told apart by their own view id, because the list may hand a
            // header view to a data position or the reverse.
            isHeader = (convertView.getId() == R.id.poi_list_header) ? true : false;
            isListEntry = (convertView.getId() == R.id.poiListEntry) ? true : false;

            if(position == 0 && isListEntry){
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.item_poi_header, parent, false);
                convertView.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

                mHint = (MeaRegularTextView) convertView.findViewById(R.id.poiHintText);
                mHint.setText(mActivity.getResources().getString(R.string.poiHintText));
                mHint.setTextColor(mGlobalPreferences.getContentTextColor());

            }else if (isHeader && position != 0){

                convertView = mInflater.inflate(mLayoutResourceId, parent, false);
                convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

                holder = new ViewHolder();

                holder.listEntry = (RelativeLayout) convertView.findViewById(R.id.poiListEntry);
                holder.index = (MeaLightTextView) convertView.findViewById(R.id.poiIndex);
                holder.name = (MeaLightTextView) convertView.findViewById(R.id.poiName);

                convertView.setTag(holder);

            }else {
                // The recycled view already matches the position's kind, so its stored holder is
                // reused.
                holder = (ViewHolder) convertView.getTag();
            }

        }


        // Position 0 maps to the null placeholder and is skipped; every later position reads its
        // point straight from the list.
        if(position > 0){
            PointsOfInterest poi = mPointsOfInterestList.get(position);

            holder.index.setText(poi.getPoiIndex());
            holder.name.setText(poi.getPoiName());

            int currentSelectedItemId = PointsOfInterestFragment.getCurrentSelectedItemId();

            // setting colors for selected item
            if(position == currentSelectedItemId){
                convertView.setBackgroundColor(mGlobalPreferences.getCorporateColor());

                holder.name.setTextColor(mGlobalPreferences.getCorporateContrastColor());
                holder.index.setTextColor(mGlobalPreferences.getCorporateContrastColor());
            }else{
                convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

                holder.name.setTextColor(mGlobalPreferences.getContentTextColor());
                holder.index.setTextColor(mGlobalPreferences.getCorporateColor());
            }
        }

        // MeasureSpec value 0 means UNSPECIFIED, so the row is measured at its unconstrained size
        // before it is returned.
        convertView.measure(0,0);

        return convertView;
    }

    @Override
    public int getCount() {
        // The count includes the header placeholder.
        return (mPointsOfInterestList != null) ? mPointsOfInterestList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        public RelativeLayout listEntry;
        public MeaLightTextView index;
        public MeaLightTextView name;
    }
}
