package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.Day;

//Compares yyyy-MM-dd date Strings, so text order is date order
public class DayComparator implements Comparator<Day> {

    @Override
    public int compare(Day _lhs, Day _rhs) {
        return _lhs.getDay_date().compareTo(_rhs.getDay_date());
    }
}
