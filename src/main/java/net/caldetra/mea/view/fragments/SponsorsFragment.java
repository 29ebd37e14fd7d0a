/*
 * Shows a grid of sponsor images filtered by one category name, with a pop-up dialog for switching
 * categories when there are at least two categories that have sponsors. onCreateView loads the
 * categories sorted by position and drops the empty ones. onStart then builds or hides the
 * category selector, restores the stored category index from preferences and rebuilds the grid
 * adapter for the resulting filter. The current index lives in mLastGroupIndex and is written back
 * to preferences in onPause. A deep link can preset that stored index before onStart runs, and
 * onStart then applies it.
 */
package net.caldetra.mea.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.Main;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.SponsorCategory;
import net.caldetra.mea.model.greenDao.SponsorCategoryDao;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.SponsorImageAdapter;

public class SponsorsFragment extends MeaFragment {

    private static final String mTAG = "Mea SponsorsFragment";

    /**
     * Static, so every instance of this fragment shares one name and the last setName call wins.
     */
    private static String mName;
    private GridView mSponsorsGrid;
    private RelativeLayout mCategoryLayout;

    private String mFilter;
    private List<SponsorCategory> mCategoryList;
    private Dialog mCategoryMenu;
    private ViewGroup mParentViewGroup;

    /**
     * -1 means no category chosen; onStart replaces it with whatever index is stored in
     * preferences, valid or not.
     */
    private int mLastGroupIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        View v = inflater.inflate(R.layout.sponsors, container,
                false);
        v.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        mParentViewGroup = container;
        // The positions in this list are the indices stored in preferences, so the ordering here
        // must match the one in getCategoryIndex.
        mCategoryList = DatabaseController.getDaoSession().getSponsorCategoryDao().queryBuilder().orderAsc(SponsorCategoryDao.Properties.CategoryPosition).list();
        removeEmptyCategories();

        // Created for every view, but given content, position and listeners only in
        // categoryMenuControl when there are two or more categories.
        mCategoryMenu = new Dialog(getActivity());
        mCategoryMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    private void removeEmptyCategories() {
        // Walks backwards so a removal does not shift elements still to be visited; for [A empty,
        // B, C empty], i=2 drops C, i=1 keeps B, i=0 drops A, leaving [B].
        for (int i = mCategoryList.size() -1; i >= 0; i--) {
            if (mCategoryList.get(i).getSponsorList().isEmpty()) {
                mCategoryList.remove(i);
            }
        }
    }

    @Override
    public void onStart() {
        mGoogleAnalytics.trackScreen("Sponsors", getActivity().getApplicationContext());
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }

        setTitle(getName());
        mSponsorsGrid = (GridView)getView().findViewById(R.id.sponsorsGridView);
        mCategoryLayout = (RelativeLayout)getView().findViewById(R.id.categoryButtonLayout);

        // Order matters: categoryMenuControl sets the default filter, selectLastUsedCategory may
        // replace it with the stored category, and only then does updateView build the adapter
        // with the final filter.
        categoryMenuControl();
        setCategorySelectorButtonText(mFilter);

        selectLastUsedCategory();
        updateView();

