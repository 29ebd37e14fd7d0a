package net.caldetra.mea.people;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.StartPageFragment;

/** Steps shared by the people tests: log in through the login screen and open a side menu entry. */
public abstract class PeopleSteps extends AppTest {

    /**
     * AppTest's reset leaves static fields that a class initializer set (not in its INITIAL list)
     * null; a new process has them set, so they are set again here before and after the start.
     */
    @Override
    protected MainActivity startApp() {
        setStatic("net.caldetra.mea.network.RequestHelper", "mLoginSession", Session.getInstance());
        setStatic("net.caldetra.mea.network.RequestHelper", "mMapper", new ObjectMapper());
        setStatic("net.caldetra.mea.view.customViews.TagView", "mGlobalPreferences", GlobalPreferences.getInstance());
        MainActivity started = super.startApp();
        setStatic("net.caldetra.mea.view.customViews.TagView", "mTagBorder", (int) (1 * AppSettings.density));
        setStatic("net.caldetra.mea.view.customViews.TagView", "mTagPadding", (int) (5 * AppSettings.density));
        setStatic("net.caldetra.mea.util.MyScheduleHelper", "mScheduleEntryDao",
                DatabaseController.getDaoSession().getScheduleEntryDao());
        setStatic("net.caldetra.mea.util.MyScheduleHelper", "mDefaultScheduleEntryDao",
                DatabaseController.getDaoSession().getDefaultScheduleEntryDao());
        return started;
    }

    protected void login(String email, String password) {
        ((EditText) activity.findViewById(R.id.nameInput)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordInput)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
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
