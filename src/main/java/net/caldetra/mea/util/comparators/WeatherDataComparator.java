/*
 * Sorts weather entries in ascending order of their mTimeStamp.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.dataStructures.WeatherData;

//Oldest forecast time first
public class WeatherDataComparator implements Comparator<WeatherData> {

    @Override
    public int compare(WeatherData _lhs, WeatherData _rhs) {
        // The three-way comparison returns -1, 0 or 1 without subtracting, so the result cannot
        // overflow.
        return _lhs.mTimeStamp < _rhs.mTimeStamp ? -1 : _lhs.mTimeStamp > _rhs.mTimeStamp ? 1 : 0;
    }
}
