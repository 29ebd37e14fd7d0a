/*
 * Orders events alphabetically by name, ignoring case.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.Event;

public class EventNameComparator implements Comparator<Event> {

    @Override
    public int compare(Event _lhs, Event _rhs) {
        // Names that differ only in case compare as equal.
        return _lhs.getName().compareToIgnoreCase(_rhs.getName());
    }
}
