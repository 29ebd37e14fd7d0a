package net.caldetra.mea.util;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.Tag;

/**
 * Input for one participant search. The constructor copies every list, so later changes to the
 * caller's lists do not reach it; a null list throws NullPointerException.
 */
public class ParticipantSearchParams {

    List<Tag> mTagList = new ArrayList<Tag>();

    /*
    FULL LIST -> This is the full Participants list, no filters applied yet
     */
    List<Person> mFullList = new ArrayList<Person>();
    /*
    REMOVED LIST -> Filtered list of all elements, which get removed by filters
     */
    List<Person> mRemovedList = new ArrayList<Person>();
    /*
    CURRENT LIST -> List, containing all elements, which filters could not remove yet
     */
    List<Person> mCurrentList = new ArrayList<Person>();

    int mSegmentedControl;
    String mSearchExpression;
    String mOldSearchExpression;

    public ParticipantSearchParams(int _segmentedControl, String _searchInput, List<Tag> _tagsList, List<Person> _fullList, List<Person> _currentList, String _oldInput, List<Person> _removedList){
        mSegmentedControl = _segmentedControl;
        mSearchExpression = _searchInput;
        mOldSearchExpression = _oldInput;

        mTagList.addAll(_tagsList);
        mFullList.addAll(_fullList);
        mCurrentList.addAll(_currentList);
        mRemovedList.addAll(_removedList);
    }

}
