/*
 * Checks the agenda as a guest sees it: the list for the chosen day and track in time order, a
 * session's details screen, and that day and track survive going back or switching screens. Each
 * step is checked by the event names the visible list shows, read top to bottom through the
 * AgendaBase helpers.
 */
package net.caldetra.mea.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;

/** The agenda by day and track, a session's details, the sessions running now. */
public class AgendaTest extends AgendaBase {

    @Test
    public void agendaShowsADaysTrackInTimeOrder() {
        startAsGuest();
        openMenu("Agenda");
        assertTrue(visibleFragment() instanceof ScheduleFragment);
        // The default day and track show three sessions in start order; only rows still shown are
        // counted.
        assertEquals(Arrays.asList("Exhibition", "Opening Keynote", "Building Offline-First Apps"), rows(R.id.eventList));

        activity.findViewById(R.id.trackButtonLayout).performClick();
        tapInDialog("Business");
        // Choosing another track in the dialog swaps the list, and a session without an end shows
        // only its start after "from".
        assertEquals(Arrays.asList("Exhibition", "Opening Keynote", "Market Trends", "Networking Dinner"), rows(R.id.eventList));
        assertNotNull("open end", text("from\n19:00"));

        tapDay(1);
        assertEquals(Arrays.asList("Panel: Scaling Teams"), rows(R.id.eventList));
        activity.findViewById(R.id.trackButtonLayout).performClick();
        tapInDialog("Development");
        assertEquals(Arrays.asList("Building Offline-First Apps"), rows(R.id.eventList));

        tapTo("Building Offline-First Apps", EventDetailsFragment.class);
        back(ScheduleFragment.class);
        // Going back from the details returns to the same day and track, and leaving for another
        // menu screen keeps the chosen day as well.
        assertEquals("back from details: same day and track", Arrays.asList("Building Offline-First Apps"), rows(R.id.eventList));
        openMenu("Now on");
        openMenu("Agenda");
        assertEquals("the chosen day is kept", Arrays.asList("Building Offline-First Apps"), rows(R.id.eventList));
    }

    /** The day chosen under earlier data is past the days that an update left: the first day opens. */
    @Test
    public void aStoredDayPastTheDaysOpensTheFirstDay() {
        startAsGuest();
        // A stored day of 5 lies past the available days, so the agenda falls back to the first
        // day's list instead of showing an empty one.
        MeaUserManager.getInstance().setAgendaDay("5");
        openMenu("Agenda");
        assertEquals(Arrays.asList("Exhibition", "Opening Keynote", "Building Offline-First Apps"), rows(R.id.eventList));
    }

    @Test
    public void sessionDetailsShowTimeTextSpeakersAndAllowedButtons() {
        startAsGuest();
        openMenu("Agenda");
        tapTo("Opening Keynote", EventDetailsFragment.class);
        assertNotNull(text("09:00 - 10:00"));
        assertNotNull(text("open the conference"));
        assertNotNull(text("Maria Lopez"));
        assertNotNull(text("Rate this session"));
        // A full session shows every action, while the exhibition shows only the planner button,
        // with rating and the other actions hidden.
        for (int id : new int[]{R.id.addToMyScheduleButton, R.id.makeNoteButton, R.id.showDocumentButton, R.id.questionButton, R.id.votingButton}) {
            assertTrue(shown(id));
        }

        // The back arrow is touched through the window, unlike the back key used in the other
        // test.
        touchBackArrow(ScheduleFragment.class);
        tapTo("Exhibition", EventDetailsFragment.class);
        assertTrue(shown(R.id.addToMyScheduleButton));
        for (int id : new int[]{R.id.ratingBarLayout, R.id.makeNoteButton, R.id.showDocumentButton, R.id.questionButton, R.id.votingButton}) {
            assertFalse(shown(id));
        }
    }
}
