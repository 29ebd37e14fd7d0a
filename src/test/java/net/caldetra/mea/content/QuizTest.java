/*
 * Robolectric UI tests that play the two-question quiz as a guest from the side menu. They check
 * each answer's feedback text, the final score line and the stored Quiz row. The answer helper
 * drives one question: it picks a radio option, presses Next to show the response, then presses
 * Next again to move on. The second test leaves a round halfway through and starts a new one,
 * showing that the earlier correct answer does not count.
 */
package net.caldetra.mea.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.Quiz;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.junit.Test;

/** The quiz, scored on the device. */
public class QuizTest extends ContentBase {

    /**
     * Finds the radio option whose label equals choice exactly and presses the same Next button
     * twice. The first press must bring up the response text and the second moves past it.
     * findFirst().get() throws NoSuchElementException when no option has that label, so a mistyped
     * choice fails here and not at an assertion.
     */
    private void answer(String choice, String response) {
        RadioGroup group = visibleFragment().getView().findViewById(R.id.surveyRadioGroup);
        views(group).stream().filter(v -> v instanceof RadioButton && ((RadioButton) v).getText().toString().equals(choice))
                .findFirst().get().performClick();
        // Next is invisible until an option is chosen (see the second test), so the click's
        // effects are processed before Next is touched.
        idle(0);
        touch(visibleFragment().getView().findViewById(R.id.nextQuizQuestionButton));
        assertNotNull(response, shown(response));
        touch(visibleFragment().getView().findViewById(R.id.nextQuizQuestionButton));
    }

    @Test
    public void playTheQuizOnceWithTheScore() {
        startAsGuest();
        openMenu("Quiz");
        tapShown("Start quiz");
        assertNotNull(shown("Question 1 of 2"));
        assertNotNull(shown("Where is the keynote?"));
        // "Hall A" is the right answer and "One" is wrong, which gives the 1 of 2 checked below.
        answer("Hall A", "Right, Hall A!");
        assertNotNull(shown("Question 2 of 2"));
        answer("One", "It lasts two days.");

        assertNotNull(shown("You answered 1 of 2 questions correctly."));
        // loadAll().get(0) expects the quiz just played to be the first stored row; it must be
        // flagged sent and hold 1 correct answer.
        Quiz quiz = DatabaseController.getDaoSession().getQuizDao().loadAll().get(0);
        assertTrue(quiz.getSent());
        assertEquals(1, (int) quiz.getCorrectAnswers());
        tapShown("Close");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
    }

    @Test
    public void nextNeedsAnAnswerAndAnAbandonedRoundDoesNotCount() {
        startAsGuest();
        openMenu("Quiz");
        tapShown("Start quiz");
        View next = visibleFragment().getView().findViewById(R.id.nextQuizQuestionButton);
        // With no choice made, Next is INVISIBLE, not merely disabled.
        assertEquals(View.INVISIBLE, next.getVisibility());
        answer("Hall A", "Right, Hall A!");

        // Going to News and back abandons the round after one correct answer. The new round's two
        // wrong answers must then score 0 of 2, so nothing from the abandoned round was carried
        // over.
        openMenu("News");
        openMenu("Quiz");
        tapShown("Start quiz");
        answer("Room 2", "No, it is in Hall A.");
        answer("One", "It lasts two days.");
        assertNotNull(shown("You answered 0 of 2 questions correctly."));
    }
}
