/*
 * Drives the settings screen as a logged-in member would, then checks what the local server
 * received and what the app kept in its session and stored preferences. Each test opens the screen
 * through openSettingsAs, which starts the app, logs in and picks the side-menu entry. Every
 * helper below then looks up views inside whichever fragment is visible at that moment. The save
 * button counts as offered only while its layout is visible, and save waits on the server's
 * request log rather than a fixed delay. Tests that change the server's state put it back in
 * finally blocks, since the server object and its data outlive a single test.
 */
package net.caldetra.mea.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.customViews.EditableTextView;
import net.caldetra.mea.view.fragments.EditTagsFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.cms.CmsServer;

/** Edit my profile, change my password, edit my tags, log out, and the settings' checks. */
public class SettingsTest extends AccountBase {

    private void openSettingsAs(String email, String password) {
        startApp();
        logIn(email, password, true);
        openMenu("Settings");
        // A failure here means the login or the menu landed elsewhere, so later view lookups would
        // search the wrong fragment.
        assertTrue(visibleFragment() instanceof SettingsFragment);
    }

    /**
     * Looks only in the visible fragment's view tree, so after navigation the same id resolves in
     * the new screen, and an id absent there gives null.
     */
    private View view(int id) {
        return visibleFragment().getView().findViewById(id);
    }

    private EditableTextView field(int id) {
        return (EditableTextView) view(id);
    }

    /**
     * This layout serves as the save button, and the settings screen shows it only while there are
     * valid changes, as the tests below check.
     */
    private boolean saveOffered() {
        return view(R.id.multiPurposeButtonLayout).getVisibility() == View.VISIBLE;
    }

    private void save() {
        assertTrue("save offered", saveOffered());
        // Counting requests before the click means an earlier profile request cannot satisfy the
        // wait; only a new one does.
        int sent = cms.received("/me/profile").size();
        view(R.id.multiPurposeButtonLayout).performClick();
        waitFor(() -> cms.received("/me/profile").size() > sent);
    }

    @Test
    public void editedProfileReachesServerAndIsKept() {
        openSettingsAs("eva@example.org", "eva-pass");
        field(R.id.company).setContent("Harbour College");
        field(R.id.positionInCompany).setContent("Rector");
        ((CheckBox) view(R.id.chatCheckBox)).setChecked(true);
        save();
        // The server has the data once the request is logged, but the session's profile is updated
        // later, so the test waits for it before reading the server's member record.
        waitFor(() -> "Harbour College".equals(Session.getInstance().getLoginData().getProfile().getCompany()));
        ObjectNode eva = cms.member("eva@example.org");
        assertEquals("Harbour College", eva.get("member_company").asText());
        assertEquals("Rector", eva.get("member_position").asText());
        assertEquals("yes", eva.get("member_chat").asText());
        // Leaving and reopening rebuilds the screen from the kept profile, and with nothing
        // changed since, save is no longer offered.
        openMenu("Home");
        openMenu("Settings");
        assertEquals("Harbour College", field(R.id.company).getContent());
        assertTrue(((CheckBox) view(R.id.chatCheckBox)).isChecked());
        assertFalse(saveOffered());
    }

