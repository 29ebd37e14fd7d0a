/*
 * Robolectric tests for the start page, menu links, imprint tabs, the Facebook screen and the
 * location map, plus recreating the activity on screens that hold data. Each test starts the app,
 * moves through the side menu, and checks the visible fragment, its views, the web view's last URL
 * or the started intent. downloaded looks for a background-fetched image in the GenericContent
 * store, and webView finds the web view of the visible fragment.
 */
package net.caldetra.mea.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.fragments.CustomScheduleFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.FacebookFragment;
import net.caldetra.mea.view.fragments.ImprintFragment;
import net.caldetra.mea.view.fragments.MapFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;
import net.caldetra.mea.view.fragments.TouchableMapFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

import org.junit.Test;

/** Start page, menu links, imprint, Facebook and map screens. */
public class ScreensTest extends NavigationBase {

    @Test
    public void startPageShowsLogoBackgroundAndBannerAndOpensTheMenu() {
        // startApp shows the login screen first. Its logo and background must be stored before
        // Skip, so that the start page can show both images.
        startApp();
        GlobalPreferences preferences = GlobalPreferences.getInstance();
        waitFor(() -> downloaded(preferences.getLoginLogoUrl()) && downloaded(preferences.getLoginBackgroundImageUrl()));
        tap("Skip");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        // After Skip the pager must be on item 1.
        assertEquals("menu opened", 1, BasicActivity.mPager.getCurrentItem());
        View page = visibleFragment().getView();
        assertNotNull(((ImageView) page.findViewById(R.id.companyLogo)).getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.bgImage)).getDrawable());
        assertEquals(View.VISIBLE, page.findViewById(R.id.caldetraBanner).getVisibility());
        assertNotNull(((ImageView) page.findViewById(R.id.caldetraBanner)).getDrawable());
        openMenu("Agenda");
        openMenu("Home");
        assertTrue(visibleFragment() instanceof StartPageFragment);
    }

    @Test
    public void menuLinksOpenInWebViewOrOutside() {
        // A link entry with link_extern "no" that points at a PDF is added before start. FAQ loads
        // in the web view and Website starts an outside intent. The PDF link also starts an
        // ACTION_VIEW intent, and the web view screen stays visible.
        ArrayNode menu = (ArrayNode) cms.data("offline").get("menu");
        menu.addObject().put("key", "programme").put("type", "link").put("label", "Programme")
                .put("link_url", cms.url() + "/documents/program.pdf").put("link_extern", "no");
        cms.bumpVersion("offline");
        startAsGuest();
        openMenu("FAQ");
        assertTrue(visibleFragment() instanceof WebViewFragment);
        assertEquals("https://www.example.org/faq", shadowOf(webView()).getLastLoadedUrl());
        openMenu("Website");
        assertEquals("https://www.example.org/", nextStartedIntent().getDataString());
        openMenu("Programme");
        Intent pdf = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(cms.url() + "/documents/program.pdf", pdf.getDataString());
        assertTrue("the web view stays", visibleFragment() instanceof WebViewFragment);
    }

    @Test
    public void imprintShowsImprintPolicyAndRealizationWithVersion() {
        startAsGuest();
        openMenu("Imprint");
        assertTrue(visibleFragment() instanceof ImprintFragment);
        assertNotNull(text("Conference Organisers Ltd."));
        // The imprint tabs replace one another's text: Privacy hides the imprint text, and Credits
        // hides the privacy text and shows the version.
        tap("Privacy");
        assertNotNull(text("We store your profile only"));
        assertNull(text("Conference Organisers Ltd."));
        tap("Credits");
        assertNotNull(text("Version 1.0"));
        assertNull(text("We store your profile only"));
    }

    @Test
    public void facebookScreenOpensThePageInTheWebView() {
        startAsGuest();
        openMenu("Facebook");
        assertTrue(visibleFragment() instanceof FacebookFragment);
        tap("Open Facebook page");
        assertTrue(visibleFragment() instanceof WebViewFragment);
        assertEquals("https://www.facebook.com/examplepage", shadowOf(webView()).getLastLoadedUrl());
        // Back from the page's web view returns to FacebookFragment.
        activity.onBackPressed();
        idle(0);
        assertTrue(visibleFragment() instanceof FacebookFragment);
    }

    @Test
    public void mapScreenMarksTheEventLocation() {
        startAsGuest();
        openMenu("Location");
        assertTrue(visibleFragment() instanceof MapFragment);
        // After idle(2000) the map must have exactly one marker, its camera at 53.5511, 9.9937
        // within 1e-6, and zoom 15.
        idle(2000);
        GoogleMap map = ((TouchableMapFragment) visibleFragment().getChildFragmentManager()
                .findFragmentById(R.id.mapContainer)).getMap();
        assertEquals(1, map.getMarkers().size());
        assertEquals(53.5511, map.getCameraTarget().latitude, 1e-6);
        assertEquals(9.9937, map.getCameraTarget().longitude, 1e-6);
        assertEquals(15f, map.getCameraZoom(), 0f);

        // back from another app, the map is there once
        controller.pause().stop().restart().resume();
        idle(0);
        List<Fragment> maps = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        List<Fragment> inTheScreen = visibleFragment().getChildFragmentManager().getFragments();
        maps.addAll(inTheScreen == null ? new ArrayList<>() : inTheScreen);
        maps.removeIf(fragment -> !(fragment instanceof TouchableMapFragment));
        assertEquals(1, maps.size());
    }

    /** The map, a web page, an appointment, a question and a note, each shown when the activity is recreated. */
    @Test
    public void screensOpenedWithDataSurviveTheActivityBeingRecreated() {
        // Each screen is opened and then the activity is recreated. The planner's add button must
        // reach CustomScheduleFragment. For the question and note buttons on the keynote details,
        // the test waits until the details screen is replaced before recreating.
        startAsGuest();
        openMenu("Location");
        recreate(StartPageFragment.class);
        openMenu("FAQ");
        recreate(StartPageFragment.class);
        openMenu("My planner");
        activity.findViewById(R.id.addEventButton).performClick();
        waitFor(() -> visibleFragment() instanceof CustomScheduleFragment);
        recreate(StartPageFragment.class);
        for (int button : new int[] {R.id.questionButton, R.id.makeNoteButton}) {
            openMenu("Agenda");
            tap("Opening Keynote");
            waitFor(() -> visibleFragment() instanceof EventDetailsFragment);
            activity.findViewById(button).performClick();
            waitFor(() -> !(visibleFragment() instanceof EventDetailsFragment));
            recreate(StartPageFragment.class);
        }
    }

    /** The picture is in the app's store (loaded in the background after the configuration). */
    private static boolean downloaded(String url) {
        // The file name is the URL's String.hashCode, so one URL always maps to one file.
        // File.length is 0 for a missing file, so only a non-empty stored file counts.
        return new File(AppSettings.rootDir + "/GenericContent/" + url.hashCode()).length() > 0;
    }

    private WebView webView() {
        return (WebView) visibleFragment().getView().findViewById(R.id.meaWebView);
    }
}
