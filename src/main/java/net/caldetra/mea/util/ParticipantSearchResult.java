package net.caldetra.mea.util;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Person;

/**
 * The no-argument constructor leaves both lists and the search text null. The other copies the
 * given lists, and the getters return these copies directly, so changes made through them stay
 * here.
 */
public class ParticipantSearchResult {
    /*
    mRemovedList -> Is the list for all the filtered/removed entites.
    mCurrentList -> Is the VISIBLE list of entries, which the filters did not remove.
     */
    private List<Person> mRemovedList;
    private List<Person> mCurrentList;
    private String mSearchExpression;

    public ParticipantSearchResult(){
    }

    public ParticipantSearchResult(String _oldSearch, List<Person> _resultRemoved, List<Person> _resultCurrent){
        mSearchExpression = _oldSearch;

        mRemovedList = new ArrayList<Person>();
        mCurrentList = new ArrayList<Person>();

        mRemovedList.addAll(_resultRemoved);
        mCurrentList.addAll(_resultCurrent);
    }

    public List<Person> getRemovedList(){
        return mRemovedList;
    }

    public List<Person> getCurrentList(){
        return mCurrentList;
    }

    public String getOldSearchInput() { return mSearchExpression; }
}
