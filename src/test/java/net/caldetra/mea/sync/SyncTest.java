/*
 * Checks the start-up synchronisation against the CMS server: a failed first sync and its retry,
 * the start pictures, and periodic and resume refreshes of the offline data. It also covers a
 * restored stored login, the two ways a lost session is handled depending on staying logged in,
 * and the usage-approval screen. Each test edits the server's data or sessions, then drives the
 * clock or the activity lifecycle. It then waits for the database, the preferences or the visible
 * fragment to show the outcome.
 */
package net.caldetra.mea.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.fragments.ApprovalFragment;
import net.caldetra.mea.view.fragments.ErrorFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.cms.CmsServer;

/** First-start sync, start pictures, data refresh, stored login, 401 handling, usage approval. */
public class SyncTest extends SyncBase {

    @Test
    public void firstSyncThatFailsShowsSyncFailedAndRetriesOnResume() throws Exception {
        // With the server stopped before launch, the first sync cannot complete, so the first-sync
        // flag must still be set afterwards.
        cms.stop();
        launch();
        waitFor(() -> text(activity.getString(R.string.synchronizationFailed)) != null);
        assertTrue(GlobalPreferences.getInstance().isFirstSync());

        // A newly started server replaces the stopped one in cms, so later helpers talk to the
        // running instance; pausing and resuming the activity is what triggers the retry.
        cms = CmsServer.start();
        controller.pause().resume();
        waitFor(() -> visibleFragment() instanceof LoginFragment && !GlobalPreferences.getInstance().isFirstSync());
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        // Every data set at version 1 shows that one full first sync ran; member 103 must be
        // absent because that member has not finished setup.
        assertEquals(1, preferences.getVersionConfig());
        assertEquals(1, preferences.getVersionOffline());
        assertEquals(1, preferences.getVersionMember());
        assertTrue(preferences.getChatEnabled());
        assertEquals(3, db().getExhibitorDao().count());
        assertNotNull(db().getPersonDao().load("101"));
        assertNull("setup not done, hidden by memberlist_require_setup", db().getPersonDao().load("103"));
    }

