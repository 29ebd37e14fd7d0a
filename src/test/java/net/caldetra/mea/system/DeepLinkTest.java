package net.caldetra.mea.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.view.activities.CustomSchemeHandler;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ErrorFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.EventSurveyFragment;
import net.caldetra.mea.view.fragments.ExhibitorsFragment;
import net.caldetra.mea.view.fragments.ImprintFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.NewsDetailsFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A custom-scheme link opens its screen; the deep-link rules it rests on. */
public class DeepLinkTest extends SystemBase {

    /**
     * The user opens the link outside the app: CustomSchemeHandler hands it to MainActivity, which
     * its flags (new task, clear top) bring up anew.
     */
    private void openLink(String link) {
        Robolectric.buildActivity(CustomSchemeHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        // The handler must forward to MainActivity; the forwarded intent is the next started
        // activity on the application shadow.
        Intent forwarded = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        // The old activity is torn down before the new one is built from the forwarded intent, so
        // only one MainActivity is alive afterwards.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, forwarded).setup();
        activity = controller.get();
        waitFor(() -> true);
    }

    @Test
    public void customSchemeLinkOpensItsScreen() {
        startApp();
        openLink("meaevent://news/2");
        waitFor(() -> visibleFragment() instanceof NewsDetailsFragment);
        assertNotNull(text("Room change"));
    }

    /** First segment names the screen; "event/x/y" the session survey, "<key>/x" the detail, else the start page. */
    @Test
    public void linkKeysFollowThePathRules() {
        startApp();
        // "event/1/vote" has a segment after the id, so it opens the survey of session 1 rather
        // than its details.
        openLink("meaevent://event/1/vote");
        waitFor(() -> visibleFragment() instanceof EventSurveyFragment);
        assertNotNull(text("How useful was the keynote?"));
        openLink("meaevent://event/1");
        waitFor(() -> visibleFragment() instanceof EventDetailsFragment);
        openLink("meaevent://exhibitors");
        waitFor(() -> visibleFragment() instanceof ExhibitorsFragment);
        // An unknown key, a non-numeric id such as "latest", and a missing session followed by a
        // further segment ("999/1") all fall back to the start page.
        openLink("meaevent://nosuchscreen/1");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        openLink("meaevent://news/latest");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        openLink("meaevent://event/999/1");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        // "imprint/policy" opens the imprint screen, which must show the policy text.
        openLink("meaevent://imprint/policy");
        waitFor(() -> visibleFragment() instanceof ImprintFragment);
        assertNotNull(text("We store your profile only"));
    }

    /** A link to a session, sponsor category or picture that is not stored, or to the settings without a login. */
    @Test
    public void linksToWhatIsNotThereShowAMessageOrTheStartPage() {
        startApp();
        // A missing session given by id alone shows the error screen and a toast, unlike
        // "event/999/1", which fell back to the start page.
        openLink("meaevent://event/999");
        waitFor(() -> visibleFragment() instanceof ErrorFragment);
        assertEquals("This session does not exist.", ShadowToast.getTextOfLatestToast());
        openLink("meaevent://sponsors/999");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        openLink("meaevent://gallery/999");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        // The settings link without a login also lands on the error screen, with its own toast.
        openLink("meaevent://settings");
        waitFor(() -> visibleFragment() instanceof ErrorFragment);
        assertEquals("Please log in to change your settings.", ShadowToast.getTextOfLatestToast());
        // recreated on the message, the app starts over at the login
        recreate(LoginFragment.class);
    }

    @Test
    public void linkShowsTheLoginScreenWhenLoginIsRequired() {
        ((ObjectNode) cms.data("configuration").get("features").get("authentication")).put("login_required", true);
        cms.bumpVersion("configuration");
        try {
            startApp();
            openLink("meaevent://news/2");
            // With a login required, the same news link that opens the article in
            // customSchemeLinkOpensItsScreen lands on the login screen.
            waitFor(() -> visibleFragment() instanceof LoginFragment);
        } finally {
            ((ObjectNode) cms.data("configuration").get("features").get("authentication")).put("login_required", false);
        }
    }
}
