/*
 * Sorts people alphabetically by name for a speaker list.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.Person;

//By last name, then first name, ignoring case
public class SpeakerComparator implements Comparator<Person> {

    @Override
    public int compare(Person _lhs, Person _rhs) {
        int result = _lhs.getLastname().compareToIgnoreCase(_rhs.getLastname());
        // Only reached when last names match ignoring case; first names then decide.
        return result != 0 ? result : _lhs.getFirstname().compareToIgnoreCase(_rhs.getFirstname());
    }
}
