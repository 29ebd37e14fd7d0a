/*
 * Tests the speakers list as a guest in both sort orders, reading names through the list adapter,
 * and a speaker's profile with its sessions.
 */
package net.caldetra.mea.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.SpeakerDetailsFragment;

import org.junit.Test;

/** The speakers list in both orders and a speaker's profile with his sessions. */
public class SpeakersTest extends PeopleSteps {

    private List<String> shownSpeakers() {
        return rowTexts(R.id.speakerListView, R.id.listSpeakerName);
    }

    @Test
    public void speakersAreListedAToZAndZToA() {
        startAsGuest();
        openMenu("Speakers");
        // A–Z orders by last name, the reverse of what first names alone would give. The sort
        // buttons are found by their exact text, en dash included.
        assertEquals(List.of("Tom Becker", "Sara Kim", "Maria Lopez"), shownSpeakers());
        press("Z–A");
        assertEquals(List.of("Maria Lopez", "Sara Kim", "Tom Becker"), shownSpeakers());
        press("A–Z");
        assertEquals(List.of("Tom Becker", "Sara Kim", "Maria Lopez"), shownSpeakers());
    }

    @Test
    public void speakerProfileShowsHisSessionsInTimeOrder() {
        startAsGuest();
        openMenu("Speakers");
        press("Maria Lopez");
        assertTrue(visibleFragment() instanceof SpeakerDetailsFragment);
        assertShown("Harbour University");
        assertShown("Maria researches distributed systems.");
        TextView keynote = text("Opening Keynote");
        TextView panel = text("Panel: Scaling Teams");
        assertTrue(keynote != null && panel != null);
        List<View> all = views(activity.getWindow().getDecorView());
        // views lists the window's views in tree order, so a smaller index means the keynote is
        // laid out before the panel.
        assertTrue(all.indexOf(keynote) < all.indexOf(panel));
        press("Opening Keynote");
        // The class name is compared as text and also used as the failure message, so a wrong
        // screen reports its own name.
        assertTrue(visibleFragment().getClass().getSimpleName(), visibleFragment().getClass().getSimpleName().equals("EventDetailsFragment"));
    }
}
