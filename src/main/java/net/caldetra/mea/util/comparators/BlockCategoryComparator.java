package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.BlockCategory;

//Orders tracks by their position; numeric positions compare as numbers
public class BlockCategoryComparator implements Comparator<BlockCategory> {

    @Override
    public int compare(BlockCategory _lhs, BlockCategory _rhs) {
        try {
            return Integer.valueOf(_lhs.getPosition().trim()).compareTo(Integer.valueOf(_rhs.getPosition().trim()));
        } catch (NumberFormatException e) {
            return _lhs.getPosition().compareTo(_rhs.getPosition());
        }
    }
}