    @Test
    public void profileThatDoesNotReachTheServerIsReported() throws Exception {
        openSettingsAs("eva@example.org", "eva-pass");
        field(R.id.company).setContent("Harbour College");
        // With the server down, the click is made directly instead of through save(), because
        // save() would wait for a request the server never logs.
        cms.stop();
        try {
            view(R.id.multiPurposeButtonLayout).performClick();
            waitFor(() -> "Your profile could not be saved.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarting in finally keeps a server running for later tests even when the toast
            // never appears and the wait fails.
            cms = CmsServer.start();
        }
        // The failed save must leave the session's profile at its old company.
        assertFalse("Harbour College".equals(Session.getInstance().getLoginData().getProfile().getCompany()));
    }

    @Test
    public void changedPasswordIsSentAndKept() {
        openSettingsAs("ben@example.org", "ben-pass");
        tap("Change password");
        // The password editor is a layout within the same fragment, and its back button returns to
        // the settings scroll view before saving.
        assertTrue(view(R.id.editPasswordLayout).isShown());
        type(R.id.passwordInput, "ben-new");
        type(R.id.repeatPasswordInput, "ben-new");
        view(R.id.backButtonLayout).performClick();
        assertTrue(view(R.id.settingsScrollView).isShown());
        save();
        // save() returned once the request was logged, so the server already holds the new
        // password; the stored preferences may catch up later, hence the wait.
        assertEquals("ben-new", cms.password("ben@example.org"));
        waitFor(() -> "ben-new".equals(MeaUserManager.getInstance().getCurrentUserPreferences().getUserPassword()));
    }

    @Test
    public void mismatchedPasswordsKeepTheBackButtonHidden() {
        openSettingsAs("ben@example.org", "ben-pass");
        tap("Change password");
        type(R.id.passwordInput, "one");
        type(R.id.repeatPasswordInput, "two");
        // While the two entries differ, the back button is gone and the editor cannot be left;
        // matching the repeat entry brings the button back.
        assertEquals(View.GONE, view(R.id.backButtonLayout).getVisibility());
        type(R.id.repeatPasswordInput, "one");
        assertEquals(View.VISIBLE, view(R.id.backButtonLayout).getVisibility());
    }

    @Test
    public void editedTagsAreSavedWithTheProfile() {
        openSettingsAs("anna@example.org", "anna-pass");
        tap("My tags");
        // Waiting for resumed as well as the type makes sure the tags screen's views are attached
        // before they are looked up.
        waitFor(() -> visibleFragment() instanceof EditTagsFragment && visibleFragment().isResumed());
        ViewGroup myTags = (ViewGroup) view(R.id.myTags);
        // Tapping the third box leaves a selection that is not accepted, so the back button hides,
        // and tapping the sixth makes it acceptable again. The form then carries 1,2,6 as a comma
        // list, while the server stores it as a JSON array of strings.
        myTags.getChildAt(2).performClick();
        assertEquals(View.GONE, view(R.id.backButtonLayout).getVisibility());
        myTags.getChildAt(5).performClick();
        view(R.id.backButtonLayout).performClick();
        waitFor(() -> visibleFragment() instanceof SettingsFragment);
        save();
        assertEquals("1,2,6", lastSent("/me/profile").get("has_tags"));
        assertEquals("[\"1\",\"2\",\"6\"]", cms.member("anna@example.org").get("has_tags").toString());
    }

    @Test
    public void invalidInputOffersNoSave() {
        openSettingsAs("eva@example.org", "eva-pass");
        // An address without an at sign is refused, and so is an empty first name once the address
        // is valid again; a non-empty name brings the save button back.
        field(R.id.email).setContent("eva.example.org");
        assertFalse(saveOffered());
        field(R.id.email).setContent("eva@example.org");
        field(R.id.firstname).setContent("");
        assertFalse(saveOffered());
        field(R.id.firstname).setContent("Evi");
        assertTrue(saveOffered());
    }

    @Test
    public void logoutReturnsToLoginAndForgetsTheSession() {
        openSettingsAs("anna@example.org", "anna-pass");
        tap("Logout");
        waitFor(() -> visibleFragment() instanceof LoginFragment);
        assertFalse(Session.getInstance().isLoggedIn());
        MeaUserManager.UserPreferences prefs = MeaUserManager.getInstance().getCurrentUserPreferences();
        // Logout clears the stay-logged flag and empties the stored session identifier, so the
        // next start does not resume the session.
        assertFalse(prefs.getStayLogged());
        assertEquals("", prefs.getSessionIdentifier());
    }

    @Test
    public void flagsHidePasswordTagsAndChat() {
        // The flags are changed on the server's configuration node, and its version is bumped
        // before the app starts and loads it.
        ObjectNode features = (ObjectNode) cms.data("configuration").get("features");
        features.put("skip_password", true).put("matchmaking", false).put("chat", false);
        cms.bumpVersion("configuration");
        try {
            openSettingsAs("eva@example.org", "eva-pass");
            assertEquals(View.GONE, view(R.id.passwordButton).getVisibility());
            assertEquals(View.GONE, view(R.id.tagsButton).getVisibility());
            assertEquals(View.GONE, view(R.id.chatCheckBox).getVisibility());
        } finally {
            // The same node is reset afterwards because the server's data is shared with the
            // class's other tests.
            features.put("skip_password", false).put("matchmaking", true).put("chat", true);
        }
    }
}
