package net.caldetra.mea.navigation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.robolectric.RuntimeEnvironment;

/** Steps shared by the navigation tests: guest or member start, the side menu, started intents. */
abstract class NavigationBase extends AppTest {

    protected void startAs(String email, String password) {
        startApp();
        typeLogin(email, password, false);
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
    }

    /** The menu row showing exactly this label, or null. */
    protected View menuRow(String label) {
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menuItemContainer);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView text = (TextView) menu.getChildAt(i).findViewById(R.id.menu_item_text);
            if (text != null && text.getText().toString().equals(label)) {
                return menu.getChildAt(i);
            }
        }
        return null;
    }

    protected void openFromMenu(String label) {
        activity.showMenu();
        idle();
        View row = menuRow(label);
        assertNotNull("menu shows " + label, row);
        row.performClick();
        idle();
    }

    protected static Intent nextStartedIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
