/*
 * Tests the participant list and profiles, for a logged-in member and for a guest.
 * openParticipants starts the app, logs in or skips, opens the list and waits until all four
 * members show and, when logged in, the Best match sort is offered. names() then reads every row's
 * name through the adapter. Later steps search through the field behind the multi-purpose button,
 * switch sorts by their button texts and open profiles; contactButtons folds a profile's chat and
 * mail buttons into one string.
 */
package net.caldetra.mea.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.ParticipantsDetailsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The participant list (sorts, search, index), a profile and mailing a participant. */
public class ParticipantsTest extends PeopleSteps {

    private List<String> names() {
        return rowTexts(R.id.participantsListView, R.id.nameTextView);
    }

    /** Opens the participant list, logged in (email given) or as a guest (email null). */
    private void openParticipants(String email, String password) {
        startApp();
        if (email == null) {
            press("Skip");
        } else {
            logIn(email, password, false);
        }
        openMenu("Participants");
        // logged in, the member list is fetched again with the session (chat, mail flags and tags)
        waitFor(() -> names().size() == 4 && (email == null || text("Best match") != null));
        updatesDone();
        idle(100);
    }

    private void openProfile(String name) {
        tapRow(R.id.participantsListView, R.id.nameTextView, name);
        assertTrue(visibleFragment() instanceof ParticipantsDetailsFragment);
    }

    /** Which of the profile's contact buttons show: "chat", "mail", both or none. */
    private String contactButtons() {
        // Gives "chat mail", "chat ", "mail" or "". The trailing space in "chat " keeps each case
        // a distinct string.
        return (activity.findViewById(R.id.chatButton).isShown() ? "chat " : "")
                + (activity.findViewById(R.id.emailButton).isShown() ? "mail" : "");
    }

    private void search(String input) {
        activity.findViewById(R.id.multiPurposeButtonLayout).performClick();
        ((EditText) activity.findViewById(R.id.participantsSearchInputField)).setText(input);
    }

