/*
 * Robolectric tests for the event survey: a single-choice list, a multiple-choice list, a required
 * text field and a free-text last question, each moved past with the Next text button. The first
 * test answers all four questions, checks the five answer records the mock CMS receives under
 * /survey, and checks that a second visit is refused. The other tests check that Next refuses an
 * empty or blank required answer and that Previous keeps a chosen row. list, next and sessions are
 * small finders and actions on the visible fragment's view.
 */
package net.caldetra.mea.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.caldetra.mea.bwllmu.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The event survey, answered once; required answers are checked before Next. */
public class SurveyTest extends ContentBase {

    /**
     * The generic findViewById is cast to ListView at this return, so an id of another view type
     * fails here with ClassCastException.
     */
    private ListView list(int id) {
        return visibleFragment().getView().findViewById(id);
    }

    private void next() {
        touch(visibleFragment().getView().findViewById(R.id.nextButtonText));
    }

    /**
     * Writes into the answer field of the second row of inputTypeFields, which is the session
     * count on question 3. idle(0) lets the screen react to the new text before Next is pressed.
     */
    private void sessions(String value) {
        EditText field = list(R.id.inputTypeFields).getChildAt(1).findViewById(R.id.answerEditText);
        field.setText(value);
        idle(0);
    }

    @Test
    public void answerTheSurveyOnce() {
        // A fixed ANDROID_ID is set so the test can check that it is sent as the token of every
        // answer record.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        startAsGuest();
        openMenu("Evaluation");
        assertNotNull(shown("How do you rate the conference?"));
        // Row 2 of question 1 is sent as answer 2, while rows 1 and 2 of question 2 are sent as
        // answers 4 and 5, so answer ids are not row positions.
        tapRow(list(R.id.answers), 2);
        next();
        assertNotNull(shown("Which days did you attend?"));
        tapRow(list(R.id.answers), 1);
        tapRow(list(R.id.answers), 2);
        next();
        sessions("4");
        next();
        assertNotNull(shown("What should we improve?"));
        ((EditText) visibleFragment().getView().findViewById(R.id.answerText)).setText("More coffee");
        // On the last question the Next button reads Send.
        assertEquals("Send", shown("Send").getText().toString());
        next();
        assertNotNull(shown("Thank you for your vote!"));

        // Five records are expected: one for question 1, two for the days ticked on question 2,
        // one for question 3 with answer 6 and input 4, and one for question 4 with the typed text
        // as its answer. Each record is turned into "question:answer:input" and sorted, so posting
        // order does not matter. A missing field would print as "null" and fail the comparison.
        waitFor(() -> cms.received("/survey").size() == 5);
        List<String> sent = cms.received("/survey").stream()
                .map(m -> m.get("question_id") + ":" + m.get("answer") + ":" + m.get("input")).sorted().collect(Collectors.toList());
        assertEquals(List.of("1:2:", "2:4:", "2:5:", "3:6:4", "4:More coffee:"), sent);
        for (Map<String, String> body : cms.received("/survey")) {
            assertEquals("device-7", body.get("token"));
        }

        // Reopening the survey after sending shows the already-taken message, and the first
        // question is absent.
        openMenu("News");
        openMenu("Evaluation");
        assertNotNull(shown("You have already taken part in this survey."));
        assertTrue(shown("How do you rate the conference?") == null);
    }

    @Test
    public void anEmptyRequiredAnswerIsRefused() {
        startAsGuest();
        openMenu("Evaluation");
        // Next with no row chosen stays on question 1.
        next();
        assertNotNull("no choice made: still question 1", shown("How do you rate the conference?"));
        tapRow(list(R.id.answers), 1);
        next();
        tapRow(list(R.id.answers), 1);
        next();
        assertNotNull(shown("How many sessions did you attend?"));
        // On the required text question Next is not clickable while the field is empty, and
        // touching it leaves the page unchanged.
        assertFalse(visibleFragment().getView().findViewById(R.id.nextButtonText).isClickable());
        next();
        assertNotNull("required field empty: still question 3", shown("How many sessions did you attend?"));
        // A value of only spaces counts as empty.
        sessions("   ");
        next();
        assertNotNull("blank is empty too", shown("How many sessions did you attend?"));
        sessions("2");
        next();
        assertNotNull(shown("What should we improve?"));
        // Reaching question 4 has posted nothing, so answers are sent only at the end.
        assertTrue(cms.received("/survey").isEmpty());
    }

    @Test
    public void goingBackKeepsTheChosenAnswer() {
        startAsGuest();
        openMenu("Evaluation");
        // Row 2 is chosen, then Next, then Previous. Row 2 must still be checked and Next
        // clickable without another tap.
        tapRow(list(R.id.answers), 2);
        next();
        touch(visibleFragment().getView().findViewById(R.id.previousButtonText));
        assertNotNull(shown("How do you rate the conference?"));
        assertTrue(list(R.id.answers).isItemChecked(2));
        assertTrue(visibleFragment().getView().findViewById(R.id.nextButtonText).isClickable());
    }
}
