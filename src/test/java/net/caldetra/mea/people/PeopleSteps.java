package net.caldetra.mea.people;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.AppTest;

/** Steps shared by the people tests: tap and lay out, scroll to a list row, read list rows. */
public abstract class PeopleSteps extends AppTest {

    /** Taps and lets the screen lay out again (list rows are bound on layout). */
    protected void press(String text) {
        tap(text);
        idle(100);
    }

    /** Scrolls the list to the row that shows the text and taps it. */
    protected void tapRow(int listId, int textId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        list.setSelection(rowTexts(listId, textId).indexOf(text));
        idle(100);
        press(text);
    }

    /** The text of one view in every row the list's adapter gives, in list order (scrolled rows too). */
    protected List<String> rowTexts(int listId, int textId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row.findViewById(textId);
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    protected void assertShown(String text) {
        assertTrue("not shown: " + text, text(text) != null);
    }
}