    @Test
    public void startPicturesAreDownloadedAndShownOnTheStartPage() {
        startApp();
        for (String path : new String[] {"/pictures/start-bg.png", "/pictures/logo.png"}) {
            // Each start picture is stored under GenericContent with the String.hashCode of its
            // full URL as the file name, for example cms.url() followed by "/pictures/logo.png"
            // hashed to one integer.
            assertTrue(path, new File(AppSettings.rootDir, "GenericContent/" + (cms.url() + path).hashCode()).isFile());
        }
        // Skipping the login leads to the start page, where both the background and the logo image
        // view must hold a drawable.
        tap("Skip");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        View page = visibleFragment().getView();
        assertNotNull(((ImageView) page.findViewById(R.id.bgImage)).getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.companyLogo)).getDrawable());
    }

    @Test
    public void dataIsRefreshedAtStartEveryTenMinutesAndAfterTheBackground() throws Exception {
        startApp();
        // Each rename also bumps the offline version, so the next refresh must pick it up; three
        // refreshes take the version from 1 to 4, checked at the end.
        renameExhibitor("At start");
        restartApp();
        waitFor(() -> "At start".equals(db().getExhibitorDao().load(1L).getName()));

        renameExhibitor("Ten minutes later");
        // Advancing the clock by ten minutes triggers the periodic refresh while the activity
        // stays in front.
        idle(600000);
        waitFor(() -> "Ten minutes later".equals(db().getExhibitorDao().load(1L).getName()));

        renameExhibitor("Back from the background");
        controller.pause().stop();
        long left = System.currentTimeMillis();
        // The activity stays stopped for more than 2100 ms of wall-clock time before it comes
        // back, and the refresh on return must fetch the third rename.
        waitFor(() -> System.currentTimeMillis() - left > 2100);
        controller.start().resume();
        waitFor(() -> "Back from the background".equals(db().getExhibitorDao().load(1L).getName()));
        assertEquals(4, GlobalPreferences.getInstance().getVersionOffline());
    }

    @Test
    public void storedLoginIsRestoredAtStartWithARefreshedProfile() throws Exception {
        startApp();
        logIn("anna@example.org", "anna-pass", false);
        // The session id is kept so the test can check that the restored login, not a new one,
        // makes the profile request.
        String sid = MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier();
        cms.member("anna@example.org").put("member_lastname", "Berg-Olsen");

        restartApp();
        waitFor(() -> visibleFragment() instanceof StartPageFragment && Session.getInstance().isLoggedIn()
                && "Berg-Olsen".equals(Session.getInstance().getLoginData().getProfile().getLastName()));
        List<Map<String, String>> refreshes = cms.received("/me/profile");
        // The most recent /me/profile request must carry the session id stored before the restart.
        assertEquals(sid, refreshes.get(refreshes.size() - 1).get("session_id"));
        assertEquals("Berg-Olsen", MeaUserManager.getInstance().getCurrentUserPreferences().getLoginData()
                .getProfile().getLastName());
    }

    @Test
    public void expiredSessionIsRenewedSilentlyWhenStayingLoggedIn() {
        startApp();
        // Staying logged in (true) is what lets a rejected session be renewed without the user.
        logIn("anna@example.org", "anna-pass", true);
        String sid = MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier();
        int logins = cms.received("/me/login").size();
        // The server forgets all sessions, and the members bump makes the next cycle send a
        // request that meets the forgotten session.
        cms.forgetSessions();
        cms.member("ben@example.org").put("member_city", "Bremen");
        cms.bumpVersion("members");

        idle(600000);
        waitFor(() -> "Bremen".equals(db().getPersonDao().load("102").getCity()));
        // Exactly one extra login request, a logged-in state and a new identifier together show
        // that the renewal happened silently.
        assertEquals(logins + 1, cms.received("/me/login").size());
        assertTrue(Session.getInstance().isLoggedIn());
        assertNotEquals(sid, Session.getInstance().getLoginData().getIdentifier());
        assertTrue(visibleFragment() instanceof StartPageFragment);
    }

    @Test
    public void lostSessionShowsTheErrorScreenThenTheLoginScreen() {
        startApp();
        // Here staying logged in is false, so the same lost session must end the login instead of
        // renewing it.
        logIn("anna@example.org", "anna-pass", false);
        int logins = cms.received("/me/login").size();
        cms.forgetSessions();
        cms.bumpVersion("members");

        idle(600000);
        waitFor(() -> visibleFragment() instanceof ErrorFragment);
        assertEquals(activity.getString(R.string.sessionExpired), ShadowToast.getTextOfLatestToast());
        assertFalse(Session.getInstance().isLoggedIn());
        assertEquals("no re-login", logins, cms.received("/me/login").size());
        // Three seconds later the error screen gives way to the login screen, and the stored
        // session identifier is left as an empty string.
        idle(3000);
        waitFor(() -> visibleFragment() instanceof LoginFragment);
        assertEquals("", MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier());
    }

    @Test
    public void limitedAppAccessAsksForApprovalFirst() {
        // The flag is set before launch so the first sync already sees it; the finally block puts
        // it back whether or not the assertions pass.
        ObjectNode features = (ObjectNode) cms.data("configuration").get("features");
        features.put("limit_app_access", true);
        try {
            launch();
            waitFor(() -> visibleFragment() instanceof ApprovalFragment);
            assertNotNull(text("registered participants only"));
            tap("OK");
            waitFor(() -> visibleFragment() instanceof LoginFragment);
            assertTrue(GlobalPreferences.getInstance().wasApprovalDisplayed());
        } finally {
            features.put("limit_app_access", false);
        }
    }

    /**
     * Renames the first exhibitor in the offline data and bumps that data set's version, so the
     * next update cycle fetches the change into exhibitor 1 in the database.
     */
    private void renameExhibitor(String name) {
        ((ObjectNode) cms.data("offline").get("exhibitors").get(0)).put("exhibitor_title", name);
        cms.bumpVersion("offline");
    }
}