    @Test
    public void participantsAreSortedAndSearchedByNameAndCompanyWithAlphabetIndex() {
        openParticipants("anna@example.org", "anna-pass");
        assertEquals(List.of("Anna Berg", "Ben Carter", "David Evans", "Eva Fischer"), names());
        search("ev");
        // The search matches parts of names: "ev" hits both a last name and a first name.
        waitFor(() -> names().equals(List.of("David Evans", "Eva Fischer")));

        press("Companies");
        assertEquals("switching the sort clears the search", "",
                ((EditText) activity.findViewById(R.id.participantsSearchInputField)).getText().toString());
        assertEquals(List.of("Ben Carter", "Eva Fischer", "Anna Berg", "David Evans"), names());
        // the list's fast scroll shows the adapter's letters
        SectionIndexer index = (SectionIndexer) ((ListView) activity.findViewById(R.id.participantsListView)).getAdapter();
        // Sections count letters from A. indexOf('N') is 13, and section 13 must start at row 2,
        // the first row whose company begins with N; 'H' is section 7 and starts at row 1.
        assertEquals(2, index.getPositionForSection("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('N')));
        assertEquals(1, index.getPositionForSection("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('H')));
        // The search also matches company names, so "north" finds the two rows of that company.
        search("north");
        waitFor(() -> names().equals(List.of("Anna Berg", "David Evans")));
        // Clearing the search brings back all four rows.
        search("");
        waitFor(() -> names().size() == 4);
    }

    /** The search runs in the background: typing on, or clearing the field, before it ends. */
    @Test
    public void searchesThatOverlapShowTheListForTheLastInput() {
        openParticipants("anna@example.org", "anna-pass");
        EditText field = (EditText) activity.findViewById(R.id.participantsSearchInputField);
        search("e");
        field.setText("ev");
        waitFor(() -> names().equals(List.of("David Evans", "Eva Fischer")));
        field.setText("n");
        field.setText("");
        // the searches that were running end before a task handed on after them
        AtomicBoolean searchesDone = new AtomicBoolean();
        // The marker task is queued on AsyncTask's serial executor, so it runs only after every
        // task queued there before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> searchesDone.set(true));
        waitFor(searchesDone::get);
        // idle(0) then runs what the finished searches posted to the main thread. The list must
        // show the result for the empty field, all four rows, not the result for "n" or "ev".
        idle(0);
        assertEquals(List.of("Anna Berg", "Ben Carter", "David Evans", "Eva Fischer"), names());
    }

    @Test
    public void profileShowsPhotoCompanyCityTextAndTags() throws Exception {
        openParticipants("anna@example.org", "anna-pass");
        openProfile("David Evans");
        assertTrue(visibleFragment() instanceof ParticipantsDetailsFragment);
        assertShown("Northwind Labs");
        assertShown("Account Manager");
        assertShown("Hamburg");
        assertShown("Ask me about the Smart Badge.");
        assertShown("Security");
        List<String> tags = new ArrayList<>();
        // Every TextView below the tag view is collected, so an extra chip, even one with empty
        // text, fails the check.
        for (View tag : views(activity.findViewById(R.id.tagView))) {
            if (tag instanceof TextView) {
                tags.add(((TextView) tag).getText().toString());
            }
        }
        assertEquals("one tag, no empty chip", List.of("Security"), tags);
        // The expected photo is decoded from the cms data's picture file. The wait ends only once
        // the icon holds a bitmap equal to it pixel for pixel.
        Bitmap photo = BitmapFactory.decodeFile("stubs/cms/data/pictures/person-3.png");
        ImageView icon = (ImageView) activity.findViewById(R.id.participantIcon);
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(photo));
    }

    @Test
    public void mailButtonOpensMailAppWithTheParticipantsAddress() {
        openParticipants("anna@example.org", "anna-pass");
        openProfile("David Evans");
        activity.findViewById(R.id.emailButton).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The click starts a chooser that carries the mail intent as EXTRA_INTENT, with the
        // address as the mailto URI's scheme-specific part.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("david@example.org", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void bestMatchPutsMostSharedTagsFirstAndSearchesTagNames() {
        openParticipants("anna@example.org", "anna-pass");
        press("Best match");
        // Anna looks for tags 4, 5, 6: Ben has 4 and 5, David 6, Anna and Eva none (then by last name)
        assertEquals(List.of("Ben Carter", "David Evans", "Anna Berg", "Eva Fischer"), names());
        // Under best match the search also matches tag names: "secur" leaves only the member
        // tagged Security.
        search("secur");
        waitFor(() -> names().equals(List.of("David Evans")));
    }

    @Test
    public void guestsGetNoBestMatchAndNoContactButtons() {
        openParticipants(null, null);
        // Without a login the best-match sort is missing while the company sort remains. The
        // profile then shows neither contact button nor tags.
        assertNull(text("Best match"));
        assertNotNull(text("Companies"));
        openProfile("David Evans");
        assertEquals("", contactButtons());
        assertEquals(View.GONE, activity.findViewById(R.id.tagView).getVisibility());
    }

    @Test
    public void chatAndMailAreOfferedOnlyWhereTheParticipantAllowsIt() {
        openParticipants("anna@example.org", "anna-pass");
        openProfile("Ben Carter");
        // Each participant's own settings decide: one allows chat only, another mail only, and
        // one's own profile offers neither.
        assertEquals("chat ", contactButtons());
        activity.onBackPressed();
        idle(100);
        openProfile("Eva Fischer");
        assertEquals("mail", contactButtons());
        activity.onBackPressed();
        idle(100);
        openProfile("Anna Berg");
        assertEquals("not with oneself", "", contactButtons());
    }

    @Test
    public void whoDoesNotChatHimselfIsOfferedNoChat() {
        openParticipants("eva@example.org", "eva-pass");
        openProfile("David Evans");
        // Logged in as member 105, who does not chat, a participant who allows both is offered
        // mail only.
        assertEquals("mail", contactButtons());
    }
}
