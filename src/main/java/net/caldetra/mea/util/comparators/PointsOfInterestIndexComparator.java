/*
 * Sorts points of interest by index text: numeric indices first, in numeric order, then the rest
 * case-insensitively.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.PointsOfInterest;

//Orders by poi_index; numeric indices compare as numbers
public class PointsOfInterestIndexComparator implements Comparator<PointsOfInterest> {

    @Override
    public int compare(PointsOfInterest _lhs, PointsOfInterest _rhs) {
        try {
            // The fast path works when both parse: "2" versus "10" gives -1.
            return Integer.valueOf(_lhs.getPoiIndex().trim()).compareTo(Integer.valueOf(_rhs.getPoiIndex().trim()));
        } catch (NumberFormatException e) {
            boolean lhsNumeric = isNumeric(_lhs.getPoiIndex());
            boolean rhsNumeric = isNumeric(_rhs.getPoiIndex());
            if (lhsNumeric != rhsNumeric) {
                // Mixed case: "3" versus "A" gives -1, so the numeric index comes first.
                return lhsNumeric ? -1 : 1;
            }
            // Both non-numeric, so "b" versus "A" compares as text and gives a positive value.
            return _lhs.getPoiIndex().compareToIgnoreCase(_rhs.getPoiIndex());
        }
    }

    private static boolean isNumeric(String _index) {
        try {
            Integer.valueOf(_index.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
