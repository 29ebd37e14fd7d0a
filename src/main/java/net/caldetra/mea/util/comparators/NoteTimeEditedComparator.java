/*
 * Sorts notes by the time text each holds, parsed into a Date and compared in reverse.
 */
package net.caldetra.mea.util.comparators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import net.caldetra.mea.model.greenDao.Note;

//Newest edited note first; times are "dd:MM:yyyy:HH:mm" as NoteFragment writes them
public class NoteTimeEditedComparator implements Comparator<Note> {

    private final SimpleDateFormat mFormat = new SimpleDateFormat("dd:MM:yyyy:HH:mm");

    @Override
    public int compare(Note _lhs, Note _rhs) {
        // The right and left arguments are swapped to give descending order.
        return parse(_rhs.getTime()).compareTo(parse(_lhs.getTime()));
    }

    private Date parse(String time) {
        try {
            return mFormat.parse(time);
        } catch (ParseException | NullPointerException e) {
            // A missing or unparsable time counts as the epoch, so such notes sort after all dated
            // ones.
            return new Date(0);
        }
    }
}
