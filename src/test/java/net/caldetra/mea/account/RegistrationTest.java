/*
 * Opens the registration and forgot-password screens from the login screen, fills their fields
 * with AccountBase.type and checks the dialog shown, plus the member record, password or form the
 * server then holds. The last test switches features off in the server's configuration and checks
 * that the login links are hidden, that registration stays reachable from the side menu and that
 * the company field is gone. Configuration edits are undone in finally because the server is
 * shared by the class.
 */
package net.caldetra.mea.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.ForgotPasswordFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.RegistrationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register an account and ask for a new password, with their form checks. */
public class RegistrationTest extends AccountBase {

    /**
     * Waits until the screen is resumed, so its view exists when type looks fields up in it.
     */
    private void openRegistration() {
        startApp();
        activity.findViewById(R.id.registerNow).performClick();
        waitFor(() -> visibleFragment() instanceof RegistrationFragment && visibleFragment().isResumed());
    }

    /**
     * Title, company and position are fixed; only names and e-mail vary. Nothing waits after the
     * send tap, and the tests read the dialog next.
     */
    private void register(String first, String last, String email) {
        type(R.id.titlePerson, "Mx.");
        type(R.id.firstname, first);
        type(R.id.lastname, last);
        type(R.id.company, "Blue Harbour");
        type(R.id.companyPosition, "Engineer");
        type(R.id.emailAddress, email);
        visibleFragment().getView().findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void registerCreatesAccountAndReturnsToLogin() {
        openRegistration();
        register("Finn", "Gray", "finn@example.org");
        assertEquals(activity.getString(R.string.registrationSuccess), dialogMessage());
        // The server's stored record shows the form fields arrived under member_ keys.
        ObjectNode member = cms.member("finn@example.org");
        assertNotNull(member);
        assertEquals("Finn", member.get("member_firstname").asText());
        assertEquals("Blue Harbour", member.get("member_company").asText());
        // Confirming the success dialog is what leads back to the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> visibleFragment() instanceof LoginFragment);
    }

    @Test
    public void registeredEmailSaysSo() {
        openRegistration();
        // This address already belongs to an account on the server.
        register("Anna", "Berg", "anna@example.org");
        assertEquals(activity.getString(R.string.registrationEmailAlreadyRegistered), dialogMessage());
        assertTrue(visibleFragment() instanceof RegistrationFragment);
    }

    @Test
    public void emptyRequiredFieldOrBadEmailIsRefusedLocally() {
        openRegistration();
        // Both invalid submissions below must leave this count unchanged.
        int sent = cms.received("/me/register").size();
        // A last name of a single space counts as missing.
        register("Finn", " ", "finn@example.org");
        assertEquals(activity.getString(R.string.registrationMissingFields), dialogMessage());
        // An address without an at sign is refused as not valid.
        register("Finn", "Gray", "finn.example.org");
        assertEquals(activity.getString(R.string.notValidEmail), dialogMessage());
        assertEquals(sent, cms.received("/me/register").size());
    }

    @Test
    public void forgotPasswordSendsNewPassword() {
        startApp();
        activity.findViewById(R.id.forgotPassword).performClick();
        waitFor(() -> visibleFragment() instanceof ForgotPasswordFragment && visibleFragment().isResumed());
        type(R.id.emailAddress, "eva@example.org");
        tap("Send");
        assertEquals(activity.getString(R.string.passwordWasSent), dialogMessage());
        assertEquals("eva@example.org", lastSent("/me/activate").get("username"));
        // The stored password differs from the account's earlier one.
        assertTrue(!cms.password("eva@example.org").equals("eva-pass"));
        // The app returns to the login screen once the password has been sent.
        waitFor(() -> visibleFragment() instanceof LoginFragment);
    }

    @Test
    public void forgotPasswordForUnknownEmailSaysSo() {
        startApp();
        activity.findViewById(R.id.forgotPassword).performClick();
        waitFor(() -> visibleFragment() instanceof ForgotPasswordFragment && visibleFragment().isResumed());
        type(R.id.emailAddress, "nobody@example.org");
        tap("Send");
        assertEquals(activity.getString(R.string.notRegistredEmail), dialogMessage());
        // On failure the forgot-password screen stays.
        assertTrue(visibleFragment() instanceof ForgotPasswordFragment);
    }

    @Test
    public void linksAndCompanyFieldsFollowTheirFlags() {
        ObjectNode features = (ObjectNode) cms.data("configuration").get("features");
        ObjectNode authentication = (ObjectNode) features.get("authentication");
        // put returns the same ObjectNode, so the chained calls set both flags.
        authentication.put("register", false).put("recover_password", false);
        ((ObjectNode) features.get("user_profile")).put("show_company", false);
        cms.bumpVersion("configuration");
        try {
            startApp();
            assertEquals(View.GONE, activity.findViewById(R.id.registerNow).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.forgotPassword).getVisibility());
            // The side menu still offers Register while the login screen's link is hidden.
            openMenu("Register");
            assertTrue(visibleFragment() instanceof RegistrationFragment);
            assertEquals(View.GONE, visibleFragment().getView().findViewById(R.id.company).getVisibility());
        } finally {
            // The flags go back to true so the shared server keeps its usual configuration for
            // later tests.
            authentication.put("register", true).put("recover_password", true);
            ((ObjectNode) features.get("user_profile")).put("show_company", true);
        }
    }
}
