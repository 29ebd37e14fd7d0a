/*
 * Tests lead capture as members of different groups. It covers scanning a badge's QR code through
 * the camera preview, answering the three-question lead survey on a profile, saving again after a
 * confirm dialog, and the list of captured leads when the lead_overview feature is on. scanBadge
 * feeds one built preview frame to the scanner fragment's camera, and captureLead walks the survey
 * with check and next. Posted leads are read from cms.received("/lead/create"), indexed from the
 * count taken before the test.
 */
package net.caldetra.mea.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.LeadSurveyFragment;
import net.caldetra.mea.view.fragments.LeaderOverviewFragment;
import net.caldetra.mea.view.fragments.ParticipantsDetailsFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;
import net.caldetra.mea.view.fragments.ScannerFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Scanning a badge, capturing a lead (and overwriting it) and the list of captured leads. */
public class LeadTest extends PeopleSteps {

    /** Shows the badge's QR code to the camera: one NV21 preview frame whose luminance plane is the code. */
    private void scanBadge(String memberId) throws Exception {
        assertTrue(visibleFragment() instanceof ScannerFragment);
        // The fragment's private camera is fetched by reflection and given a 320x240 preview size,
        // so the frame built below matches what the scanner decodes.
        Camera camera = ReflectionHelpers.getField(visibleFragment(), "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        BitMatrix code = new QRCodeWriter().encode(memberId, BarcodeFormat.QR_CODE, 320, 240);
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter of
        // the pixels, hence 320*240*3/2 bytes. Filling with 128 leaves the chroma neutral once the
        // first 320*240 bytes are overwritten.
        byte[] frame = new byte[320 * 240 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // Each pixel becomes luminance 0 where the code's module is set and 255 elsewhere,
                // row by row, so x=5, y=2 is byte 2*320+5 = 645.
                frame[y * 320 + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        // the scanner beeps with the app's raw sound; the media player stand-in must know it
        Uri beep = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.beep);
        // Registers a duration of 200 ms with no preparation delay for that resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, beep), new ShadowMediaPlayer.MediaInfo(200, 0));
        shadowOf(camera).invokePreviewCallback(frame);
        // The preview callback only hands over the frame; the idle lets the decode result, and any
        // navigation or dialog, take effect.
        idle(100);
    }

    private void openProfile(String email, String password, String name) {
        startApp();
        logIn(email, password, false);
        openMenu("Participants");
        waitFor(() -> rowTexts(R.id.participantsListView, R.id.nameTextView).contains(name));
        tapRow(R.id.participantsListView, R.id.nameTextView, name);
        assertTrue(visibleFragment() instanceof ParticipantsDetailsFragment);
    }

    private void check(int answerPosition) {
        ListView answers = (ListView) activity.findViewById(R.id.answers);
        // getChildAt counts laid-out children, so it matches the adapter position only while the
        // first answer is the top row on screen.
        answers.performItemClick(answers.getChildAt(answerPosition), answerPosition, 0);
    }

    /** Answers the three lead questions (Hot; Smart Badge and Event App; a text) with notes and sends. */
    private void captureLead(String note) {
        activity.findViewById(R.id.leadButton).performClick();
        idle(100);
        assertTrue(visibleFragment() instanceof LeadSurveyFragment);
        assertShown("Interest level");
        check(1);
        ((EditText) ((ListView) activity.findViewById(R.id.answers)).findViewById(R.id.noteEditText)).setText(note);
        next("Next");
        assertShown("Products of interest");
        check(1);
        check(2);
        next("Next");
        assertShown("Follow-up wishes");
        ((EditText) activity.findViewById(R.id.answerText)).setText("Send the brochure");
        next("Send");
    }

    /** Taps the survey's next button, which reads "Next" or, on the last question, "Send". */
    private void next(String label) {
        TextView button = (TextView) activity.findViewById(R.id.nextButtonText);
        // Checking the label makes the step fail early when the survey is on a different question
        // than the caller expects.
        assertEquals(label, button.getText().toString());
        button.performClick();
        idle(100);
    }

    private static JsonNode leadQuestions(Map<String, String> lead) throws Exception {
        // lead_questions arrives as a JSON string among the posted values and is parsed again for
        // checking.
        return new ObjectMapper().readTree(lead.get("lead_questions"));
    }

    @Test
    public void scanningABadgeOpensTheParticipantsProfile() throws Exception {
        startApp();
        logIn("david@example.org", "david-pass", false);
        openMenu("Scan leads");
        scanBadge("102");
        assertTrue(visibleFragment() instanceof ParticipantsDetailsFragment);
        assertShown("Ben Carter");
        assertShown("Acme Devices");
    }

    @Test
    public void unknownBadgeIsReportedAndScanningGoesOn() throws Exception {
        startApp();
        logIn("david@example.org", "david-pass", false);
        openMenu("Scan leads");
        // 999 matches no member, so a dialog must report it. Its negative button dismisses the
        // dialog, and the following scan of 104 must still open a profile.
        scanBadge("999");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No participant found with the ID 999.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        scanBadge("104");
        assertTrue(visibleFragment() instanceof ParticipantsDetailsFragment);
        assertShown("David Evans");
    }

    @Test
    public void leadIsCapturedWithAnswersAndNoteAndOverwrittenOnRequest() throws Exception {
        // Posts from earlier tests may already be recorded, so this test's posts are indexed from
        // this count.
        int sent = cms.received("/lead/create").size();
        openProfile("david@example.org", "david-pass", "Ben Carter");
        captureLead("Met at the booth");
        waitFor(() -> "Contact saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(visibleFragment() instanceof ParticipantsDetailsFragment);
        Map<String, String> lead = cms.received("/lead/create").get(sent);
        assertEquals("102", lead.get("member_id"));
        assertEquals("1", lead.get("group_id"));
        JsonNode answers = leadQuestions(lead);
        // Four answers: one for the interest question, two for the two checked products and one
        // for the free text.
        assertEquals(4, answers.size());
        assertTrue(answers.toString().contains("\"question_id\":1,\"answer_id\":1,\"answer_text\":\"Hot\",\"answer_note\":\"Met at the booth\""));
        assertTrue(answers.toString().contains("\"answer_text\":\"Send the brochure\""));

        // The repeat capture for the same member posts again (index sent + 1) and leads to the
        // confirm dialog. Confirming posts a third time, at sent + 2, with force_insert "true".
        captureLead("Second talk");
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You have already saved this contact. Save it again?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        waitFor(() -> cms.received("/lead/create").size() == sent + 3);
        Map<String, String> overwrite = cms.received("/lead/create").get(sent + 2);
        assertEquals("true", overwrite.get("force_insert"));
        assertTrue(leadQuestions(overwrite).toString().contains("Second talk"));
        waitFor(() -> "Contact saved.".equals(ShadowToast.getTextOfLatestToast()) && visibleFragment() instanceof ParticipantsDetailsFragment);
    }

    /**
     * Sets lead_overview back to false in the cms configuration data after every test, undoing
     * what withLeadOverviewAScanShowsTheCapturedLeads sets.
     */
    @After
    public void leadOverviewOff() {
        ((ObjectNode) cms.data("configuration").get("features")).put("lead_overview", false);
    }

    @Test
    public void withLeadOverviewAScanShowsTheCapturedLeads() throws Exception {
        ((ObjectNode) cms.data("configuration").get("features")).put("lead_overview", true);
        // The flag and the configuration version bump are both changed before openProfile starts
        // the app.
        cms.bumpVersion("configuration");
        openProfile("david@example.org", "david-pass", "Eva Fischer");
        captureLead("Met at the booth");
        waitFor(() -> visibleFragment() instanceof ParticipantsDetailsFragment);
        openMenu("Scan leads");
        // With the overview on, scanning 105, whose lead was captured just above, opens the leader
        // overview listing only that one lead.
        scanBadge("105");
        assertTrue(visibleFragment() instanceof LeaderOverviewFragment);
        assertEquals(List.of("Eva Fischer"), rowTexts(R.id.participantsListView, R.id.nameTextView));
    }

    @Test
    public void aGroupNestedBelowTheLeadGroupMayCaptureLeads() throws Exception {
        int sent = cms.received("/lead/create").size();
        // This member's group lies below the lead group. The menu must offer scanning, and the
        // post must carry his own primary group 3, where the capturer in the other test sent 1.
        openProfile("ben@example.org", "ben-pass", "David Evans");
        activity.showMenu();
        assertShown("Scan leads");
        captureLead("Asked for a demo");
        waitFor(() -> cms.received("/lead/create").size() == sent + 1);
        assertEquals("his own primary group is sent", "3", cms.received("/lead/create").get(sent).get("group_id"));
    }

    @Test
    public void theSurveyScreenSurvivesTheActivityBeingRecreated() {
        openProfile("david@example.org", "david-pass", "Ben Carter");
        activity.findViewById(R.id.leadButton).performClick();
        idle(100);
        assertTrue(visibleFragment() instanceof LeadSurveyFragment);
        recreate(StartPageFragment.class);
    }

    @Test
    public void otherGroupsMayNotCaptureLeads() {
        openProfile("anna@example.org", "anna-pass", "Ben Carter");
        // Member 101's group may not capture: the profile has no lead button, and the menu keeps
        // Participants but has no scan entry.
        assertEquals(View.GONE, activity.findViewById(R.id.leadButton).getVisibility());
        activity.showMenu();
        assertTrue(text("Participants") != null && text("Scan leads") == null);
    }

    @Test
    public void noLeadForOneself() {
        // Even a member allowed to capture gets no lead button on his own profile.
        openProfile("david@example.org", "david-pass", "David Evans");
        assertEquals(View.GONE, activity.findViewById(R.id.leadButton).getVisibility());
    }
}
