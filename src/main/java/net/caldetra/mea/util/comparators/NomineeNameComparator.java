/*
 * Orders nominees alphabetically by name, ignoring case.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.Nominee;

public class NomineeNameComparator implements Comparator<Nominee> {

    @Override
    public int compare(Nominee _lhs, Nominee _rhs) {
        // Names that differ only in case compare as equal.
        return _lhs.getName().compareToIgnoreCase(_rhs.getName());
    }
}
