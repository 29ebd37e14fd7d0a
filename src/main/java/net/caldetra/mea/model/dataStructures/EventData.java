/*
 * Builds one list row from a Day, Block and Event. The constructor copies the three objects and
 * formats the block's start and end through Utils.parseScheduleTime. It also replaces a missing
 * room and queries the database for speaker names, so list code reads only public fields.
 */
package net.caldetra.mea.model.dataStructures;

import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakersDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.util.Utils;

/**
 * One row of an event list: an event in one of its blocks on one day.
 */
public class EventData {
    public Day mDay;
    public Block mBlock;
    public Event mEvent;
    public boolean mIsInPlaner;
    public boolean mIsCustomEvent;
    /** "HH:mm"; mEndTime is the text "null" when the block has no end. */
    public String mStartTime;
    public String mEndTime;
    public String mRoom;
    /** Comma separated speaker names, null when the event has none. */
    public String mSpeakers;

    /**
     * Leaves every field at its Java default (null or false) for callers that fill the row
     * themselves.
     */
    public EventData() {
    }

    public EventData(Day _day, Block _block, Event _event, boolean _isInPlaner) {
        mDay = _day;
        mBlock = _block;
        mEvent = _event;
        mIsInPlaner = _isInPlaner;
        mStartTime = Utils.parseScheduleTime(_block.getStart());
        // String.valueOf turns a null end into the text "null", which is stored as is and never
        // passed to parseScheduleTime.
        String end = String.valueOf(_block.getEnd());
        mEndTime = end.equals("null") ? end : Utils.parseScheduleTime(end);
        mRoom = _block.getRoom() != null ? _block.getRoom() : "";
        mSpeakers = speakerNames(_event);
    }

    private static String speakerNames(Event _event) {
        StringBuilder names = new StringBuilder();
        // Runs one join-table query for all links carrying this event's id; links whose Person is
        // null are skipped.
        for (EventsHaveSpeakers entry : DatabaseController.getDaoSession().getEventsHaveSpeakersDao().queryBuilder()
                .where(EventsHaveSpeakersDao.Properties.Event_id.eq(_event.getId())).list()) {
            Person speaker = entry.getPerson();
            if (speaker != null) {
                // The ", " separator is added only before the second and later names, so a single
                // speaker gives just "Firstname Lastname".
                names.append(names.length() > 0 ? ", " : "").append(speaker.getFirstname()).append(" ").append(speaker.getLastname());
            }
        }
        return names.length() > 0 ? names.toString() : null;
    }
}
