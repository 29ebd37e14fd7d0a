/*
 * Feeds a list view with the people whose primary group is exactly "speaker", loaded from the
 * greenDAO person table and ordered with SpeakerComparator, either ascending or reversed. The
 * constructor reads the thumbnail size and then calls refreshData, which refills one shared list
 * in place, reapplies the last sort mode and notifies the view. getView binds each row through a
 * ViewHolder stored in the row's tag, hides the title, company and position lines whose value is
 * empty or the text "null", and makes the row open a speaker detail fragment.
 * generateCompanyPosition is a static helper that the row binding here does not use.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.SpeakerComparator;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.RoundedImageView;
import net.caldetra.mea.view.fragments.SpeakerDetailsFragment;

public class SpeakerListViewAdapter extends BaseAdapter {

    private Activity mActivity;
    private GlobalPreferences mGlobalPreferences;
    private List<Person> mSpeakersList;
    private int mLayoutResourceId;
    private FragmentManager mFragmentManager;
    /**
     * Pixel size, truncated to int from the dimension resource, used as both width and height when
     * loading each thumbnail.
     */
    private int mPictureDimension;
    private SpeakerComparator mSpeakerComp;
    /**
     * Last mode passed to sortBy (0 ascending, 1 reversed), kept so refreshData can reapply it
     * after reloading.
     */
    private int mSortBy;

    /**
     * Primary group a person must have, compared with equals, to be listed.
     */
    private static final String sGroup = "speaker";

    public SpeakerListViewAdapter(Activity activity, int layResId, FragmentManager fragmentManager) {
        this.mActivity = activity;
        this.mGlobalPreferences = GlobalPreferences.getInstance();
        this.mLayoutResourceId = layResId;
        this.mFragmentManager = fragmentManager;
        this.mPictureDimension = (int) mActivity.getResources().getDimension(R.dimen.speakerListImageSize);
        this.mSpeakerComp = new SpeakerComparator();
        this.mSortBy = 0;

        // The list must exist before refreshData runs, because refreshData clears and refills this
        // same instance rather than replacing it.
        this.mSpeakersList = new ArrayList<Person>();

        refreshData();
    }

    public void refreshData() {
        mSpeakersList.clear();

        // Every person is loaded and filtered in memory, so each refresh rebuilds the list from
        // scratch and deleted records drop out.
        List<Person> mPersonList = DatabaseController.getDaoSession().getPersonDao().loadAll();

        for(Person currentSpeaker : mPersonList) {
            if (currentSpeaker.getPrimaryGroup().equals(sGroup)) {
                mSpeakersList.add(currentSpeaker);
            }
        }

        // The reload yields the database's order, so the stored sort mode is reapplied before the
        // view is notified; sortBy itself never notifies.
        sortBy(mSortBy);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSpeakersList == null ? 0 : mSpeakersList.size();
    }

    @Override
    public Object getItem(int position) {
        // Every position yields null here and 0 in getItemId; rows are reached only through
        // mSpeakersList inside getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final Person speaker = mSpeakersList.get(position);

        // A fresh row is inflated and its child views looked up once, then kept as the row's tag;
        // a recycled row reuses those references and is only rebound below.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(mLayoutResourceId, parent, false);
            // The background colour is applied only when a row is inflated, not on each rebind.
            convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
            viewHolder = new ViewHolder();
            viewHolder.title = (MeaLightTextView) convertView.findViewById(R.id.listSpeakerTitle);
            viewHolder.name = (MeaLightTextView) convertView.findViewById(R.id.listSpeakerName);
            viewHolder.company = (MeaLightTextView) convertView.findViewById(R.id.listSpeakerCompany);
            viewHolder.position = (MeaLightTextView) convertView.findViewById(R.id.listSpeakerPosition);
            viewHolder.speakerImage = (RoundedImageView) convertView.findViewById(R.id.listImageView);
            viewHolder.arrowIcon = (ImageView) convertView.findViewById(R.id.arrowIcon);
            viewHolder.listEntry = (RelativeLayout) convertView.findViewById(R.id.listEntryLinLayout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(Utils.prepareContent(speaker.getFirstname() + " " + speaker.getLastname()));
        viewHolder.name.setTextColor(mGlobalPreferences.getContentTextColor());

        String title = speaker.getTitle();
        boolean isTitle;
        // The stored text "null" counts as absent, like an empty string. Visibility is set in both
        // branches because a recycled row may still show an earlier speaker's title.
        if (title.equals("null") || title.isEmpty()) {
            isTitle = false;
        } else{
            isTitle = true;
        }

        if (isTitle) {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(speaker.getTitle());
            viewHolder.title.setTextColor(mGlobalPreferences.getLighterContentTextColor());
        } else {
            viewHolder.title.setVisibility(View.GONE);
        }

        String company = speaker.getCompany();
        boolean isCompany;
        if (company.equals("null") || company.isEmpty()) {
            isCompany = false;
        } else {
            isCompany = true;
        }

        if(isCompany) {
            viewHolder.company.setVisibility(View.VISIBLE);
            viewHolder.company.setText(company);
            viewHolder.company.setTextColor(mGlobalPreferences.getLighterContentTextColor());

            String companyPosition = speaker.getCompanyPosition();
            boolean isCompanyPosition;
            // Company is already known to be present here, so only companyPosition decides; the
            // position line is shown only together with a company line.
            if (company.isEmpty() || company.equals("null") || companyPosition.isEmpty() || companyPosition.equals("null")) {
                isCompanyPosition = false;
            } else {
                isCompanyPosition = true;
            }

            if (isCompanyPosition) {
                viewHolder.position.setVisibility(View.VISIBLE);
                viewHolder.position.setText(companyPosition);
                viewHolder.position.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            } else {
                viewHolder.position.setVisibility(View.GONE);
            }

        } else {
            // Without a company the position is hidden even when it is set, unlike
            // generateCompanyPosition, which falls back to the position alone.
            viewHolder.company.setVisibility(View.GONE);
            viewHolder.position.setVisibility(View.GONE);
        }

        // A letter tile from the first and last name serves as the placeholder; commitCachedImage
        // is called only after placeholder, URL and dimensions are all set.
        LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
        Bitmap letterTile = tileProvider.getLetterTile(speaker.getFirstname(), speaker.getLastname());

        viewHolder.speakerImage.setBorderColor(mGlobalPreferences.getCorporateColor());
        viewHolder.speakerImage.setCachedImagePlaceholder(letterTile);
        viewHolder.speakerImage.setCachedImageUrl(speaker.getThumbnailPath());
        viewHolder.speakerImage.setCachedImageDimensions(mPictureDimension, mPictureDimension);
        viewHolder.speakerImage.commitCachedImage();
        viewHolder.arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());

        // A new listener is attached on every bind, so a recycled row opens the speaker it now
        // shows; the detail fragment replaces the main view and goes on the back stack, so Back
        // returns to the list.
        viewHolder.listEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeakerDetailsFragment speakerDetailFragment = new SpeakerDetailsFragment(speaker.getID());
                mFragmentManager.beginTransaction().replace(R.id.mainView, speakerDetailFragment).addToBackStack("SPEAKER_DETAIL").commit();
            }
        });

        return convertView;
    }

    /**
     * Child views of one row, held in the row's tag so findViewById runs only when a row is
     * inflated.
     */
    static class ViewHolder {
        MeaLightTextView title;
        MeaLightTextView name;
        MeaLightTextView company;
        MeaLightTextView position;
        RoundedImageView speakerImage;
        ImageView arrowIcon;
        RelativeLayout listEntry;
    }

    /**
     * Joins company and position with ", ", skipping whichever isEmpty rejects: company "X" and
     * position "CTO" give "X, CTO", only "CTO" gives "CTO", and neither gives "".
     */
    public static String generateCompanyPosition(Person speaker){
        String pos = "";
        if(!isEmpty(speaker.getCompany())) {
            pos = pos + speaker.getCompany();

        }
        if(!isEmpty(speaker.getCompanyPosition())) {
            if(isEmpty(pos)) {
                pos = pos + speaker.getCompanyPosition();
            } else {
                pos = pos + ", ";
                pos = pos + speaker.getCompanyPosition();
            }
        }

        return pos;
    }

    /**
     * Null, the text "null" and "" count as empty; a string of spaces counts as present.
     */
    private static boolean isEmpty(String s) {
        if(s ==null || s.equals("null") || s.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Sorts the shared list in place: 1 sorts and then reverses the comparator's order, and any
     * other value except 0 only stores the mode and leaves the current order as it is.
     */
    public void sortBy(int sortBy) {
        this.mSortBy = sortBy;

        if (mSortBy == 0) {
            Collections.sort(mSpeakersList, mSpeakerComp);
        } else if (mSortBy == 1) {
            Collections.sort(mSpeakersList, mSpeakerComp);
            Collections.reverse(mSpeakersList);
        }
    }
}
