/*
 * Filters participants against a search text in the background, working incrementally from the
 * previous text. When there was no earlier text, or the text grew, it scans the current list.
 * Matching persons go into the result list, and once there was earlier text, persons whose last
 * compared attribute fails go into the removed list. When the text shrank, the result starts as
 * the whole current list and the removed list is rescanned, so matches move back into the result.
 * Fields hold the shared state for the helpers, and mSegmentedControl chooses names (0), company
 * (1) or tags (2).
 */
package net.caldetra.mea.util;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.network.request.RequestWithCallback;

/**
 * Takes search parameters and returns a result holding the search text, the updated removed list
 * and the result list; the progress type is not used below.
 */
public class ParticipantSearchTask extends RequestWithCallback<ParticipantSearchParams, Integer, ParticipantSearchResult> {

    private static final String mTag = "SearchParticipantTask";

    private ParticipantSearchResult mResultContainer;

    /**
     * Set by compare when a removed-list person was added to the result, telling
     * compareRemovedList to delete that entry and clear the flag.
     */
    private boolean addedFromRemovedFlag;
    private int mSegmentedControl;
    /**
     * Read by addParticipant: 1 means the index refers to the current list, 2 to the removed list.
     */
    private int mListSelector;
    /**
     * True when there was no earlier search text, which blocks compare from moving non-matching
     * persons into the removed list.
     */
    private boolean mFirstCharFlag;
    private boolean mSelectRemovedFlag;

    private String mSearchInput;
    private String mOldSearchInput;

    /**
     * The cached sizes bound the scan loops; the removed size is refreshed after every add or
     * delete, so the loop follows the list as it changes.
     */
    private int mCurrentParticipantsListSize;
    private int mRemovedParticipantsListSize;

    protected List<Person> mRemovedParticipantsList = new ArrayList<Person>();
    protected List<Person> mCurrentParticipantsList = new ArrayList<Person>();
    protected List<Person> mResultParticipantsList = new ArrayList<Person>();
    protected List<Tag> mTagList = new ArrayList<Tag>();


    @Override
    protected ParticipantSearchResult doInBackground(ParticipantSearchParams... params) {
        Log.d(mTag, "start search");

        mSegmentedControl = params[0].mSegmentedControl;
        mSearchInput = params[0].mSearchExpression;
        mOldSearchInput = params[0].mOldSearchExpression;

        // The parameter lists are added into the task's own list instances, and those instances
        // are what the helpers grow and shrink.
        mTagList.addAll(params[0].mTagList);
        mCurrentParticipantsList.addAll(params[0].mCurrentList);
        mRemovedParticipantsList.addAll(params[0].mRemovedList);
        mCurrentParticipantsListSize = mCurrentParticipantsList.size();
        mRemovedParticipantsListSize = mRemovedParticipantsList.size();

        mListSelector = 1;
        mFirstCharFlag = true;
        mSelectRemovedFlag = false;
        addedFromRemovedFlag = false;

        // For example, old "" and new "a" scans current with no removals. Old "an" and new "ann"
        // scans current and moves non-matches to removed. Old "ann" and new "an" rescans removed.
        if((mOldSearchInput == null) || (mOldSearchInput.equals(""))) {
            compareCurrentList();
        } else {
            mFirstCharFlag = false;

            // A shorter text can only match more persons, so only the previously removed ones need
            // checking.
            mSelectRemovedFlag = mSearchInput.length() < mOldSearchInput.length();
            if (mSelectRemovedFlag) {
                mListSelector = 2;
                // Seeding the result with every current person means hits from the removed list
                // are appended to them.
                mResultParticipantsList.addAll(mCurrentParticipantsList);
                compareRemovedList();
            } else {
                compareCurrentList();
            }
        }
        Log.d("Wert an PSR: ", ""+mRemovedParticipantsList.size());
        mResultContainer = new ParticipantSearchResult(mSearchInput, mRemovedParticipantsList,  mResultParticipantsList);
        Log.d("Wert aus PSR: ", "" + mResultContainer.getRemovedList().size());
        return mResultContainer;
    }

