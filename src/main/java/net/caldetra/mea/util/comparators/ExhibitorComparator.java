/*
 * Orders exhibitors alphabetically by name, ignoring case.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.Exhibitor;

public class ExhibitorComparator implements Comparator<Exhibitor> {

    @Override
    public int compare(Exhibitor _lhs, Exhibitor _rhs) {
        // Names that differ only in case compare as equal.
        return _lhs.getName().compareToIgnoreCase(_rhs.getName());
    }
}
