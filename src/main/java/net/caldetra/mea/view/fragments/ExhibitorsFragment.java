/*
 * Lists exhibitors with a three-way switch: A–Z, Z–A and favourites. Favourites can be turned off
 * through global preferences, which hides that button. A static selection code (0, 1 or 3) is
 * shared by the button listeners, radioButtonSelection and updateView. radioButtonSelection paints
 * the buttons, and updateView sorts the adapter and chooses between the list, the favourites
 * placeholder and nothing. The fragment listens for network results while its view exists and
 * reloads the adapter when offline data arrives.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.ExhibitorListViewAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class ExhibitorsFragment extends MeaFragment implements NetworkControllerListener {

    private static final String mTAG = "Mea ExhibitorsFragment";
    /**
     * Static, so the chosen sort survives when the fragment is recreated; code 2 is never used.
     */
    private static int mCurrentSelection = 0;  // 0 A-Z; 1 Z-A; 3 Favourites
    private ListView mExhibitorList;
    private ExhibitorListViewAdapter mExhibitorsAdapter;
    /**
     * Static, so every instance of this class shares whatever name was set last.
     */
    private static String mName;
    private MeaLightTextView mButtonAZ;
    private MeaLightTextView mButtonZA;
    private MeaLightTextView mButtonFav;
    private MeaLightTextView mFavPlaceHolder;
    private LinearLayout mSelectionGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        View layout = inflater.inflate(R.layout.exhibitors, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return layout;
    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        GA.getInstance().trackScreen("Exhibitors List", getActivity().getApplicationContext());

        setTitle(getName());

        // The list and buttons are found through getView(), but the placeholder is found through
        // the activity.
        mExhibitorList = (ListView) getView().findViewById(R.id.exhibitorListView);
        mExhibitorList.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        mExhibitorList.setDividerHeight( (int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));

        mFavPlaceHolder = (MeaLightTextView) mActivity.findViewById(R.id.favPlaceHolder);
        mFavPlaceHolder.setText(mResources.getString(R.string.favPlaceHolderText));
        mFavPlaceHolder.setTextColor(mGlobalPreferences.getInputPlaceholderColor());

        // A new adapter is built on every onStart; updateView attaches it to the list.
        mExhibitorsAdapter = new ExhibitorListViewAdapter(mActivity, R.layout.item_exhibitor, getFragmentManager());

        // Tints the group's background with the corporate colour so it forms the outline behind
        // the buttons.
        mSelectionGroup = (LinearLayout) getView().findViewById(R.id.exhibitorsSortRadioGroup);
        ((StateListDrawable)mSelectionGroup.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);

        mButtonAZ = (MeaLightTextView) getView().findViewById(R.id.exhibitorsSortAZ);
        mButtonAZ.setText(mResources.getString(R.string.aToZ));
        mButtonAZ.setEllipsize(TextUtils.TruncateAt.END);
        mButtonAZ.setSingleLine(true);
        mButtonZA = (MeaLightTextView) getView().findViewById(R.id.exhibitorsSortZA);
        mButtonZA.setText(mResources.getString(R.string.zToA));
        mButtonZA.setEllipsize(TextUtils.TruncateAt.END);
        mButtonZA.setSingleLine(true);

        mButtonFav = (MeaLightTextView) getView().findViewById(R.id.exhibitorsFavourite);
        mButtonFav.setText(mResources.getString(R.string.Favorite));
        mButtonFav.setEllipsize(TextUtils.TruncateAt.END);
        mButtonFav.setSingleLine(true);

        // Each button stores its code, restyles the buttons and then re-sorts the list.
        mButtonAZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentSelection = 0;
                radioButtonSelection(mCurrentSelection);
                updateView();
            }
        });


        mButtonZA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mCurrentSelection = 1;
                radioButtonSelection(mCurrentSelection);
                updateView();
            }
        });

        mButtonFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentSelection = 3;
                radioButtonSelection(mCurrentSelection);
                updateView();
            }
        });


        // Styles the buttons for the stored selection before configureExhibitorLayout hides
        // favourites.
        radioButtonSelection(mCurrentSelection);



        configureExhibitorLayout();

        // Registered here and removed in onDestroyView, so network callbacks only reach this
        // fragment while its views exist.
        mNetworkController.addNetworkListener(this);
        // Runs last so the list reflects the stored selection.
        updateView();
        super.onStart();
    }

    public void updateView() {
        Log.d(mTAG, "updateView");
        // Each branch passes its selection code straight to the adapter's sortBy and reattaches
        // the adapter when it has rows; an empty result hides the list.
        if (mCurrentSelection == 0) {
            mExhibitorsAdapter.sortBy(0);
            if (!mExhibitorsAdapter.isEmpty()) {
                mFavPlaceHolder.setVisibility(View.GONE);
                mExhibitorList.setVisibility(View.VISIBLE);
                mExhibitorList.setAdapter(mExhibitorsAdapter);
            } else {
                // An empty A–Z or Z–A result shows neither the list nor the placeholder.
                mFavPlaceHolder.setVisibility(View.GONE);
                mExhibitorList.setVisibility(View.GONE);
            }

        } else if (mCurrentSelection == 1) {
            mExhibitorsAdapter.sortBy(1);
            if (!mExhibitorsAdapter.isEmpty()) {
                mFavPlaceHolder.setVisibility(View.GONE);
                mExhibitorList.setVisibility(View.VISIBLE);
                mExhibitorList.setAdapter(mExhibitorsAdapter);
            } else {
                mFavPlaceHolder.setVisibility(View.GONE);
                mExhibitorList.setVisibility(View.GONE);
            }
        } else if (mCurrentSelection == 3) {
            mExhibitorsAdapter.sortBy(3);
            if (!mExhibitorsAdapter.isEmpty()) {
                mFavPlaceHolder.setVisibility(View.GONE);
                mExhibitorList.setVisibility(View.VISIBLE);
                mExhibitorList.setAdapter(mExhibitorsAdapter);
            } else {
                // The placeholder text appears only for an empty favourites view.
                mFavPlaceHolder.setVisibility(View.VISIBLE);
                mExhibitorList.setVisibility(View.GONE);
                // When favourites are disabled, the stored selection falls back to A–Z so the next
                // update sorts alphabetically.
                if (!mGlobalPreferences.getExhibitorsListFavEnabled()) {
                    mCurrentSelection = 0;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(mTAG, "onDestroyView");
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... object) {
        // The first extra argument is cast to a String, so every event delivered here must carry a
        // String first.
        String jsonString = (String) object[0];
        // Reloads the adapter only for offline data whose payload is not the string "-1".
        if (type == EEventType.getOfflineData && !jsonString.equals("-1") ){
            mExhibitorsAdapter.refreshData();
            Log.d(mTAG,"Exhibitors Data Refreshed");
        }
    }

    /**
     * Styles the buttons from the field mCurrentSelection, not from its argument. The chosen
     * button gets contrast text on a corporate-tinted drawable; the others get corporate text on
     * the background colour.
     */
    private void radioButtonSelection(int currentselection) {
        if (mCurrentSelection == 0 ) {

            mButtonAZ.setTextColor(mGlobalPreferences.getCorporateContrastColor());
            mButtonAZ.setBackgroundResource(R.drawable.radio_button_round_edges_left_checked);
            ((StateListDrawable)mButtonAZ.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);

            // With favourites shown, Z–A sits in the middle and gets a plain colour fill instead
            // of a rounded drawable.
            if (mGlobalPreferences.getExhibitorsListFavEnabled()) {
                mButtonZA.setTextColor(mGlobalPreferences.getCorporateColor());
                mButtonZA.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

                mButtonFav.setTextColor(mGlobalPreferences.getCorporateColor());
                mButtonFav.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
                ((StateListDrawable)mButtonFav.getBackground()).setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

            } else {
                // With favourites hidden, Z–A is the rightmost button, so it takes the
                // right-rounded drawable.
                mButtonZA.setTextColor(mGlobalPreferences.getCorporateColor());
                mButtonZA.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
                ((StateListDrawable)mButtonZA.getBackground()).setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            }

        } else if (mCurrentSelection == 1) {
            mButtonAZ.setTextColor(mGlobalPreferences.getCorporateColor());
            mButtonAZ.setBackgroundResource(R.drawable.radio_button_round_edges_left_unchecked);
            ((StateListDrawable)mButtonAZ.getBackground()).setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

            if (mGlobalPreferences.getExhibitorsListFavEnabled()) {
                mButtonZA.setTextColor(mGlobalPreferences.getCorporateContrastColor());
                mButtonZA.setBackgroundColor(mGlobalPreferences.getCorporateColor());

                mButtonFav.setTextColor(mGlobalPreferences.getCorporateColor());
                mButtonFav.setBackgroundResource(R.drawable.radio_button_round_edges_right_unchecked);
                ((StateListDrawable)mButtonFav.getBackground()).setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            } else {
                mButtonZA.setTextColor(mGlobalPreferences.getCorporateContrastColor());
                mButtonZA.setBackgroundResource(R.drawable.radio_button_round_edges_right_checked);
                ((StateListDrawable) mButtonZA.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            }
        } else if (mCurrentSelection == 3) {
                // The favourites branch only runs if code 3 is stored, which the button listener
                // sets.
                mButtonAZ.setTextColor(mGlobalPreferences.getCorporateColor());
                mButtonAZ.setBackgroundResource(R.drawable.radio_button_round_edges_left_unchecked);

                if (mGlobalPreferences.getExhibitorsListFavEnabled()) {
                    ((StateListDrawable)mButtonAZ.getBackground()).setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    // With favourites disabled, A–Z is given the selected colours here.
                    mButtonAZ.setTextColor(mGlobalPreferences.getCorporateContrastColor());
                    ((StateListDrawable) mButtonAZ.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
                }

                mButtonZA.setTextColor(mGlobalPreferences.getCorporateColor());
                mButtonZA.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

                mButtonFav.setTextColor(mGlobalPreferences.getCorporateContrastColor());
                mButtonFav.setBackgroundResource(R.drawable.radio_button_round_edges_right_checked);
                ((StateListDrawable)mButtonFav.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            }
        }

    private void configureExhibitorLayout() {
        // Hiding favourites also clears Z–A's margins so it sits flush against the right edge of
        // the group.
        if (!mGlobalPreferences.getExhibitorsListFavEnabled()){
            mButtonFav.setVisibility(View.GONE);
            LinearLayout.LayoutParams companyButtonParams = (LinearLayout.LayoutParams) mButtonZA
                    .getLayoutParams();
            companyButtonParams.setMargins(0, 0, 0, 0);
            mButtonZA.setLayoutParams(companyButtonParams);
        }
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