    private void compareCurrentList() {
        for (int index = 0; index < mCurrentParticipantsListSize; index++) {
            // lastAttribute is true only on a person's final comparison, so a miss moves the
            // person to removed only after every earlier attribute had a chance to match; mode 0
            // also checks "first last" so a query containing a space can match.
            boolean lastAttribute = false;
            if (mSegmentedControl == 0) {
                compare(mCurrentParticipantsList.get(index).getFirstname(), index, lastAttribute);
                compare(mCurrentParticipantsList.get(index).getLastname(), index, lastAttribute);
                lastAttribute = true;
                compare(mCurrentParticipantsList.get(index).getFirstname() + " " +
                        mCurrentParticipantsList.get(index).getLastname(), index, lastAttribute);
            }
            if (mSegmentedControl == 1) {
                lastAttribute = true;
                compare(mCurrentParticipantsList.get(index).getCompany(), index, lastAttribute);
            }
            if (mSegmentedControl == 2) {
                compare(getTagName(mCurrentParticipantsList.get(index).getOwnTag1()), index, lastAttribute);
                compare(getTagName(mCurrentParticipantsList.get(index).getOwnTag2()), index, lastAttribute);
                lastAttribute = true;
                compare(getTagName(mCurrentParticipantsList.get(index).getOwnTag3()), index, lastAttribute);
            }
        }
    }

    private void compareRemovedList() {
        Log.d("compareRemovedList", "compareRemovedList started, ListSize: " + mRemovedParticipantsListSize);
        for (int index = 0; index < mRemovedParticipantsListSize; index++) {
            boolean lastAttribute = false;
            Log.d("compareRemovedList", "index: " + index);
            if (mSegmentedControl == 0) {
                compare(mRemovedParticipantsList.get(index).getFirstname(), index, lastAttribute);
                compare(mRemovedParticipantsList.get(index).getLastname(), index, lastAttribute);
                lastAttribute = true;

                compare(mRemovedParticipantsList.get(index).getFirstname() + " " +
                        mRemovedParticipantsList.get(index).getLastname(), index, lastAttribute);

            }
            if (mSegmentedControl == 1) {
                lastAttribute = true;
                compare(mRemovedParticipantsList.get(index).getCompany(), index, lastAttribute);
            }
            if (mSegmentedControl == 2) {
                compare(getTagName(mRemovedParticipantsList.get(index).getOwnTag1()), index, lastAttribute);
                compare(getTagName(mRemovedParticipantsList.get(index).getOwnTag2()), index, lastAttribute);
                lastAttribute = true;
                compare(getTagName(mRemovedParticipantsList.get(index).getOwnTag3()), index, lastAttribute);
            }
            // After a deletion the next person shifts into this index, so index-- revisits it. For
            // example, deleting at 2 of 5 gives index 1, then 2 again, with the bound now 4.
            if (addedFromRemovedFlag) {
                deleteFromRemovedList(index);
                addedFromRemovedFlag = false;
                index--;
            }
        }
    }

    /**
     * Matching is a case-insensitive substring test: both strings are lowercased before contains.
     */
    private void compare(String _sourceExpression, int _index, boolean _lastAtt) {
        String sourceExpression = _sourceExpression.toLowerCase();
        String searchExpression = mSearchInput.toLowerCase();
        if (sourceExpression.contains(searchExpression)) {
            if (!mSelectRemovedFlag) {
                if(!currentAlreadyInResultList(_index)) {
                    mListSelector = 1;
                    addParticipant(_index);
                }
            } else {
                if(!removedAlreadyInResultList(_index)) {
                    mListSelector = 2;
                    addedFromRemovedFlag = addParticipant(_index);
                }
            }
        } else {
            // A miss moves a current person to removed only on a current-list scan with earlier
            // text, on the last attribute, and when the person is neither already in the result
            // nor already in removed.
            if((!mSelectRemovedFlag) && (!mFirstCharFlag) && (_lastAtt)) {
                if (!currentAlreadyInResultList(_index)) {
                    if (!alreadyInRemoved(_index)) {
                        addRemovedParticipant(_index);
                    }
                }
            }
        }
    }

