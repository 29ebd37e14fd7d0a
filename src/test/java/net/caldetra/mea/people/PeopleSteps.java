package net.caldetra.mea.people;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.view.fragments.StartPageFragment;

/** Steps shared by the people tests: log in through the login screen and open a side menu entry. */
public abstract class PeopleSteps extends AppTest {

    protected void login(String email, String password) {
        typeLogin(email, password, false);
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
    }

    protected void menu(String label) {
        activity.showMenu();
        press(label);
    }

    /** Taps and lets the screen lay out again (list rows are bound on layout). */
    protected void press(String text) {
        tap(text);
        settle();
    }

    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The text of one view in every row the list's adapter gives, in list order (scrolled rows too). */
    /** Scrolls the list to the row that shows the text and taps it. */
    protected void tapRow(int listId, int textId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        list.setSelection(rowTexts(listId, textId).indexOf(text));
        settle();
        press(text);
    }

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
