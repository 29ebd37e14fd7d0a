/*
 * Exhibitor list adapter that loads all exhibitors from the database, orders them in one of three
 * modes, and binds each one to a row with its name, an optional favourite star and a detail arrow.
 * refreshData fetches the DAO and query builder and reapplies the current sort. sortBy replaces
 * mExhibitorsList and relies on mQbExhibitor already being set. Tapping the star toggles and
 * stores the favourite flag, and in favourites mode the row fades out before the list is rebuilt.
 * Tapping the row opens ExhibitorDetailsFragment, and names longer than three lines are cut with
 * an ellipsis after layout.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.ExhibitorDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.ExhibitorComparator;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;

public class ExhibitorListViewAdapter extends BaseAdapter {

    private Activity mActivity;
    private int mLayoutResourceId;
    private LayoutInflater mInflater;
    private Resources mResources;
    private ExhibitorDao mExhibitorDao;
    private FragmentManager mFragmentManager;
    private GlobalPreferences mGlobalPreferences;
    private List<Exhibitor> mExhibitorsList;
    /**
     * Working list for favourites mode; each of the three handled modes clears it when it sorts.
     */
    private List<Exhibitor> mFavExhibitorsList;
    private QueryBuilder<Exhibitor> mQbExhibitor;
    /**
     * Sort mode: 0 sorts ascending by ExhibitorComparator, 1 reverses that order, and 3 keeps only
     * favourites in ascending order. Any other value is stored, but the current list stays as it
     * is.
     */
    private int mSortBy;

    static class ViewHolder {
        ImageView favIcon;
        ImageView arrowIcon;
        MeaLightTextView placeHolder;
        LinearLayout listEntry;
        TextView listTextView;
    }

    public ExhibitorListViewAdapter(Activity a, int layResId, FragmentManager fManager) {
        mLayoutResourceId = layResId;
        mFragmentManager = fManager;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mSortBy = 0;
        mActivity = a;
        mInflater = mActivity.getLayoutInflater();
        mResources = mActivity.getResources();
        mFavExhibitorsList = new ArrayList<Exhibitor>();
        // Runs last because sortBy clears mFavExhibitorsList, which must already exist.
        refreshData();
    }

    /**
     * Fetches the DAO and a new query builder, so rows added to the database since the last call
     * are included.
     */
    public void refreshData() {
        mExhibitorDao = DatabaseController.getDaoSession().getExhibitorDao();
        mQbExhibitor = mExhibitorDao.queryBuilder();
        sortBy(mSortBy);
        notifyDataSetChanged();
    }

    public void sortBy(int sortBy) {

        mSortBy = sortBy;

        // sort by ASC
        if (mSortBy == 0) {

            mFavExhibitorsList.clear();
            // list() runs the query and returns a new list, which is then sorted in place.
            mExhibitorsList = mQbExhibitor.list();
            Collections.sort(mExhibitorsList, new ExhibitorComparator());

        // sort by DESC
        } else if (mSortBy == 1) {

            mFavExhibitorsList.clear();
            mExhibitorsList = mQbExhibitor.list();
            Collections.sort(mExhibitorsList, new ExhibitorComparator());
            Collections.reverse(mExhibitorsList);

        // sort by FAV (user favorited exhibitors)
        } else if (mSortBy == 3) {
            mFavExhibitorsList.clear();
            mExhibitorsList = mQbExhibitor.list();
            // getCount reads mExhibitorsList, which at this point holds every exhibitor, so the
            // loop visits all of them.
            int exhibitorsListSize = getCount();

            for (int index = 0; index < exhibitorsListSize; index++) {
                if (mExhibitorsList.get(index).getFavorite() == true) {
                    // Favourites are copied into new Exhibitor objects built from their fields, so
                    // rows in this mode are not the instances the query returned.
                    mFavExhibitorsList.add(new Exhibitor(mExhibitorsList.get(index).getId(),
                            mExhibitorsList.get(index).getName(), mExhibitorsList.get(index).getDescription(),
                            mExhibitorsList.get(index).getWeblink(), mExhibitorsList.get(index).getPicturelink(),
                            mExhibitorsList.get(index).getFavorite()));
                }
            }
            // The query result is emptied and refilled with the favourites, so getView and
            // getCount keep reading the same list object.
            mExhibitorsList.clear();
            mExhibitorsList.addAll(mFavExhibitorsList);

            if (!mExhibitorsList.isEmpty()) Collections.sort(mExhibitorsList, new ExhibitorComparator());
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Exhibitor currentExhibitor = mExhibitorsList.get(position);

        // The row and its holder are built only when no recycled row is passed in; recycled rows
        // take their holder from the tag.
        if (null == convertView) {
            convertView = mInflater.inflate(mLayoutResourceId, parent, false);
            convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
            holder = new ViewHolder();
            holder.listEntry = (LinearLayout) convertView.findViewById(R.id.exhibitorListEntry);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrowIcon);
            // The placeholder is looked up in the activity's layout rather than in the row, so
            // every holder refers to the same placeholder view.
            holder.placeHolder = (MeaLightTextView) mActivity.findViewById(R.id.favPlaceHolder);
            holder.favIcon = (ImageView) convertView.findViewById(R.id.favIcon);
            holder.listTextView = (TextView) convertView.findViewById(R.id.exhibitorName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final copies let the listeners below reach the row, star and placeholder bound in this
        // call.
        final View currentView = convertView;

        // dynamic exhibitors list fav support
        final ImageView favIcon = holder.favIcon;
        final MeaLightTextView placeHolder = holder.placeHolder;

        // placeholder setup
        placeHolder.setText(mResources.getString(R.string.favPlaceHolderText));
        placeHolder.setTextColor(mGlobalPreferences.getInputPlaceholderColor());

        // With favourites disabled the star is hidden. Otherwise the empty or filled drawable is
        // chosen from the exhibitor's flag and tinted with the corporate colour.
        if(!mGlobalPreferences.getExhibitorsListFavEnabled()) {
            favIcon.setVisibility(View.GONE);
        } else {
            if (!currentExhibitor.getFavorite()) {
                favIcon.setImageDrawable(mResources.getDrawable(R.drawable.fav_star_empty));
            } else if (currentExhibitor.getFavorite() == true) {
                favIcon.setImageDrawable(mResources.getDrawable(R.drawable.fav_star_filled));
            }
            favIcon.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        }

        favIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Three cases: a non-favourite becomes a favourite; a favourite in mode 3 is
                // unmarked and its row faded out; a favourite in any other mode is just unmarked.
                // Every case writes the entity back with insertOrReplace so the flag is stored.
                if (!currentExhibitor.getFavorite()) {
                    notifyDataSetChanged();
                    currentExhibitor.setFavorite(true);
                    mExhibitorDao.insertOrReplace(currentExhibitor);
                    
                    // if sort by FAV is on add the corresponding animation to the selected exhibitor
                } else if (currentExhibitor.getFavorite() && mSortBy == 3) {
                    currentExhibitor.setFavorite(false);
                    notifyDataSetChanged();
                    mExhibitorDao.insertOrReplace(currentExhibitor);
                    
                    // below is the code that runs the animation when an exhibitor is removed from FAV
                    AlphaAnimation fadeout = new AlphaAnimation(1.0f, 0.0f);
                    fadeout.setDuration(500);
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // refresh data after the animation ends
                            notifyDataSetChanged();
                            // sortBy rebuilds the favourites list from the database, which now
                            // stores this exhibitor as unmarked.
                            sortBy(mSortBy);
                            // change the view and the fav button clickable property back clickable
                            currentView.setClickable(true);
                            favIcon.setClickable(true);
                            
                            // set placeholder visibility
                            if (mExhibitorsList.isEmpty() == true) placeHolder.setVisibility(View.VISIBLE);
                            else placeHolder.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // change the view and the fav button clickable property to false when animation starts
                            currentView.setClickable(false);
                            favIcon.setClickable(false);
                        }
                    });

                    // start the animation
                    currentView.setAnimation(fadeout);

                } else {
                    currentExhibitor.setFavorite(false);
                    notifyDataSetChanged();
                    mExhibitorDao.insertOrReplace(currentExhibitor);
                }
            }
        });

        final TextView listTextView = holder.listTextView;

        listTextView.setText(mExhibitorsList.get(position).getName());
        listTextView.setTextColor(mGlobalPreferences.getContentTextColor());

        // check if there are more then 3 lines, if so cut them off
        ViewTreeObserver vto = listTextView.getViewTreeObserver();
        // The line count is only known after layout, so truncation waits for the first global
        // layout pass. The listener then removes itself, so it runs once per bind.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = listTextView.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                final int maxLines = 3;
                String endChars = "...";
                if (listTextView.getLineCount() > maxLines) {
                    // Example: with maxLines 3, getLineEnd(2) gives the offset just after the
                    // third line, say 90. The first 87 characters are kept and "..." is appended,
                    // giving 90 characters.
                    int lineEndIndex = listTextView.getLayout().getLineEnd(maxLines - 1);
                    String text = listTextView.getText().subSequence(0,
                            lineEndIndex - endChars.length()) + endChars;
                    listTextView.setText(text);
                }
            }
        });

        // special layout for the case we have no fav
        if (!mGlobalPreferences.getExhibitorsListFavEnabled()) {
            // Without the star, the name gets a left padding taken from the dimension resources.
            listTextView.setPadding((int) mResources.getDimension(R.dimen.exhibitorListPaddingLeft), 0, 0, 0);
        }

        // Each bind replaces the row listener, so a tap opens the details of the exhibitor now at
        // this position, under the EXHIBITOR_DETAIL back stack name.
        holder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExhibitorDetailsFragment exhibitorsDetailsFragment = new ExhibitorDetailsFragment(currentExhibitor.getId());
                mFragmentManager.beginTransaction().replace(R.id.mainView, exhibitorsDetailsFragment).addToBackStack("EXHIBITOR_DETAIL").commit();
            }
        });

        holder.arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());
        return convertView;
    }

    @Override
    public int getCount() {
        // The list is null only before the first sort has assigned it, and then counts as empty.
        return (mExhibitorsList != null) ? mExhibitorsList.size() : 0;
    }

    @Override
    public Object getItem(int _Index) {
        return null;
    }

    @Override
    public long getItemId(int _ItemID) {
        return 0;
    }
}