    /**
     * Compares IDs of the current person at _index with every result entry; an empty result gives
     * false.
     */
    private boolean currentAlreadyInResultList(int _index) {
        boolean alreadyInResultList = false;
        Log.d("currentAlreadyInResultList", "currentAlreadyInResultList started - SizeOfResult = " + mResultParticipantsList.size());
        int searchedListSize = mResultParticipantsList.size();

        if(searchedListSize != 0) {
            for (int searchListIndex = 0; searchListIndex < searchedListSize; searchListIndex++) {

                if (mCurrentParticipantsList.get(_index).getID().equals(mResultParticipantsList.get(searchListIndex).getID())) {
                    alreadyInResultList = true;
                    break;
                }
            }
        }
        return alreadyInResultList;
    }

    /**
     * Same ID check as above, but for the removed-list person at _index.
     */
    private boolean removedAlreadyInResultList(int _index) {
        Log.d("removedAlreadyInResultList", "removedAlreadyInResultList started");
        boolean alreadyInResultList = false;
        int searchedListSize = mResultParticipantsList.size();

        if(searchedListSize != 0) {
            for (int searchListIndex = 0; searchListIndex < searchedListSize; searchListIndex++) {

                if (mRemovedParticipantsList.get(_index).getID().equals(mResultParticipantsList.get(searchListIndex).getID())) {
                    alreadyInResultList = true;
                    break;
                }
            }
        }
        return alreadyInResultList;
    }

    /**
     * Checks whether the current-list person at _index already appears in the removed list by ID,
     * preventing duplicate entries.
     */
    private boolean alreadyInRemoved(int _index) {
        Log.d("alreadyInRemoved", "alreadyInRemoved started, index: " + _index);
        boolean alreadyInRemovedList = false;
        int searchedListSize = mRemovedParticipantsList.size();

        if(searchedListSize != 0) {
            for (int searchListIndex = 0; searchListIndex < searchedListSize; searchListIndex++) {

                if (mCurrentParticipantsList.get(_index).getID().equals(mRemovedParticipantsList.get(searchListIndex).getID())) {
                    alreadyInRemovedList = true;
                    break;
                }
            }
        }
        return alreadyInRemovedList;
    }

    /**
     * Returns true only when the person came from the removed list, which is the signal
     * compareRemovedList uses to delete it there.
     */
    private boolean addParticipant(int _index) {
        boolean addFlag = false;
        Log.d("addParticipant","addParticipant started, index: " + _index);
        switch(mListSelector) {
            case 1:
                mResultParticipantsList.add(mCurrentParticipantsList.get(_index));
                break;
            case 2:
                mResultParticipantsList.add(mRemovedParticipantsList.get(_index));
                addFlag = true;
                break;
        }
        return addFlag;
    }

    private void addRemovedParticipant(int _index) {
        mRemovedParticipantsList.add(mCurrentParticipantsList.get(_index));
        Log.d("addedRemoved", mCurrentParticipantsList.get(_index).getFirstname() + " " +
                mCurrentParticipantsList.get(_index).getLastname() + "- RemovedSize: " + mRemovedParticipantsList.size());

        mRemovedParticipantsListSize = mRemovedParticipantsList.size();

    }

    private void deleteFromRemovedList(int _index) {
        Log.d("deletedRemoved", mRemovedParticipantsList.get(_index).getFirstname() + " " +
                mRemovedParticipantsList.get(_index).getLastname());

        mRemovedParticipantsList.remove(_index);
        mRemovedParticipantsListSize = mRemovedParticipantsList.size();
    }

    /**
     * Returns "" when no tag has the given ID; an empty name then matches only an empty search
     * text.
     */
    private String getTagName(int tagID) {
        String tagName = "";
        for (int tagIndex = 0; tagIndex < mTagList.size(); tagIndex++) {
            if (mTagList.get(tagIndex).getId() == tagID) {
                tagName = mTagList.get(tagIndex).getName();
                break;
            }
        }
        return tagName;
    }
}
