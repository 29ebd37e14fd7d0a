/*
 * Drives the opening keynote's session details screen end to end. Each test starts as a guest and
 * opens the agenda entry through the helpers below. It then presses an action button and checks
 * the screens reached and what the stub CMS server received or the local database stored. Rating
 * and survey can be done only once, while a rating that failed to send must be offered again.
 * Notes are checked against the raw database row and documents against the intent the app starts,
 * and the cms field shared with the base class is replaced when the server restarts.
 */
package net.caldetra.mea.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.view.fragments.AskQuestionFragment;
import net.caldetra.mea.view.fragments.DocumentsFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.EventSurveyFragment;
import net.caldetra.mea.view.fragments.MyNotesFragment;
import net.caldetra.mea.view.fragments.NoteFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cms.CmsServer;

/** Rating, question, note, session survey, documents and my notes, from a session's details. */
public class SessionActionsTest extends AgendaBase {

    /**
     * Common start for most tests: a guest session with the keynote's detail screen open.
     */
    private void openKeynote() {
        startAsGuest();
        openMenu("Agenda");
        tapTo("Opening Keynote", EventDetailsFragment.class);
    }

    /**
     * Clicks a button on the current screen and waits until a fragment of the given class is
     * visible and resumed, so later findViewById calls see the new screen's views rather than the
     * old one's.
     */
    private void pressTo(int button, Class<?> screen) {
        activity.findViewById(button).performClick();
        waitFor(() -> screen.isInstance(visibleFragment()) && visibleFragment().isResumed());
    }

    /**
     * Button layouts carry their caption in a child with id label; this reads that caption, for
     * example "Edit note" once a note exists.
     */
    private String label(int button) {
        return ((TextView) activity.findViewById(button).findViewById(R.id.label)).getText().toString();
    }

    @Test
    public void sessionIsRatedOnce() {
        openKeynote();
        tap("Rate this session");
        // The rating dialog is the latest one shown; four stars are set on it before send is
        // pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_ratingbar)).setRating(4);
        dialog.findViewById(R.id.sendButton).performClick();
        // Waits until event 1 is marked rated in the database, which is what the detail screen
        // reads when it is reopened.
        waitFor(() -> DatabaseController.getDaoSession().getEventDao().load(1L).getIsRated());
        Map<String, String> sent = cms.received("/eventrating").get(0);
        assertEquals("1", sent.get("id"));
        // The rating is sent as a JSON object keyed by event id, so four stars on event 1 give
        // {"1":4}.
        assertEquals("{\"1\":4}", sent.get("rating"));

        back(ScheduleFragment.class);
        tapTo("Opening Keynote", EventDetailsFragment.class);
        assertNotNull(text("Thank you for your rating."));
        // On reopening, the thanks text appears and the rating bar no longer takes taps.
        assertFalse(activity.findViewById(R.id.ratingBarLayout).isClickable());
    }