        super.onStart();
    }

    @Override
    public void onPause() {
        // Persists either the index read in onStart or the one picked in the menu, so the next
        // onStart restores the same category.
        mGlobalPreferences.setSponsorCategory(mLastGroupIndex);
        super.onPause();
    }

    private void selectLastUsedCategory() {
        mLastGroupIndex = mGlobalPreferences.getSponsorCategory();

        // An out-of-range stored value, such as -1 or 5 with three categories, keeps the default
        // filter set by categoryMenuControl.
        if (mLastGroupIndex >= 0 && mLastGroupIndex < mCategoryList.size()) {
            mFilter = mCategoryList.get(mLastGroupIndex).getCategoryName();
            setCategorySelectorButtonText(mFilter);
            enableGridView();
        }
    }

    public void updateView() {
        Log.d(mTAG, "updateView");
        // Builds a fresh adapter on each call, so a filter change only shows up after this runs.
        mSponsorsGrid.setAdapter(new SponsorImageAdapter(Main.getAppContext(), getFragmentManager(), mFilter, mSponsorsGrid));
    }

    private void categoryMenuControl() {
        // With zero or one category, the selector is hidden and the filter becomes the "all
        // sponsors" string resource instead of a category name.
        if (mCategoryList.size() > 1) {
            mCategoryLayout.setVisibility(View.VISIBLE);

            mFilter = mCategoryList.get(0).getCategoryName();
            // A transparent background with no dimming, because disableGridView greys out the grid
            // itself while the menu is open.
            mCategoryMenu.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            mCategoryMenu.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            mCategoryMenu.setCancelable(true);
            fillPopUpMenu();

            WindowManager.LayoutParams dialogParams = mCategoryMenu.getWindow().getAttributes();
            dialogParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // Pins the dialog at top centre, offset by the title bar height plus the category
            // button height in pixels (for example 48 + 40 = 88), so it opens just under the
            // button.
            dialogParams.y = (int) (getActivity().getResources().getDimension(R.dimen.titleBarHeight) + getActivity().getResources().getDimension(R.dimen.sponsorsCategoryButtonHeight));
            mCategoryMenu.getWindow().setAttributes(dialogParams);

            mCategoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCategoryMenu.show();
                }
            });

            // Showing the menu greys out the grid. Cancelling it with back or an outside touch,
            // which setCancelable(true) allows, restores the grid, and so does picking an item.
            mCategoryMenu.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    disableGridView();
                }
            });

            mCategoryMenu.setOnCancelListener(new Dialog.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCategoryMenu.dismiss();
                    enableGridView();
                }
            });

            ImageView dropdrownArrow = (ImageView)getView().findViewById(R.id.dropDownArrow);
            dropdrownArrow.setColorFilter(mGlobalPreferences.getCorporateColor());
        } else {
            mFilter = getResources().getString(R.string.allSponsors);
            mCategoryLayout.setVisibility(View.GONE);
        }
    }

    private void fillPopUpMenu() {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        LinearLayout popupLayout = (LinearLayout) layoutInflater.inflate(R.layout.sponsor_category_menu, mParentViewGroup, false);
        for (int i  = 0; i < mCategoryList.size(); i++) {
            // A final copy of the loop index, because the anonymous click listener captures it.
            final int categoryNumber = i;
            LinearLayout itemLayout = (LinearLayout) layoutInflater.inflate(R.layout.sponsor_category_menu_item, mParentViewGroup, false);
            TextView category = (TextView) itemLayout.findViewById(R.id.categoryTextView);
            category.setText(mCategoryList.get(i).getCategoryName());
            category.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
            category.setTextColor(mGlobalPreferences.getContentTextColor());
            category.setTag(Integer.valueOf(i));

            category.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picking an item sets the filter and button text, closes the menu, restores
                    // the grid, rebuilds the adapter and remembers the index so that onPause
                    // stores it.
                    mFilter = mCategoryList.get(categoryNumber).getCategoryName();
                    setCategorySelectorButtonText(mFilter);
                    mCategoryMenu.dismiss();
                    enableGridView();
                    updateView();
                    mLastGroupIndex = categoryNumber;
                }
            });

            // The last entry has no divider below it.
            if (i == mCategoryList.size() -1 ) {
                itemLayout.findViewById(R.id.categoryDivider).setVisibility(View.GONE);
            }

            popupLayout.addView(itemLayout);
        }

        mCategoryMenu.setContentView(popupLayout);
    }

    private void setCategorySelectorButtonText(String categoryName) {
        TextView buttonText = (TextView)getView().findViewById(R.id.categoryButton);
        buttonText.setText(categoryName);
        buttonText.setTextColor(mGlobalPreferences.getCorporateColor());
    }

    /**
     * Greys out the grid with a black background at half opacity. Above SDK 11 it uses setAlpha;
     * otherwise it uses a zero-length AlphaAnimation whose fillAfter keeps the 0.5 alpha applied.
     */
    private void disableGridView() {
        mSponsorsGrid.setBackgroundColor(getResources().getColor(R.color.black));
        if (Build.VERSION.SDK_INT > 11) {
            mSponsorsGrid.setAlpha(0.5f);
        }
        else {
                AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
                alpha.setDuration(0);
                alpha.setFillAfter(true);
                mSponsorsGrid.startAnimation(alpha);
        }
    }

    /**
     * Reverses disableGridView by restoring the configured background and full opacity through the
     * same two paths.
     */
    private void enableGridView() {
        mSponsorsGrid.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        if (Build.VERSION.SDK_INT > 11) {
            mSponsorsGrid.setAlpha(1f);
        }
        else {
            AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            mSponsorsGrid.startAnimation(alpha);
        }
    }

    @Override
    public boolean initDeepLinkParams(String params) {
        boolean result = true;
        String[] splittedParams = params.split("/");

        if (splittedParams.length > 1) {
            long categoryID;
            try {
                categoryID = Long.parseLong(splittedParams[1]);
            } catch (Exception e) {
                Log.w(mTAG, "initDeepLinkParams - Can not parse long values.");
                result = false;
                return result;
            }
            SponsorCategory sponsorCategory = DatabaseController.getDaoSession().getSponsorCategoryDao().load(categoryID);
            if (sponsorCategory == null) {
                Log.w(mTAG, "initDeepLinkParams - Unknown category id.");
                result = false;
                return result;
            }
            mFilter = sponsorCategory.getCategoryName();
            mGlobalPreferences.setSponsorCategory(getCategoryIndex(categoryID));
        }
        return result;
    }

    /**
     * Recomputes a category's index the way onCreateView does: it uses the same ordering and
     * counts only categories with sponsors. For [A empty, B, C], C's ID gives 1. An ID not
     * counted, including one for an empty category, gives 0.
     */
    private int getCategoryIndex(long categoryID) {
        List<SponsorCategory> categoryList = DatabaseController.getDaoSession().getSponsorCategoryDao().queryBuilder().orderAsc(SponsorCategoryDao.Properties.CategoryPosition).list();

        int counter = 0;
        for (SponsorCategory sponsorCategory: categoryList) {
            if (!sponsorCategory.getSponsorList().isEmpty()) {
                if (sponsorCategory.getId() == categoryID) {
                    return counter;
                } else {
                    counter++;
                }
            }
        }

        // Unknown category: fall back to the first one
        return 0;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
