/*
 * Robolectric tests, with native graphics, for the CMS page "Getting there": its headline, text,
 * spacer, images, map, buttons, videos and a link inside its text. Before any test, addElements
 * appends three elements to the shared offline CMS data, and the first test then counts six
 * CachedImageView items on the page. Tests open the page from the menu and act on a labelled
 * button or on an image by its index in images(). They then check the started intent, the web
 * view's last URL or the visible fragment. backToPage returns to the page and waits until it has
 * rebuilt all six images, because later steps index into that list.
 */
package net.caldetra.mea.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.fragments.CachedPdfFragment;
import net.caldetra.mea.view.fragments.GenericCustomPageFragment;
import net.caldetra.mea.view.fragments.PictureFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;
import net.caldetra.mea.view.fragments.TouchableMapFragment;
import net.caldetra.mea.view.fragments.VideoFragment;
import net.caldetra.mea.view.fragments.WebViewFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** The CMS page "Getting there" with every element type, its videos, links in its text. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomPageTest extends NavigationBase {

    /** Adds to the page an image to the web, a gallery image and an MP4 video. */
    @BeforeClass
    public static void addElements() throws Exception {
        // Runs once per class and changes the static CMS data that every test in it reads. The
        // sort values 13 to 15 place the linked image, the gallery image and the MP4 video after
        // the page's own elements, so the tests reach them as images 3, 4 and 5.
        ArrayNode elements = (ArrayNode) cms.data("offline").get("pages").get(0).get("elements");
        elements.addAll((ArrayNode) new ObjectMapper().readTree("["
                + "{\"page_element_sort\": 13, \"page_element_content\": {\"type\": \"image\", \"image_src\": \"/pictures/venue-map.png\","
                + " \"image_title\": \"Hall plan\", \"image_link\": \"https://www.example.org/hall-plan\", \"image_gallery_mode\": false}},"
                + "{\"page_element_sort\": 14, \"page_element_content\": {\"type\": \"image\", \"image_src\": \"/pictures/photo-1.png\","
                + " \"image_title\": \"Foyer\", \"image_link\": null, \"image_gallery_mode\": true}},"
                + "{\"page_element_sort\": 15, \"page_element_content\": {\"type\": \"video\", \"video_title\": \"Stream\","
                + " \"video_src_mp4\": \"/videos/welcome.mp4\", \"video_youtube_id\": null, \"video_poster_image\": null}}]"));
    }

    @Test
    public void pageShowsHeadlineTextSpacingImagesAndMap() {
        openPage();
        List<View> content = views(activity.findViewById(R.id.genericContentContainer));
        boolean headline = false;
        boolean spacing = false;
        for (View view : content) {
            // The |= keeps each flag true once any view has matched. A spacer is a view of exactly
            // class View whose height is 16 dp in pixels, for example (int) (16 * 2.0) = 32 at
            // density 2.0.
            headline |= view instanceof TextView && ((TextView) view).getText().toString().equals("Getting there");
            spacing |= view.getClass() == View.class && view.getLayoutParams().height == (int) (16 * AppSettings.density);
        }
        assertTrue(headline);
        assertTrue("16 dp spacing", spacing);
        assertNotNull(text("The venue is next to the main station."));
        // Image 0 has neither a link nor gallery mode, so it must not react to clicks.
        assertEquals(6, images().size());
        assertFalse("image without link or gallery", images().get(0).isClickable());
        // The map is looked up only after idle(3000). If no TouchableMapFragment is among the
        // fragments, map stays null and the marker check fails with NullPointerException.
        idle(3000);
        GoogleMap map = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TouchableMapFragment) map = ((TouchableMapFragment) fragment).getMap();
        }
        assertEquals("Congress Center", map.getMarkers().get(0).getTitle());
        // Latitude is compared within 1e-4 and zoom exactly.
        assertEquals(53.5511, map.getCameraTarget().latitude, 1e-4);
        assertEquals(15f, map.getCameraZoom(), 0f);
    }

    @Test
    public void buttonsDialMailOpenPdfWebAndDeepLink() {
        openPage();
        // Robolectric's getNextStartedActivity removes the intent it returns, so each check sees
        // only the intent of the button just tapped.
        tap("Call the hotline");
        Intent dial = nextStartedIntent();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+49401234567", dial.getDataString());
        tap("Write to us");
        Intent mail = nextStartedIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());
        tap("Programme (PDF)");
        // The PDF button's intent carries the mock CMS base URL joined with the document path.
        assertEquals(cms.url() + "/documents/program.pdf", nextStartedIntent().getDataString());
        // This button opens the in-app web view instead of starting an intent. backToPage restores
        // the page before the deep-link button, which must then show ScheduleFragment.
        tap("Public transport");
        assertEquals("https://www.example.org/transport", shadowOf(webView()).getLastLoadedUrl());
        backToPage();
        tap("Open the agenda");
        assertTrue(visibleFragment() instanceof ScheduleFragment);
    }

    @Test
    public void imagesOpenPictureWebAndPdf() {
        openPage();
        // Image 4 is the gallery image from addElements and opens PictureFragment. Image 3 is the
        // linked hall plan and loads its image_link. Image 1 opens CachedPdfFragment.
        images().get(4).performClick();
        idle(0);
        assertTrue(visibleFragment() instanceof PictureFragment);
        backToPage();
        images().get(3).performClick();
        idle(0);
        assertEquals("https://www.example.org/hall-plan", shadowOf(webView()).getLastLoadedUrl());
        backToPage();
        images().get(1).performClick();
        idle(0);
        assertTrue(visibleFragment() instanceof CachedPdfFragment);
        // The viewer intent appears only after a while, so the test waits with peek, which does
        // not remove it, and then takes it. It must have type application/pdf and a local path
        // ending in .pdf.
        waitFor(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
        Intent viewer = nextStartedIntent();
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith(".pdf"));
    }

    @Test
    public void videosPlayInYoutubePlayerAndAsMp4Stream() {
        openPage();
        // Image 2 is the page's YouTube video and must load the video id given in the CMS data
        // into innerVideoLayout. Image 5, the MP4 element, plays in a VideoView from the CMS base
        // URL joined with video_src_mp4.
        images().get(2).performClick();
        idle(0);
        assertTrue(visibleFragment() instanceof VideoFragment);
        YouTubePlayerSupportFragment player = (YouTubePlayerSupportFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.innerVideoLayout);
        assertEquals("abcdefghijk", player.getLoadedVideoId());
        backToPage();
        images().get(5).performClick();
        idle(0);
        VideoView video = (VideoView) visibleFragment().getView().findViewById(R.id.videoView);
        assertEquals(cms.url() + "/videos/welcome.mp4", shadowOf(video).getVideoURIString());
    }

    /** The YouTube and the mp4 video and the PDF, each shown when the activity is recreated. */
    @Test
    public void videosAndPdfSurviveTheActivityBeingRecreated() {
        // Images 2, 5 and 1 are the YouTube video, the MP4 video and the PDF. Each is opened from
        // a freshly opened page and then the activity is recreated. The loop asserts nothing
        // beyond what waitFor and recreate check.
        startAsGuest();
        for (int image : new int[] {2, 5, 1}) {
            openMenu("Getting there");
            waitFor(() -> text("Call the hotline") != null);
            images().get(image).performClick();
            idle(0);
            recreate(StartPageFragment.class);
        }
    }

    @Test
    public void textLinkOpensInWebViewWithItsOwnBack() {
        openPage();
        TextView text = text("See travel tips");
        Spanned spanned = (Spanned) text.getText();
        int offset = spanned.getSpanStart(spanned.getSpans(0, spanned.length(), URLSpan.class)[0]) + 1;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        touch(text, x, y);
        assertTrue(visibleFragment() instanceof WebViewFragment);
        WebView web = webView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals("https://www.example.org/travel", shadow.getLastLoadedUrl());
        // the user follows a link to "rail", and from there one to "times"
        shadow.getWebViewClient().onPageFinished(web, "https://www.example.org/rail");
        touch(web, 10, 10);
        shadow.getWebViewClient().onPageFinished(web, "https://www.example.org/times");
        // Back walks the page's own history first: times, then rail, then travel, each shown as
        // the last loaded URL. onPageFinished is fed again after each step. Only a back press on
        // the first page returns to the custom page.
        back();
        assertTrue(visibleFragment() instanceof WebViewFragment);
        assertEquals("https://www.example.org/rail", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(web, "https://www.example.org/rail");
        back();
        assertEquals("https://www.example.org/travel", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(web, "https://www.example.org/travel");
        back();
        assertTrue(visibleFragment() instanceof GenericCustomPageFragment);
    }

    /**
     * The hotline button label appearing is taken as the sign that the page content is built.
     */
    private void openPage() {
        startAsGuest();
        openMenu("Getting there");
        waitFor(() -> text("Call the hotline") != null);
    }

    /**
     * Keeps CachedImageViews in the order views returns them. Every test indexes into this list,
     * so adding or reordering elements in the CMS data shifts those indexes.
     */
    private List<View> images() {
        List<View> images = new ArrayList<>();
        for (View view : views(activity.findViewById(R.id.genericContentContainer))) {
            if (view instanceof CachedImageView) {
                images.add(view);
            }
        }
        return images;
    }

    private WebView webView() {
        return (WebView) visibleFragment().getView().findViewById(R.id.meaWebView);
    }

    /**
     * Runs pending work after back so the fragment change has finished before the next check.
     */
    private void back() {
        activity.onBackPressed();
        idle(0);
    }

    /** Back to the page, whose content is built anew in the background. */
    private void backToPage() {
        // The page rebuilds its content in the background, so an immediate images() call could
        // return fewer than six and break the index used next.
        back();
        waitFor(() -> images().size() == 6);
    }
}
