/*
 * Sorts participants so that those sharing the most search tags with the logged-in user's profile
 * come first, with ties broken by last name ignoring case. The user's tags are read once when the
 * comparator is built, so a comparator that outlives a profile change keeps the old tags.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;
import java.util.List;

import net.caldetra.mea.controll.Session;
import net.caldetra.mea.model.greenDao.Person;

public class ParticipantsBestMatchComparator implements Comparator<Person> {

    private List<String> mOwnSearchTags;

    public ParticipantsBestMatchComparator() {
        mOwnSearchTags = Session.getInstance().getLoginData().getProfile().getSearchTags();
    }

    @Override
    public int compare(Person _lhs, Person _rhs) {
        // Orders by shared-tag count, highest first: a person with 2 shared tags sorts before one
        // with 1. The count is recomputed on every comparison.
        return tagsInCommonWith(_lhs) < tagsInCommonWith(_rhs) ? 1 : tagsInCommonWith(_lhs) > tagsInCommonWith(_rhs) ? -1 : _lhs.getLastname().compareToIgnoreCase(_rhs.getLastname());
    }

    /**
     * Counts the tags of the given participant which are in the own tags
     *
     * @param participant
     * @return Number of tags in common
     */
    private int tagsInCommonWith(final Person participant) {
        int tagInCommonCounter = 0;

        // If the user has no tag list, or any of the participant's three tags is null, the count
        // is 0 rather than a partial count.
        boolean ownTagsAvailable = ( mOwnSearchTags != null && participant.getOwnTag1() != null && participant.getOwnTag2() != null && participant.getOwnTag3() != null);

        if (ownTagsAvailable) {
            // Tags are int values, so each is turned into its decimal string to match the String
            // entries of the user's list.
            if (mOwnSearchTags.contains(Integer.toString(participant.getOwnTag1()))) {
                tagInCommonCounter++;
            }
            if (mOwnSearchTags.contains(Integer.toString(participant.getOwnTag2()))) {
                tagInCommonCounter++;
            }
            if (mOwnSearchTags.contains(Integer.toString(participant.getOwnTag3()))) {
                tagInCommonCounter++;
            }
        }
        return tagInCommonCounter;
    }
}