    @Test
    public void ratingThatDoesNotReachTheServerIsOfferedAgain() throws Exception {
        openKeynote();
        // Stops the stub server so that sending fails and shows the network error toast.
        cms.stop();
        try {
            tap("Rate this session");
            ShadowDialog.getLatestDialog().findViewById(R.id.sendButton).performClick();
            waitFor(() -> "Network error. The event was not rated.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarts the server in finally, so the remaining steps and later tests have a server
            // even if the wait failed; cms now points at the new instance.
            cms = CmsServer.start();
        }
        // After the failed send the event must stay unrated, so the rate action is offered again.
        assertFalse(DatabaseController.getDaoSession().getEventDao().load(1L).getIsRated());
        back(ScheduleFragment.class);
        tapTo("Opening Keynote", EventDetailsFragment.class);
        assertNotNull(text("Rate this session"));
    }

    @Test
    public void questionToTheSpeakerIsSentWithAtMost300Characters() {
        openKeynote();
        pressTo(R.id.questionButton, AskQuestionFragment.class);
        StringBuilder question = new StringBuilder();
        // "Why? " has five characters, so the loop stops after 62 appends at exactly 310
        // characters, ten over the limit.
        while (question.length() < 310) {
            question.append("Why? ");
        }
        ((EditText) activity.findViewById(R.id.questionEditText)).setText(question);
        // The counter at zero shows that the field kept only 300 of the 310 characters.
        assertNotNull(text("You can enter 0 more characters."));
        activity.findViewById(R.id.saveQuestionButton).performClick();
        waitFor(() -> cms.received("/eventquestion").size() == 1);
        Map<String, String> sent = cms.received("/eventquestion").get(0);
        assertEquals("1", sent.get("id"));
        // The question sent is the first 300 characters of the typed text, cut by the field and
        // not rejected.
        assertEquals(question.substring(0, 300), sent.get("question"));
        waitFor(() -> visibleFragment() instanceof EventDetailsFragment);
    }

    @Test
    public void noteIsWrittenEditedAndDeleted() {
        openKeynote();
        pressTo(R.id.makeNoteButton, NoteFragment.class);
        ((EditText) activity.findViewById(R.id.noteEditText)).setText("   ");
        activity.findViewById(R.id.saveNoteButton).performClick();
        waitFor(() -> visibleFragment() instanceof EventDetailsFragment && visibleFragment().isResumed());
        assertEquals("a blank note is not saved", 0, DatabaseController.getDaoSession().getNoteDao().count());

        pressTo(R.id.makeNoteButton, NoteFragment.class);
        ((EditText) activity.findViewById(R.id.noteEditText)).setText("Bring slides");
        activity.findViewById(R.id.saveNoteButton).performClick();
        waitFor(() -> visibleFragment() instanceof EventDetailsFragment && visibleFragment().isResumed());
        assertEquals("Bring slides", storedNote());
        // Once a note is stored, the button caption changes to Edit note, and pressing it again
        // loads the saved text for editing.
        assertEquals("Edit note", label(R.id.makeNoteButton));

        pressTo(R.id.makeNoteButton, NoteFragment.class);
        EditText note = (EditText) activity.findViewById(R.id.noteEditText);
        assertEquals("Bring slides", note.getText().toString());
        note.setText("Bring slides and a charger");
        activity.findViewById(R.id.saveNoteButton).performClick();
        waitFor(() -> visibleFragment() instanceof EventDetailsFragment && visibleFragment().isResumed());
        // Saving an edit overwrites the stored text; storedNote reads the first row, which is
        // enough while only one note exists.
        assertEquals("Bring slides and a charger", storedNote());

        pressTo(R.id.makeNoteButton, NoteFragment.class);
        activity.findViewById(R.id.deleteNoteButton).performClick();
        waitFor(() -> visibleFragment() instanceof EventDetailsFragment && visibleFragment().isResumed());
        // Delete removes the row and returns to the details screen.
        assertEquals(0, DatabaseController.getDaoSession().getNoteDao().count());
    }

    /** The note text in the database row (not the cached entity). */
    private String storedNote() {
        // Raw SQL bypasses the DAO's entity cache, so this proves the text reached the table.
        // Try-with-resources closes the cursor, and an empty table fails the assertion before
        // getString is called.
        try (Cursor cursor = DatabaseController.getDaoSession().getDatabase().rawQuery("SELECT TEXT FROM NOTE", null)) {
            assertTrue("a note row", cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void myNotesAreListedAndSentByEmail() {
        startAsGuest();
        openMenu("My notes");
        // Empty state: the placeholder text is shown and the button layout, checked with the base
        // class helper, is hidden.
        assertTrue(text("No notes yet") != null && !shown(R.id.multiPurposeButtonLayout));
        openMenu("Agenda");
        tapTo("Opening Keynote", EventDetailsFragment.class);
        pressTo(R.id.makeNoteButton, NoteFragment.class);
        ((EditText) activity.findViewById(R.id.noteEditText)).setText("Ask about the roadmap");
        activity.findViewById(R.id.saveNoteButton).performClick();
        openMenu("My notes");
        assertTrue(visibleFragment() instanceof MyNotesFragment);
        assertNotNull(text("Ask about the roadmap"));
        tap("Send by e-mail");
        // The started activity carries the send intent as EXTRA_INTENT, as a chooser does, so the
        // mail intent is unwrapped from it.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body must name the session together with its note; the body is passed as the
        // assertion message to help diagnose a failure.
        assertTrue(body, body.contains("Opening Keynote") && body.contains("Ask about the roadmap"));
    }

    @Test
    public void sessionSurveyIsAnsweredOnce() {
        openKeynote();
        pressTo(R.id.votingButton, EventSurveyFragment.class);
        ListView answers = (ListView) activity.findViewById(R.id.answers);
        // Positions 2, then 1 and 3, are list positions; the expected set below holds the answer
        // ids the server receives for them.
        answers.performItemClick(answers.getChildAt(2), 2, 0);
        tap("Next");
        answers.performItemClick(answers.getChildAt(1), 1, 0);
        // Two answers are picked on the second question, so it takes more than one choice and
        // yields two requests.
        answers.performItemClick(answers.getChildAt(3), 3, 0);
        tap("Next");
        ((EditText) activity.findViewById(R.id.answerText)).setText("More demos");
        tap("Send");
        // One request per chosen answer plus one for the free text: 1 + 2 + 1 = 4.
        waitFor(() -> cms.received("/event-voting").size() == 4);
        Set<String> votes = new HashSet<>();
        for (Map<String, String> vote : cms.received("/event-voting")) {
            votes.add(vote.get("event_id") + "/" + vote.get("question_id") + "/" + vote.get("answer"));
        }
        // The requests are compared as a set of event/question/answer strings, so the order in
        // which the four arrive does not matter.
        assertEquals(new HashSet<>(Arrays.asList("1/1/2", "1/2/4", "1/2/6", "1/3/More demos")), votes);
        assertEquals("Thank you for your vote!", ShadowToast.getTextOfLatestToast());

        waitFor(() -> visibleFragment() instanceof EventDetailsFragment && visibleFragment().isResumed());
        activity.findViewById(R.id.votingButton).performClick();
        waitFor(() -> true);
        // A second press of the survey button only shows this toast and leaves the details screen
        // in front.
        assertEquals("You have already taken part in this survey.", ShadowToast.getTextOfLatestToast());
        assertTrue(visibleFragment() instanceof EventDetailsFragment);
    }

    @Test
    public void documentsOpenAsAListOrTheOnePdf() {
        openKeynote();
        pressTo(R.id.showDocumentButton, DocumentsFragment.class);
        // The keynote has two documents, so the button opens a list with both titles.
        assertNotNull(text("Conference programme"));
        assertNotNull(text("Keynote slides"));

        back(EventDetailsFragment.class);
        back(ScheduleFragment.class);
        activity.findViewById(R.id.trackButtonLayout).performClick();
        // Filters the schedule to the Business track so that Market Trends appears in the list.
        tapInDialog("Business");
        tapTo("Market Trends", EventDetailsFragment.class);
        // A session with one document gets the caption Open document and starts a PDF viewer
        // directly instead of showing the list.
        assertEquals("Open document", label(R.id.showDocumentButton));
        activity.findViewById(R.id.showDocumentButton).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // The intent's data points at a non-empty local file, so the PDF was downloaded before the
        // viewer was started.
        assertTrue(new File(pdf.getData().getPath()).length() > 0);
    }
}
