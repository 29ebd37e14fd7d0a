/*
 * Builds the My Schedule list for a single day into the mEventDataList inherited from
 * EventListAdapterBase. For the sentinel day id it lists only user-made custom events for that
 * date. For any other day it joins the stored schedule entries of that day with their day, block
 * and event rows and then appends the custom events of the same date. Both branches sort the
 * result by start time. Custom events are wrapped in Event and Block objects built in memory so
 * they fit the same EventData shape as scheduled events.
 */
package net.caldetra.mea.view.adapter;

import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.ScheduleEntry;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.comparators.EventStartTimeComparator;
import net.caldetra.mea.view.fragments.EventDetailsFragment;

public class MyScheduleListViewAdapter extends EventListAdapterBase {

    /**
     * A day with this id takes the branch that shows custom events only, with no schedule entries.
     */
    public static final long CUSTOM_DAY_ID = -1;

    public MyScheduleListViewAdapter(int layResId, FragmentManager fManager) {
        mEventDataList = new ArrayList<>();
        mLayoutResourceId = layResId;
        mFragmentManager = fManager;
        mGlobalPreferences = GlobalPreferences.getInstance();
    }

    public void displayMyScheduleOnDay(Day day) {
        // Clearing first means a null day leaves the list empty.
        mEventDataList.clear();
        if (day != null) {
            if (day.getId() == CUSTOM_DAY_ID) {
                addCustomEvents(day);
                Collections.sort(mEventDataList, new EventStartTimeComparator());
            } else {
                // greenDao refresh re-reads this day entity's fields from the database before its
                // id and date are used.
                day.refresh();

                DaoSession daoSession = DatabaseController.getDaoSession();
                // Every schedule entry is loaded and then filtered in memory by day id.
                List<ScheduleEntry> entryList = daoSession.getScheduleEntryDao().loadAll();
                DayDao dayDao = daoSession.getDayDao();
                BlockDao blockDao = daoSession.getBlockDao();
                EventDao eventDao = daoSession.getEventDao();

                // Get all ScheduleEntries with the correct dayID
                for (ScheduleEntry currentScheduleEntry : entryList) {
                    if (currentScheduleEntry.getDayID() == day.getId()) {
                        Day scheduledDay = dayDao.load(currentScheduleEntry.getDayID());
                        Block scheduledBlock = blockDao.load(currentScheduleEntry.getBlockID());
                        Event scheduledEvent = eventDao.load(currentScheduleEntry.getEventID());

                        // An entry whose day, block or event row cannot be loaded is skipped
                        // without any message.
                        if (scheduledDay != null && scheduledBlock != null && scheduledEvent != null) {
                            mEventDataList.add(new EventData(scheduledDay, scheduledBlock, scheduledEvent, false));
                        }
                    }
                }
                // Custom events are added before sorting, so they are placed among the scheduled
                // events by start time.
                addCustomEvents(day);
                Collections.sort(mEventDataList, new EventStartTimeComparator());
            }
        }
    }

    @Override
    protected void setCommingFromListAttributte(EventDetailsFragment eventDetailFragment) {
        // Tells the detail screen it was opened from My Schedule.
        eventDetailFragment.setComingFromMySchedule();
    }

    /**
     * Picks the custom events whose date equals the day's date. Each becomes an EventData holding
     * a new Event (custom id, title, hasDetail "1") and a Block with an empty room. These objects
     * are never inserted into the database here.
     */
    private void addCustomEvents(Day day) {
        final DaoSession daoSession = DatabaseController.getDaoSession();
        List<CustomEvent> eventList = daoSession.getCustomEventDao().queryBuilder().where(CustomEventDao.Properties.Date.eq(day.getDay_date())).list();
        for (CustomEvent event : eventList) {
            Event e = new Event();
            e.setId(event.getId());
            e.setName(event.getTitle());
            e.setHasDetail("1");

            EventData eventData = new EventData();
            eventData.mStartTime = event.getStart();
            eventData.mEndTime = event.getEnd();
            eventData.mEvent = e;

            eventData.mDay = day;
            eventData.mRoom = "";

            Block b = new Block();
            // Seconds are appended to the block times, so a start of "14:30" becomes "14:30:00".
            b.setStart(event.getStart() + ":00");
            b.setEnd(event.getEnd() + ":00");
            b.setRoom(eventData.mRoom);
            eventData.mBlock = b;
            eventData.mIsCustomEvent = true;
            mEventDataList.add(eventData);
        }
    }
}
