/*
 * Shows the user's planner as a horizontal bar of day buttons above a list of the entries for the
 * chosen day. The day list merges the rows of the Day table with the distinct dates of custom
 * events, sorted by DayComparator. onCreateView builds that list and picks the selected day from
 * the stored planner-day index, unless the user is coming back from event details. onStart then
 * builds the day bar, wires the export and create buttons and calls updateView. The selected day
 * and the back-from-details flag are static, so they outlive any single fragment instance;
 * setBackFromEventDetailsTrue sets both and onDestroyView clears the flag.
 */
package net.caldetra.mea.view.fragments;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.constants.Formats;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.controll.database.OfflineData;
import net.caldetra.mea.export.ScheduleExporter;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.ScheduleEntryDao;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.DayComparator;
import net.caldetra.mea.util.manager.MeaUpdateManager;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.adapter.MyScheduleListViewAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class MyScheduleFragment extends MeaFragment {
    private static final String mTAG = "Mea MyScheduleFragment";
    /**
     * Static, so a name set on any instance is the one every instance of this class returns from
     * getName.
     */
    private static String mName;

    private HorizontalScrollView mDaySelection;
    /**
     * Static, and written by onCreateView, by day clicks and by setBackFromEventDetailsTrue. It
     * stays null when there are no days, and markDayInDaySelectionBar then does nothing.
     */
    private static Day mSelectedDay;
    /**
     * Holds the day bar's text views in the same order as mDaysList, so an index from indexOfDay
     * addresses the matching view.
     */
    private List<MeaLightTextView> mDayItemContainer;
    private TextView mCreateButton;

    // index of the preselected day, -1 selects the first day
    private static int defaultDay = -1;

    private ViewGroup mParentViewGroup;
    private FragmentManager mFragmentManager;
    private MeaUpdateManager mUpdateManager;
    private MeaUserManager currentUserPreferences = MeaUserManager.getInstance();

    /**
     * While true, onCreateView keeps mSelectedDay as it is instead of restoring the stored planner
     * day.
     */
    private static boolean mBackFromEventDetails = false;
    private List<Day> mDaysList;
    private MyScheduleListViewAdapter mEventAdapter;
    private ListView mEventList;


    /**
     * Only a finished getConfiguration update matters here: it reapplies enableOwnDates so the
     * create button follows the newly loaded setting. updateStarted has no effect.
     */
    private MeaUpdateManager.UpdateListener mUpdateListener = new MeaUpdateManager.UpdateListener() {


        @Override
        public void updateFinished(EEventType type, String result) {
            if(type == EEventType.getConfiguration){
                enableOwnDates();
            }

        }

        @Override
        public void updateStarted(EEventType type) {
            if(type == EEventType.getConfiguration){
            }

        }

    };


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        mParentViewGroup = container;
        mDayItemContainer = new ArrayList<>();


        mFragmentManager = getFragmentManager();

        mDaysList = getDaysList();

        // Coming back from event details keeps the day handed to setBackFromEventDetailsTrue. With
        // no days at all, mSelectedDay is left unchanged.
        if(mBackFromEventDetails == false) {
            if (mDaysList.size() != 0) {
                // The planner day is stored as a string, and parseInt throws NumberFormatException
                // if it is not numeric.
                defaultDay = Integer.parseInt(currentUserPreferences.getPlannerDay());
                // An index at or past the end falls back to the first day. For example, with 3
                // days a stored 5 selects index 0, while a stored 1 selects the second day.
                if (defaultDay == -1 || defaultDay >= mDaysList.size()) {
                    mSelectedDay = mDaysList.get(0);
                } else {
                    mSelectedDay = mDaysList.get(defaultDay);
                }
            }
        }





        return inflater.inflate(R.layout.my_schedule, container, false);
    }

    public void onStart() {
        Log.d(mTAG, "onStart");

        GA.getInstance().trackScreen("My Planner List", getActivity().getApplicationContext());
        // The main menu is built lazily by the first fragment that starts after it is missing.
        if(MainMenuFragment.isMenuCreated() == false){
            MainMenuFragment.setupMenu();
        }

        configureMyScheduleLayout();
        setTitle(getName());
        disableBackButton();

        // The multi-purpose button, labelled from R.string.sendChat, exports the schedule by email
        // through ScheduleExporter.
        enableMultiPurposeButton(
                Utils.str(R.string.sendChat, getActivity()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ScheduleExporter exporter = new ScheduleExporter(getActivity());
                        exporter.sendEmail();
                    }
                }
        );

        // Must be looked up before enableOwnDates, which dereferences mCreateButton. onResume
        // calls enableOwnDates again after onStart.
        mCreateButton = (TextView) getView().findViewById(R.id.addEventButton);

        enableOwnDates();

        mEventList = (ListView) getActivity().findViewById(R.id.eventList);
        mEventList.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
        mEventList.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));

        // A fresh adapter is created on every start. It receives its entries only in updateView.
        mEventAdapter = new MyScheduleListViewAdapter(R.layout.item_event,
                mFragmentManager);
        mDaySelection = ((HorizontalScrollView) getActivity().findViewById(R.id.daySelectionScrollView));


        //Show Day Menu
        dayMenuControl();

        final ScheduleEntryDao scheduleEntryDao = DatabaseController
                .getDaoSession().getScheduleEntryDao();


        // When there are neither schedule entries nor custom events, the list and the export
        // button are hidden and the empty-schedule text is shown instead.
        if ((scheduleEntryDao.loadAll().isEmpty())
                && (DatabaseController.getDaoSession().getCustomEventDao()
                .loadAll().isEmpty())) {
            mEventList.setVisibility(View.GONE);
            disableMultiPurposeButton();
            MeaLightTextView noScheduleTextView = (MeaLightTextView) mActivity
                    .findViewById(R.id.noScheduleTextView);
            noScheduleTextView.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            noScheduleTextView.setVisibility(View.VISIBLE);
        }

        // A new update manager is created on each start to check the configuration.
        // mUpdateListener reacts when that check finishes.
        mUpdateManager = new MeaUpdateManager(mUpdateListener);
        mUpdateManager.checkUpdate(EEventType.getConfiguration);


        updateView();
        super.onStart();
    }


    /**
     * Highlights the selected day in the bar, loads that day's entries into the adapter and
     * reattaches the adapter so the list redraws.
     */
    public void updateView() {
        Log.d(mTAG, "updateView");
        markDayInDaySelectionBar(mSelectedDay);
        //show the schedule entries of the selected day
        mEventAdapter.displayMyScheduleOnDay(mSelectedDay);
        mEventList.setAdapter(mEventAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        enableOwnDates();
    }

    /**
     * When planner appointments are enabled, the create button is tinted with the corporate color
     * and opens CustomScheduleFragment. Otherwise the button is hidden.
     */
    public void enableOwnDates() {
        if (mGlobalPreferences.isPlannerAppointmentEnabled()) {
            mCreateButton.setTextColor(mGlobalPreferences.getBackgroundColor());
            ((StateListDrawable) mCreateButton.getBackground()).setColorFilter(
                    mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP
            );
            mCreateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomScheduleFragment customScheduleFragment = new CustomScheduleFragment(mSelectedDay);
                    // The new fragment receives mSelectedDay even when it is null; only a non-null
                    // day presets its default date.
                    if (mSelectedDay != null) {
                        customScheduleFragment.setDefaultDate(mSelectedDay.getDay_date());
                    }
                    customScheduleFragment.setComingFromList(true);
                    mActivity.changeFragment(customScheduleFragment, true);

                }

            });
            mCreateButton.setVisibility(View.VISIBLE);
        } else {
            mCreateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag makes the next fresh view creation restore the stored planner day
        // again.
        mBackFromEventDetails = false;
    }

    /**
     * Because onCreateView reads the flag, calling this before the view is created makes that view
     * keep latestDay as its selected day.
     */
    public static void setBackFromEventDetailsTrue(Day latestDay) {
        mBackFromEventDetails = true;
        mSelectedDay = latestDay;
    }

    /**
     * Rebuilds the day bar from mDaysList. The view list and the container are cleared first, so
     * repeated onStart calls do not duplicate buttons.
     */
    private void dayMenuControl() {
        mDaySelection.setVisibility(View.VISIBLE);
        mDayItemContainer.clear();
        LinearLayout dayContainer = (LinearLayout) getView().findViewById(R.id.dayContainer);
        dayContainer.removeAllViews();
        for (int IndexForDays = 0; IndexForDays < mDaysList.size(); IndexForDays++) {
            LinearLayout dayItem = (LinearLayout) getActivity()
                    .getLayoutInflater().inflate(R.layout.item_day, mParentViewGroup, false);

            MeaLightTextView dayTextView = ((MeaLightTextView) dayItem.findViewById(R.id.dayTextView));
            dayItem.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
            View divider = dayItem.findViewById(R.id.dayItemSeparator);
            divider.setBackgroundColor(mGlobalPreferences.getListItemDividerColor());
            final int dayIndex = IndexForDays;
            dayItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the clicked index as a string, which onCreateView later parses to
                    // preselect the same day.
                    mSelectedDay = mDaysList.get(dayIndex);
                    currentUserPreferences.setPlannerDay(String.valueOf(dayIndex));
                    updateView();
                }
            });

            // The "-" values remain if the date cannot be parsed, and the exception is only
            // printed.
            String monthName = "-", dayName = "-", dayNumber = "-";
            try {

                String input = mDaysList.get(IndexForDays).getDay_date();
                Date wholeDate = Formats.DAY_FORMAT.parse(input);
                SimpleDateFormat outFormatMonthname = new SimpleDateFormat(
                        "MMM");
                SimpleDateFormat outFormatDayName = new SimpleDateFormat("EEE");
                SimpleDateFormat outFormatDayNumber = new SimpleDateFormat(
                        "dd");

                monthName = outFormatMonthname.format(wholeDate);
                dayName = outFormatDayName.format(wholeDate);
                dayNumber = outFormatDayNumber.format(wholeDate);

            } catch (Exception e) {
                e.printStackTrace();
            }
            StringBuilder htmlBuilder = new StringBuilder();
            // Drops the last character of the day and month short names; for example, "Mon" would
            // show as "Mo". A "-" fallback becomes empty.
            htmlBuilder.append("<b>")
                    .append(dayName.substring(0, dayName.length() - 1))
                    .append("<br>")
                    .append(monthName.substring(0, monthName.length() - 1))
                    .append(" ")
                    .append(dayNumber)
                    .append("</b>");
            dayTextView.setText(Html.fromHtml(htmlBuilder.toString()));
            mDayItemContainer.add(dayTextView);

            // The last day has no separator to its right.
            if (IndexForDays == mDaysList.size() - 1) {
                divider.setVisibility(View.GONE);
            }

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            LinearLayout.LayoutParams param2;

            // Up to five days share the screen width equally, and more days get one fifth each and
            // scroll. For example, on a 1080 px screen, 3 days get 360 px each and 8 days get 216
            // px each. The loop only runs when the list is non-empty, so the division is never by
            // zero.
            if (mDaysList.size() <= 5) {
                param2 = new LinearLayout.LayoutParams(metrics.widthPixels / mDaysList.size(), LinearLayout.LayoutParams.MATCH_PARENT);
                dayContainer.addView(dayItem, param2);
            } else {

                param2 = new LinearLayout.LayoutParams(metrics.widthPixels / 5, LinearLayout.LayoutParams.MATCH_PARENT);
                dayContainer.addView(dayItem, param2);
            }
        }
        // With one day or none there is nothing to choose, so the bar is hidden.
        if (mDaysList.size() <= 1) {
            mDaySelection.setVisibility(View.GONE);
        }
    }

    /**
     * Resets every view to plain corporate-colored text, then fills the view at the day's index
     * with the tinted selected background. If the day is not in the list, the first view is
     * highlighted instead.
     */
    private void markDayInDaySelectionBar(Day day) {
        int IndexForViews;

        if (day != null) {
            for (IndexForViews = 0; IndexForViews < mDayItemContainer.size(); IndexForViews++) {
                mDayItemContainer.get(IndexForViews).setBackgroundResource(0);
                mDayItemContainer.get(IndexForViews).setTextColor(mGlobalPreferences.getCorporateColor());
                int dayIndex = indexOfDay(day);

                if (IndexForViews == dayIndex) {
                    mDayItemContainer.get(dayIndex).setBackgroundResource(R.drawable.day_button_selected);
                    mDayItemContainer.get(dayIndex).getBackground()
                            .setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
                    mDayItemContainer.get(dayIndex).setTextColor(mGlobalPreferences.getBackgroundColor());
                } else if (indexOfDay(day) == -1 || (indexOfDay(day) >= mDayItemContainer.size())) {
                    mDayItemContainer.get(0).setBackgroundResource(R.drawable.day_button_selected);
                    mDayItemContainer.get(0).getBackground()
                            .setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
                    mDayItemContainer.get(0).setTextColor(mGlobalPreferences.getBackgroundColor());
                }
            }
        }
    }

    /**
     * Matches on the date string, not on object identity, so Day objects built for custom events
     * or passed in from elsewhere still find their position. Returns -1 when no date matches.
     */
    private int indexOfDay(Day day) {
        int index;
        for (index = 0; index < mDaysList.size(); index++) {
            if (mDaysList.get(index).getDay_date().equals(day.getDay_date())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Also assigns the field, because addCustomEventDays and insertDistinct append to mDaysList.
     * Sorting last places the added custom days in order among the loaded ones.
     */
    private List<Day> getDaysList() {
        mDaysList = DatabaseController.getDaoSession().getDayDao().queryBuilder().list();
        addCustomEventDays();
        Collections.sort(mDaysList, new DayComparator());
        return mDaysList;
    }

    private void addCustomEventDays() {
        // Reads each distinct date from the custom event table through a raw query on the offline
        // database.
        String sql = "SELECT DISTINCT " + CustomEventDao.Properties.Date.columnName + " FROM CUSTOM_EVENT";
        Cursor cursor = OfflineData.mDaoSession.getDatabase().rawQuery(sql, null);
        // An empty result adds no days. The cursor is closed in both cases.
        if (cursor.moveToFirst()) {
            do {
                Day day = new Day();
                day.setDay_date(cursor.getString(0));
                insertDistinct(day);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Adds a custom-event date only if no day with the same date string is already listed. New
     * entries are tagged with CUSTOM_DAY_ID.
     */
    private void insertDistinct(Day day) {
        boolean containNotFullDay = false;
        for (Day displayedDay : mDaysList) {
            if (displayedDay.getDay_date().equals(day.getDay_date())) {
                containNotFullDay = true;
                break;
            }
        }
        if (containNotFullDay == false) {
            day.setId(MyScheduleListViewAdapter.CUSTOM_DAY_ID);
            mDaysList.add(day);
        }
    }

    /**
     * Applies the configured background and divider colors to the root layout and the divider
     * below the day toolbar.
     */
    private void configureMyScheduleLayout() {
        getView().findViewById(R.id.myScheduleLayout).setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        getView().findViewById(R.id.dayToolbarDivider).setBackgroundColor(mGlobalPreferences.getListItemDividerColor());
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
