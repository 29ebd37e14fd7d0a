/*
 * Sorts people for a list grouped by company, with company names compared case-insensitively.
 */
package net.caldetra.mea.util.comparators;

import java.util.Comparator;

import net.caldetra.mea.model.greenDao.Person;

//By company, then last name, ignoring case
public class ParticipantsCompanyComparator implements Comparator<Person> {

    @Override
    public int compare(Person _lhs, Person _rhs) {
        int result = _lhs.getCompany().compareToIgnoreCase(_rhs.getCompany());
        // First names are not compared, so the same company and last name give 0.
        return result != 0 ? result : _lhs.getLastname().compareToIgnoreCase(_rhs.getLastname());
    }
}
