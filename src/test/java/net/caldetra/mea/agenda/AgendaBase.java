package net.caldetra.mea.agenda;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.bwllmu.R;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app, logs in (or skips) and opens side-menu entries, as a user does; a tall screen shows whole lists. */
@Config(qualifiers = "w400dp-h2400dp")
abstract class AgendaBase extends AppTest {

    /** Taps a shown text and waits until the screen of the given type is up. */
    protected void tapTo(String text, Class<?> screen) {
        tap(text);
        waitFor(() -> screen.isInstance(visibleFragment()) && visibleFragment().isResumed());
    }

    /** Touches the title bar's back arrow where it is drawn, through the window as a finger does. */
    protected void touchBackArrow(Class<?> screen) {
        View arrow = visibleFragment().getView().findViewById(R.id.backButtonIcon);
        int[] at = new int[2];
        arrow.getLocationInWindow(at);
        touch(activity.getWindow().getDecorView(), at[0] + arrow.getWidth() / 2f, at[1] + arrow.getHeight() / 2f);
        waitFor(() -> screen.isInstance(visibleFragment()) && visibleFragment().isResumed());
    }

    protected void back(Class<?> screen) {
        activity.onBackPressed();
        waitFor(() -> screen.isInstance(visibleFragment()) && visibleFragment().isResumed());
    }

    /** The event names shown by a list, top to bottom. */
    protected List<String> rows(int listId) {
        List<String> names = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.isShown()) {
                names.add(((TextView) row.findViewById(R.id.eventName)).getText().toString());
            }
        }
        return names;
    }

    /** The list row that shows the text. */
    protected View row(String text) {
        View view = text(text);
        while (view.getId() != R.id.eventListEntryLayout) {
            view = (View) view.getParent();
        }
        return view;
    }

    protected void tapDay(int index) {
        ((ViewGroup) activity.findViewById(R.id.dayContainer)).getChildAt(index).performClick();
        waitFor(() -> true);
    }

    /** Taps the view showing the text inside the latest dialog. */
    protected void tapInDialog(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                waitFor(() -> true);
                return;
            }
        }
        assertTrue("no " + label + " in the dialog", false);
    }

    protected boolean shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }
}
