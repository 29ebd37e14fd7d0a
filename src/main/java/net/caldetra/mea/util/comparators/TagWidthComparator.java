package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.view.customViews.TagView;

//Widest tag first, so the row packing places large tags before small ones
public class TagWidthComparator implements Comparator<TagView> {

    @Override
    public int compare(TagView _lhs, TagView _rhs) {
        int lhsWidth = _lhs.getTagWidthBeforeDrawing();
        int rhsWidth = _rhs.getTagWidthBeforeDrawing();
        return lhsWidth > rhsWidth ? -1 : lhsWidth < rhsWidth ? 1 : 0;
    }
}
