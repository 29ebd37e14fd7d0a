package net.caldetra.mea.navigation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.view.activities.CustomSchemeHandler;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.EventSurveyFragment;
import net.caldetra.mea.view.fragments.ImprintFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.NewsDetailsFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The deep-link key rule of FragmentController.deepLinkNavigation, from page buttons and from outside. */
public class DeepLinkTest extends NavigationBase {

    /** Buttons on the page "Getting there" that link into the app. */
    @BeforeClass
    public static void addButtons() {
        ArrayNode elements = (ArrayNode) cms.data("offline").get("pages").get(0).get("elements");
        String[][] buttons = {{"Vote", "event/1/1"}, {"Welcome news", "news/1"}, {"Nowhere", "nowhere/1"},
            {"Vote unknown", "event/999/1"}, {"Privacy link", "imprint/policy"}};
        for (String[] button : buttons) {
            elements.addObject().put("page_element_sort", 20).putObject("page_element_content").put("type", "push_button")
                    .put("button_title", button[0]).put("button_link", "meaevent://" + button[1])
                    .put("button_extern", false).put("button_outline", false);
        }
    }

    @Test
    public void keyIsVotingForEventWithTwoParamsDetailForOthersElseStartPage() {
        startAsGuest();
        assertTrue(follow("Vote") instanceof EventSurveyFragment);
        assertTrue(follow("Welcome news") instanceof NewsDetailsFragment);
        assertNotNull(text("Badges are ready at the entrance."));
        assertTrue("unknown key", follow("Nowhere") instanceof StartPageFragment);
        assertTrue("params refused", follow("Vote unknown") instanceof StartPageFragment);
        assertTrue(follow("Privacy link") instanceof ImprintFragment);
        assertNotNull(text("We store your profile only"));
    }

    @Test
    public void linkFromOutsideOpensItsScreen() {
        startApp();
        openLinkFromOutside("meaevent://news/2");
        assertTrue(visibleFragment() instanceof NewsDetailsFragment);
        assertNotNull(text("Market Trends moves to Room 2."));
    }

    @Test
    public void linkFromOutsideGoesToLoginWhenLoginIsRequired() {
        ObjectNode authentication = (ObjectNode) cms.data("configuration").get("features").get("authentication");
        authentication.put("login_required", true);
        cms.bumpVersion("configuration");
        try {
            startApp();
        } finally {
            authentication.put("login_required", false);
            cms.bumpVersion("configuration");
        }
        openLinkFromOutside("meaevent://news/2");
        assertTrue(visibleFragment() instanceof LoginFragment);
    }

    private Object follow(String button) {
        openFromMenu("Getting there");
        waitFor(() -> text(button) != null);
        tap(button);
        return visibleFragment();
    }

    /** The link starts the app anew through the custom-scheme handler. */
    private void openLinkFromOutside(String link) {
        Robolectric.buildActivity(CustomSchemeHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent start = nextStartedIntent();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        activity = controller.get();
        idle();
    }
}
