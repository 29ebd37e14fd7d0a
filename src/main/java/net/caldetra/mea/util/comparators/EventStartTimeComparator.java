/*
 * Orders events by day date, then by block start, then by room. Each key is compared as a String
 * with compareTo, so the order is lexicographic and is only chronological when all strings share
 * one format.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.dataStructures.EventData;
import net.caldetra.mea.util.Log;

//Compares date_time Strings, needs them in the same format
public class EventStartTimeComparator implements Comparator<EventData> {

    @Override
    public int compare(EventData _lhs, EventData _rhs) {
        if(_lhs.mDay.getDay_date().compareTo(_rhs.mDay.getDay_date()) == 0) {
            // Room decides only when both day and start tie, so two events in the same room at the
            // same start compare as 0.
            if (_lhs.mBlock.getStart().compareTo(_rhs.mBlock.getStart()) == 0){
                Log.d("Compare: ", "by Room");
                return _lhs.mBlock.getRoom().compareTo(_rhs.mBlock.getRoom());

            }
            Log.d("Compare: ", "by Start");
            return _lhs.mBlock.getStart().compareTo(_rhs.mBlock.getStart());
        }
        return _lhs.mDay.getDay_date().compareTo(_rhs.mDay.getDay_date());
    }
}
