/*
 * Drives the login screen through the AppTest helpers and checks the session, the stored user
 * preferences and the forms the server received. The server is started once per class in a static
 * field and shared by every test, so a test that edits its configuration puts the value back in
 * finally.
 */
package net.caldetra.mea.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.fragments.LoginFragment;

import org.junit.Test;

/** Log in, continue as guest, and the login screen's rules. */
public class LoginTest extends AccountBase {

    @Test
    public void loginWithStayLoggedInKeepsCredentials() {
        startApp();
        // The last argument ticks the stay-logged box, so the e-mail and password are expected in
        // the user preferences.
        logIn("anna@example.org", "anna-pass", true);
        assertEquals("101", Session.getInstance().getLoginData().getProfile().getMemberId());
        assertEquals("anna@example.org", lastSent("/me/login").get("username"));
        MeaUserManager.UserPreferences prefs = MeaUserManager.getInstance().getCurrentUserPreferences();
        // The stored session identifier must equal the one in the login data.
        assertEquals(Session.getInstance().getLoginData().getIdentifier(), prefs.getSessionIdentifier());
        assertTrue(prefs.getStayLogged());
        assertEquals("anna@example.org", prefs.getUserEmail());
        assertEquals("anna-pass", prefs.getUserPassword());
    }

    @Test
    public void loginWithoutStayLoggedInKeepsNoPassword() {
        startApp();
        logIn("ben@example.org", "ben-pass", false);
        MeaUserManager.UserPreferences prefs = MeaUserManager.getInstance().getCurrentUserPreferences();
        assertFalse(prefs.getStayLogged());
        // Without stay-logged the password is kept as an empty string, not null.
        assertEquals("", prefs.getUserPassword());
    }

    @Test
    public void wrongPasswordSaysSo() {
        startApp();
        typeLogin("anna@example.org", "wrong", false);
        assertEquals(activity.getString(R.string.loginFail), dialogMessage());
        assertTrue(visibleFragment() instanceof LoginFragment);
        assertFalse(Session.getInstance().isLoggedIn());
        assertNull(Session.getInstance().getLoginData());
    }

    @Test
    public void emptyEmailIsRefusedWithoutAsking() {
        startApp();
        // The count is taken first so the check shows that no request was added; a whitespace-only
        // address counts as empty.
        int sent = cms.received("/me/login").size();
        typeLogin("  ", "anna-pass", false);
        assertEquals(activity.getString(R.string.emptyEmail), dialogMessage());
        assertEquals(sent, cms.received("/me/login").size());
    }

    @Test
    public void guestSkipsLoginAndGetsANoLoginSession() {
        startAsGuest();
        assertTrue(Session.getInstance().isNoLoginSession());
        assertFalse(Session.getInstance().isLoggedIn());
    }

    @Test
    public void loginRequiredHidesSkip() {
        ObjectNode authentication = (ObjectNode) cms.data("configuration").get("features").get("authentication");
        // The flag is changed in the server's data and its version raised before the app starts,
        // so the login screen is built from the edited configuration.
        authentication.put("login_required", true);
        cms.bumpVersion("configuration");
        try {
            startApp();
            assertNull(text("Skip"));
            assertNotNull(text("Login"));
        } finally {
            // Only the flag is put back, so later tests see the usual configuration.
            authentication.put("login_required", false);
        }
    }
}
