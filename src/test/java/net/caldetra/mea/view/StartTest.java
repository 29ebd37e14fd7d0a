/*
 * Launches the app and checks its first screen: the login fragment is visible, the banner image
 * has a drawable, the stored offline and member versions both equal 1, and the menu texts "Agenda"
 * and "Exhibitors" can be found.
 */
package net.caldetra.mea.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import net.caldetra.mea.AppTest;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.LoginFragment;

import org.junit.Test;

/** The start: the first sync runs and the login screen shows, with the menu from the CMS. */
public class StartTest extends AppTest {

    @Test
    public void firstStartSyncsAndShowsLoginWithTheMenu() {
        startApp();
        assertTrue(visibleFragment() instanceof LoginFragment);
        // Fails if the banner ImageView holds no drawable; if the view is missing, the test stops
        // with a NullPointerException instead.
        assertNotNull("vendor logo", ((ImageView) activity.findViewById(R.id.caldetraBanner)).getDrawable());
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        assertEquals(1, preferences.getVersionOffline());
        assertEquals(1, preferences.getVersionMember());
        assertNotNull("menu entry from the offline data", text("Agenda"));
        assertNotNull(text("Exhibitors"));
    }
}
