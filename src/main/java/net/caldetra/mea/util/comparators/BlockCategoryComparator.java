/*
 * Sorts block categories by their position text: numeric positions come first in numeric order,
 * and the rest follow in plain text order.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.BlockCategory;

//Orders tracks by their position; numeric positions compare as numbers
public class BlockCategoryComparator implements Comparator<BlockCategory> {

    @Override
    public int compare(BlockCategory _lhs, BlockCategory _rhs) {
        Integer lhs = parsePosition(_lhs.getPosition());
        Integer rhs = parsePosition(_rhs.getPosition());
        // Both numeric: "2" sorts before "10", which text order would reverse.
        if (lhs != null && rhs != null) {
            return lhs.compareTo(rhs);
        }
        if (lhs != null || rhs != null) {
            // Exactly one side is numeric: "3" versus "Keynote" gives -1, so numbers come first.
            return lhs != null ? -1 : 1;
        }
        return _lhs.getPosition().compareTo(_rhs.getPosition());
    }

    private static Integer parsePosition(String _position) {
        try {
            // Trimming lets " 3" parse as 3.
            return Integer.valueOf(_position.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
