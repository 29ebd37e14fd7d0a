/*
 * Shows the schedule screen: a bar of day buttons, a track (category) drop-down and a list of
 * events filtered to the chosen day and category. The chosen day, category, name and two flags are
 * static, so they outlive one fragment instance and can be set from outside before the view is
 * built. onCreateView loads the sorted days and picks a start selection, unless a return or deep
 * link already set one. onStart then builds the day bar and calls updateView, which redraws the
 * track menu, the day highlight and the adapter. A day click, a track click or finished
 * offline-data loading all end in updateView.
 */
package net.caldetra.mea.view.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.Formats;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockCategory;
import net.caldetra.mea.model.greenDao.BlockHasCategory;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.comparators.BlockCategoryComparator;
import net.caldetra.mea.util.comparators.DayComparator;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.adapter.EventListViewAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class ScheduleFragment extends MeaFragment implements NetworkControllerListener {
    private final static String mTAG = "Mea ScheduleFragment";
    private MeaUserManager currentUserPreferences = MeaUserManager.getInstance();
    /**
     * Static, so the last chosen category is still there when a new instance is created after
     * returning from event details.
     */
    private static BlockCategory mSelectedCategory;
    private List<Day> mDaysList;
    private static Day mSelectedDay;
    /**
     * Parsed from the stored agenda day; -1 or an index past the end makes the first day the start
     * day.
     */
    private static int defaultDay = -1;
    private static String mName;
    /**
     * Set by setBackFromEventDetailsTrue and by initDeepLinkParams, cleared in onDestroyView;
     * while true, onCreateView keeps the static selection instead of rebuilding it from
     * preferences.
     */
    private static boolean mBackFromEventDetails = false;
    /**
     * Set through setEventHasChanged; while true, onCreateView refreshes the cached day, block and
     * event entities from the DAO.
     */
    private static boolean mEventHasChanged = false;

    /**
     * One text view per day, in the same order as mDaysList, so a day's index in mDaysList also
     * finds its button.
     */
    private List<MeaLightTextView> mDayItemContainer;
    /**
     * Used as the layout parent when inflating day and track items with attachToRoot false, so
     * their layout params resolve against it.
     */
    private ViewGroup mParentViewGroup;

    private ListView mEventList;
    private EventListViewAdapter mEventAdapter;

    private RelativeLayout mTrackSelection;
    private HorizontalScrollView mDaySelection;

    private Dialog mTrackMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        mDayItemContainer = new ArrayList<>();
        mParentViewGroup = container;
        // getDaysList also writes mDaysList itself; the assignment here stores the same list.
        mDaysList = getDaysList();
        //FOR TRACK MENUS:
        mTrackMenu = new Dialog(getActivity());
        // The dialog's title is removed here, before fillPopUpMenu later calls setContentView on
        // it.
        mTrackMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A fresh open clears the selection and picks it again from the stored agenda day.
        if (!mBackFromEventDetails) {
            mSelectedDay = null;
            mSelectedCategory = null;
            initStartDayAndCategory();
        }
        if (mEventHasChanged){
            refreshDayList();
        }

        View layout = inflater.inflate(R.layout.schedule, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return layout;
    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        mGoogleAnalytics.trackScreen("Agenda", getActivity().getApplicationContext());

        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }
        setTitle(getName());

        // These lookups run in onStart because getView() is only available once onCreateView has
        // returned the layout.
        mEventList = (ListView) getView().findViewById(R.id.eventList);
        mEventList.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        mEventList.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        mEventList.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));
        mEventAdapter = new EventListViewAdapter(R.layout.item_event, getFragmentManager());
        mTrackSelection = (RelativeLayout) getView().findViewById(R.id.trackButtonLayout);
        mDaySelection = (HorizontalScrollView) getView().findViewById(R.id.daySelectionScrollView);

        // Must run before updateView, since markDayInDaySelectionBar reads the buttons that
        // dayMenuControl puts into mDayItemContainer.
        dayMenuControl();

        updateView();

        // Registered here and removed in onDestroyView, so offline-data results reach this
        // fragment only while its view exists.
        mNetworkController.addNetworkListener(this);
        super.onStart();
    }

    /**
     * Redraws the track button and menu, highlights the chosen day, then hands the day and
     * category to the adapter; setting the adapter again makes the list rebuild its rows from that
     * filter.
     */
    public void updateView() {
        Log.d(mTAG, "updateView");
        trackMenuControl();
        markDayInDaySelectionBar(mSelectedDay);
        mEventAdapter.displayDayAndTrack(mSelectedDay,mSelectedCategory);
        mEventList.setAdapter(mEventAdapter);
    }

    @Override
    public void onDestroyView() {
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
        // Cleared after the view is gone, so the next onCreateView resets the selection unless a
        // caller sets the flag again first.
        mBackFromEventDetails = false;
    }

    /**
     * Called before coming back from event details; the day passed here becomes the selection that
     * onCreateView then keeps.
     */
    public static void setBackFromEventDetailsTrue(Day latestDay) {
        mBackFromEventDetails = true;
        mSelectedDay = latestDay;
    }

    public static void setEventHasChanged() {
        mEventHasChanged = true;
    }

    /**
     * Resets every button to corporate-coloured text with no background, then highlights the
     * button whose index equals mDaysList.indexOf(day). If the day is not in the list (-1) or its
     * index has no button, the first button is highlighted instead. For example, with three days
     * and the day at index 1, buttons 0 and 2 stay plain and button 1 gets the tinted background
     * with text in the background colour.
     */
    private void markDayInDaySelectionBar(Day day) {
        if(day != null){
        for (int IndexForViews = 0; IndexForViews < mDayItemContainer.size(); IndexForViews++) {
            mDayItemContainer.get(IndexForViews).setBackgroundResource(0);
            mDayItemContainer.get(IndexForViews).setTextColor(mGlobalPreferences.getCorporateColor());
            if (IndexForViews == mDaysList.indexOf(day)) {
                mDayItemContainer.get(mDaysList.indexOf(day)).setBackgroundResource(R.drawable.day_button_selected);
                ((StateListDrawable) mDayItemContainer.get(mDaysList.indexOf(day)).getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
                mDayItemContainer.get(mDaysList.indexOf(day)).setTextColor(mGlobalPreferences.getBackgroundColor());
            } else if(mDaysList.indexOf(day) == -1 || mDaysList.indexOf(day) >= mDayItemContainer.size()){
                mDayItemContainer.get(0).setBackgroundResource(R.drawable.day_button_selected);
                ((StateListDrawable) mDayItemContainer.get(0).getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
                mDayItemContainer.get(0).setTextColor(mGlobalPreferences.getBackgroundColor());
            }
        }
        }
    }

    private void dayMenuControl() {

        mDaySelection.setVisibility(View.VISIBLE);
        // The bar is rebuilt from scratch on each onStart, so old buttons and views are dropped
        // first.
        mDayItemContainer.clear();
        getView().findViewById(R.id.dayToolbarDivider).setBackgroundColor(mGlobalPreferences.getListItemDividerColor());
        LinearLayout dayContainer = (LinearLayout) getView().findViewById(R.id.dayContainer);
        dayContainer.removeAllViews();
        for (int IndexForDays = 0; IndexForDays < mDaysList.size(); IndexForDays++) {

            LinearLayout dayItem = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.item_day, mParentViewGroup, false);
            final MeaLightTextView dayTextView = (MeaLightTextView) dayItem.findViewById(R.id.dayTextView);
            dayItem.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());
            View divider = dayItem.findViewById(R.id.dayItemSeparator);
            divider.setBackgroundColor(mGlobalPreferences.getListItemDividerColor());

            // A final copy of the loop index for the click listener to capture.
            final int dayIndex = IndexForDays;
            dayItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedDay = mDaysList.get(dayIndex);
                    // Stored as text; initStartDayAndCategory reads it back with Integer.parseInt
                    // on the next fresh open.
                    currentUserPreferences.setAgendaDay(String.valueOf(dayIndex));

                    // Takes the first category in getCategoriesForDay order, which is not sorted
                    // here, unlike in initStartDayAndCategory.
                    if (getCategoriesForDay(mDaysList.get(dayIndex)).size() > 0) {
                        mSelectedCategory = getCategoriesForDay(mDaysList.get(dayIndex)).get(0);
                    } else {
                        mSelectedCategory = null;
                    }
                    updateView();
                }
            });

            // These placeholders stay if the stored date cannot be parsed.
            String monthName = "-";
            String dayName = "-";
            String dayNumber = "-";

            try {
                String input = mDaysList.get(IndexForDays).getDay_date();

                Date wholeDate = Formats.DAY_FORMAT.parse(input);
                // The new formats use the device's default locale, so the names depend on the
                // system language.
                SimpleDateFormat outFormatMonthname = new SimpleDateFormat("MMM");
                SimpleDateFormat outFormatDayName = new SimpleDateFormat("EEE");
                SimpleDateFormat outFormatDayNumber = new SimpleDateFormat("dd");

                monthName = outFormatMonthname.format(wholeDate);
                dayName = outFormatDayName.format(wholeDate);
                dayNumber = outFormatDayNumber.format(wholeDate);

            } catch (Exception e) {
                e.printStackTrace();
            }

            StringBuilder htmlBuilder = new StringBuilder();
            // Each abbreviation loses its last character: in an English locale "Tue" becomes "Tu"
            // and "Mar" becomes "Ma", giving "<b>Tu<br>Ma 05</b>". On a failed parse, "-" shortens
            // to an empty string and only the day number "-" is shown.
            htmlBuilder.append("<b>")
                    .append(   dayName.substring(0, dayName.length() - 1))
                    .append("<br>")
                    .append(   monthName.substring(0, monthName.length() - 1))
                    .append(" ")
                    .append(   dayNumber)
                    .append("</b>"
                    );

            dayTextView.setText(
                    Html.fromHtml(
                            htmlBuilder.toString()
                    )
            );

            mDayItemContainer.add(dayTextView);

            // The last button has no separator after it.
            if (IndexForDays == mDaysList.size() - 1) {
                divider.setVisibility(View.GONE);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // At most five buttons share the screen width; more days scroll sideways. For example,
            // at 1080 px, three days get 360 px each and eight days get 216 px each. An empty list
            // never enters the loop, so this never divides by zero.
            if (mDaysList.size() <= 5) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels / mDaysList.size(), LinearLayout.LayoutParams.MATCH_PARENT);
                dayContainer.addView(dayItem, params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(metrics.widthPixels / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                dayContainer.addView(dayItem, params);
            }
        }
        // With zero or one day there is nothing to pick, so the bar is hidden.
        if (mDaysList.size() <= 1) {
            mDaySelection.setVisibility(View.GONE);
        }
    }

    private void trackMenuControl() {

        // The track button is shown only when both a day and a category are selected.
        if ((mSelectedCategory != null) && (mSelectedDay != null)) {
            mTrackSelection.setVisibility(View.VISIBLE);
            setBlockSelectionButtonText(mSelectedCategory);
            // The dialog window is made transparent and does not dim what is behind it, so it
            // looks like a drop-down.
            mTrackMenu.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mTrackMenu.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            mTrackMenu.setCancelable(true);
            // The menu items are built again on every call, so they always match the current day.
            fillPopUpMenu();
            WindowManager.LayoutParams lp = mTrackMenu.getWindow().getAttributes();
            lp.gravity = Gravity.TOP
                    | Gravity.CENTER_HORIZONTAL;
            // Puts the top of the popup below the title bar plus the track button, so it opens
            // directly under the button.
            lp.y = (int) (
                            getActivity().getResources().getDimension(R.dimen.titleBarHeight)
                            + getActivity().getResources().getDimension(R.dimen.eventsListTrackButtonHeight)
            );

            mTrackMenu.getWindow().setAttributes(lp);

            mTrackSelection.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mTrackMenu.show();
                        }
                    }
            );
            ImageView dropDownArrow = (ImageView) getView().findViewById(R.id.dropDownArrow);
            dropDownArrow.setColorFilter(mGlobalPreferences.getCorporateColor());
            // A day with exactly one track needs no choice, so the button is hidden again.
            if(getCategoriesForDay(mSelectedDay).size() == 1){
                mTrackSelection.setVisibility(View.GONE);
            }
        } else {
            mTrackSelection.setVisibility(View.GONE);
        }
    }

    /**
     * For each block of the day, every block-category link is loaded and scanned; each linked
     * category is loaded by id and added once. The list keeps the order in which categories are
     * found. A day with no blocks or no links gives an empty list.
     */
    private List<BlockCategory> getCategoriesForDay(Day day) {
        List<BlockCategory> categories = new ArrayList<>();
        for (Block block : day.getBlockList()) {
            for (BlockHasCategory blockHasCategory : mDaoSession.getBlockHasCategoryDao().loadAll()) {
                if (blockHasCategory.getBlockID().longValue() == block.getId()) {
                    BlockCategory blockCategory = mDaoSession.getBlockCategoryDao().load(blockHasCategory.getCategoryID());
                    if (!alreadyContainsCategory(blockCategory, categories)) {
                        categories.add(blockCategory);
                    }
                }
            }
        }
        return categories;
    }

    /**
     * Checks the list for an entry with the same id as the given category; used to keep
     * getCategoriesForDay free of duplicates.
     */
    private boolean alreadyContainsCategory(BlockCategory category, List<BlockCategory> categories) {
        boolean contains = false;
        for (BlockCategory blockCategory : categories) {
            if (blockCategory.getId() == category.getId()) {
                contains = true;
            }
        }
        return contains;
    }

    private void fillPopUpMenu() {
        final List<BlockCategory> sortedTrackList = getCategoriesForDay(mSelectedDay);
        // The menu shows tracks in BlockCategoryComparator order; the loop below uses a new,
        // unsorted lookup only to get the count, which is the same size.
        Collections.sort(sortedTrackList, new BlockCategoryComparator());

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popupLayout = (LinearLayout) layoutInflater.inflate(R.layout.schedule_track_menu, mParentViewGroup, false);

    /* Iterate here each item to create the new menu */
        for (int indexForTracks = 0; indexForTracks < getCategoriesForDay(mSelectedDay).size(); indexForTracks++) {

            final int trackNumber = indexForTracks;

            LinearLayout itemLayout = (LinearLayout) layoutInflater.inflate(R.layout.schedule_track_menu_item, mParentViewGroup, false);
            TextView track = (TextView) itemLayout.findViewById(R.id.trackTextView);
            View divider = itemLayout.findViewById(R.id.trackDivider);

            track.setText(sortedTrackList.get(indexForTracks).getName());
            track.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
            track.setTextColor(mGlobalPreferences.getContentTextColor());

            track.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Choosing a track stores it, updates the button, closes the dialog
                            // and redraws; updateView builds the menu again for the new state.
                            mSelectedCategory = sortedTrackList.get(trackNumber);
                            setBlockSelectionButtonText(sortedTrackList.get(trackNumber));
                            mTrackMenu.dismiss();
                            updateView();
                        }
                    }
            );

            if (indexForTracks == getCategoriesForDay(mSelectedDay).size() - 1) {
                divider.setVisibility(View.GONE);
            }

            popupLayout.addView(itemLayout);
        }
        mTrackMenu.setContentView(popupLayout);
    }

    private void setBlockSelectionButtonText(BlockCategory blockCategory) {
        TextView buttonText = ((TextView) getView().findViewById(R.id.trackButton));
        buttonText.setText(blockCategory.getName());
        buttonText.setTextColor(mGlobalPreferences.getCorporateColor());
    }

    /**
     * Loads every Day row, sorts it with DayComparator and stores it in mDaysList as well as
     * returning it.
     */
    private List<Day> getDaysList() {
        mDaysList = mDaoSession.getDayDao().queryBuilder().list();
        Collections.sort(mDaysList, new DayComparator());
        return mDaysList;
    }

    /**
     * Starts on the stored agenda day index, or on the first day when the stored value is -1 or
     * beyond the current days. The
     * category is the first one after sorting. With no days, nothing is selected.
     */
    private void initStartDayAndCategory() {
        if (mDaysList.size() > 0) {
            // The value was written by a day click as String.valueOf(index). For example, "2" with
            // four days selects the third day, while "2" with two days falls back to the first.
            defaultDay = Integer.parseInt(currentUserPreferences.getAgendaDay());
            if (defaultDay == -1 || defaultDay >= mDaysList.size()) {
                mSelectedDay = mDaysList.get(0);
            } else {
                mSelectedDay = mDaysList.get(defaultDay);
            }
        }
        if (mSelectedDay  != null) {
            List<BlockCategory> sortedTrackList = getCategoriesForDay(mSelectedDay);
            if (sortedTrackList.size() > 0) {
                Collections.sort(sortedTrackList, new BlockCategoryComparator());
                mSelectedCategory = sortedTrackList.get(0);
            }
        }
    }

    /**
     * If no day matches the id, the first day is used. If no category of that day matches, the
     * first category of that day is used.
     */
    private void setStartDayAndCategory(long dayID, long categoryID) {

        // Each non-matching day writes the first day, and a match breaks out of the loop, so the
        // result is either the matching day or the first day. An empty list leaves mSelectedDay
        // unchanged.
        for (int i = 0; i < mDaysList.size(); i++) {
            if (mDaysList.get(i).getId() == dayID) {
                mSelectedDay = mDaysList.get(i);
                break;
            } else {
                mSelectedDay = mDaysList.get(0);
            }
        }
        if (mSelectedDay != null) {
            // If the day has no categories, the loop does not run and mSelectedCategory keeps its
            // previous value.
            for (int i = 0; i < getCategoriesForDay(mSelectedDay).size(); i++) {
                if (getCategoriesForDay(mSelectedDay).get(i).getId() == categoryID) {
                    mSelectedCategory = getCategoriesForDay(mSelectedDay).get(i);
                    break;
                } else {
                    mSelectedCategory = getCategoriesForDay(mSelectedDay).get(0);
                }
            }
        }
    }

    /**
     * Same day lookup as setStartDayAndCategory, but the category is always the first one in
     * unsorted getCategoriesForDay order. It is left unchanged when the day has none.
     */
    private void setDay(long dayID) {
        for(int IndexForDays = 0; IndexForDays < mDaysList.size(); IndexForDays++) {
            if (mDaysList.get(IndexForDays).getId() == dayID) {
                mSelectedDay = mDaysList.get(IndexForDays);
                break;
            } else {
                mSelectedDay = mDaysList.get(0);
            }
        }
        if ((mSelectedDay != null) && (getCategoriesForDay(mSelectedDay).size() > 0)) {
                mSelectedCategory = getCategoriesForDay(mSelectedDay).get(0);
        }
    }

    @Override
    public boolean initDeepLinkParams(String query) {
        // The first path segment is ignored. For example, "x/12" selects day 12, and "x/12/7"
        // selects day 12 and category 7. With fewer than two segments nothing changes, and the
        // method still returns true.
        String[] params = query.split("/");
        if (params.length == 2) {
            mDaysList = getDaysList();
            long dayID = 0;
            try {
                // On a parse failure the id stays 0, and setDay falls back to the first day unless
                // a day has id 0.
                dayID = Long.parseLong(params[1]);
            } catch (Exception e) {
                Log.w(mTAG, "initDeepLinkParams - Can not parse long values.");
            }
            setDay(dayID);
            mBackFromEventDetails = true;
        }
        else if (params.length > 2) {
            mDaysList = getDaysList();
            long dayID = 0;
            long blockID = 0;
            try {
                dayID = Long.parseLong(params[1]);
                // If only this second parse fails, the parsed day id is kept and the category id
                // stays 0.
                blockID = Long.parseLong(params[2]);
            } catch (Exception e) {
                Log.w(mTAG, "initDeepLinkParams - Can not parse long values.");
            }
            // The third segment is passed as the category id.
            setStartDayAndCategory(dayID, blockID);
            // Makes the next onCreateView keep this selection instead of resetting it.
            mBackFromEventDetails = true;
        }
        return true;
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // The first data element is read as a String; only a getOfflineData result other than "-1"
        // triggers a refresh.
        String result = (String) data[0];
        if (type == EEventType.getOfflineData && !result.equals("-1")) {
            Log.d("onNetTaskFin", "-> if-Anweisung");
            if (mSelectedDay != null) {
                Log.d("onNetTaskFin", "-> day != null");
                refreshDayList();
            }
            Log.d("onNetTaskFin", "-> updateView");
            updateView();
        }
    }

    /**
     * Reloads the selected day, then every block of every day and each block's event, so the
     * cached greenDAO entities show data written after they were loaded. The block count is read
     * once per day before its inner loop.
     */
    public void refreshDayList() {
        mDaoSession.getDayDao().refresh(mSelectedDay);
        for (int i = 0; i < mDaysList.size(); i++) {
            int blocksSize = mDaysList.get(i).getBlockList().size();
            for (int j = 0; j < blocksSize; j++) {
                mDaoSession.getBlockDao().refresh(mDaysList.get(i).getBlockList().get(j));
                mDaoSession.getEventDao().refresh(mDaysList.get(i).getBlockList().get(j).getEvent());
            }
        }
    }

    @Override
    public String getName() {
        // The name is static, so every instance reports the last name set.
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
