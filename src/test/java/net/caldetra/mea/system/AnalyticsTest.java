/*
 * Opens the agenda from the menu and checks the recorded screen views and the tracker's tracking
 * id against the configuration served by the CMS.
 */
package net.caldetra.mea.system;

import static org.junit.Assert.*;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import net.caldetra.mea.google.GA;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Every screen the user opens is reported as a screen view under the configured property. */
public class AnalyticsTest extends SystemBase {

    @Test
    public void screensAreReportedUnderTheConfiguredTrackingCode() {
        startApp();
        assertTrue(openMenu("Agenda") instanceof ScheduleFragment);
        // The login screen shown at start must appear somewhere in the list, and Agenda must be
        // the most recent entry.
        List<String> views = GoogleAnalytics.getInstance(app()).getScreenViews();
        assertTrue(views.toString(), views.contains("Login"));
        assertEquals("Agenda", views.get(views.size() - 1));
        // Reads the tracker from GA's mTracker field by reflection so that its id can be compared
        // with the configuration's tracking_code_native.
        Tracker tracker = ReflectionHelpers.getField(GA.getInstance(), "mTracker");
        assertEquals(cms.data("configuration").get("tracking").get("tracking_code_native").asText(), tracker.getTrackingId());
    }
}
