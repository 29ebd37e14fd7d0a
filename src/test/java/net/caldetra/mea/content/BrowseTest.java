/*
 * Covers the content sections a guest reaches from the menu: news with its unread badge,
 * exhibitors with sorting and favourites, sponsors by category, the photo gallery, award nominees
 * and cached documents. Tests edit the stub CMS data sets, bump their version and idle so the app
 * syncs, then inspect the content area through the ContentBase helpers. Links are checked through
 * the URL the in-app web view loaded, and documents through the viewer intent the activity
 * started. The gallery test also covers and uncovers the picture screen on the fragment back stack
 * to check that the photo loads again.
 */
package net.caldetra.mea.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.Arrays;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.view.customViews.TouchImageView;
import net.caldetra.mea.view.fragments.DocumentsFragment;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;
import net.caldetra.mea.view.fragments.GalleryFragment;
import net.caldetra.mea.view.fragments.NewsDetailsFragment;
import net.caldetra.mea.view.fragments.NewsFragment;
import net.caldetra.mea.view.fragments.NomineeDetailsFragment;
import net.caldetra.mea.view.fragments.NomineesFragment;
import net.caldetra.mea.view.fragments.PictureFragment;
import net.caldetra.mea.view.fragments.SponsorsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** News, exhibitors and favourites, sponsors, gallery, documents, nominees. */
public class BrowseTest extends ContentBase {

    private TextView newsBadge() {
        // The counter view inside the menu entry tagged news; its text is the number of unread
        // items.
        return activity.findViewById(R.id.menuItemContainer).findViewWithTag("news").findViewById(R.id.menu_item_counter);
    }

    @Test
    public void newsArrivingLaterIsUnreadUntilOpened() {
        startAsGuest();
        ((ArrayNode) cms.data("offline").get("news")).addObject().put("news_id", 4).put("news_title", "Shuttle bus")
                .put("news_teaser", "Leaves at 18:00.").put("news_text", "<p>The shuttle leaves from the north exit.</p>")
                .put("news_timestamp", "2030-01-01 18:00:00");
        // Bumps the offline set's version after the edit, then idles 600000 ms, ten minutes,
        // before waiting for the badge to read 1.
        cms.bumpVersion("offline");
        idle(600000);
        waitFor(() -> newsBadge().getVisibility() == View.VISIBLE && newsBadge().getText().toString().equals("1"));

        NewsFragment news = (NewsFragment) openMenu("News");
        // Newest first: the added item, with the latest timestamp, heads the list above the two
        // existing items.
        assertEquals(Arrays.asList("Shuttle bus", "Dinner tickets", "Room change"), texts(R.id.tvNewsTitle).subList(0, 3));
        View firstRow = news.getView().findViewById(R.id.newsListEntry);
        assertEquals(View.VISIBLE, ((View) firstRow.getParent()).findViewById(R.id.newsReadIndicator).getVisibility());
        // Only the new item shows an unread marker; the older ones count as read.
        assertEquals(1, views(news.getView()).stream().filter(v -> v.getId() == R.id.newsReadIndicator && v.isShown()).count());

        firstRow.performClick();
        waitFor(() -> visibleFragment() instanceof NewsDetailsFragment);
        assertNotNull(shown("The shuttle leaves from the north exit."));
        // Opening the item shows its HTML text and hides the badge, since no unread news remains.
        assertEquals(View.INVISIBLE, newsBadge().getVisibility());
    }

    @Test
    public void exhibitorsSortOpenAndFollowTheirLink() {
        startAsGuest();
        openMenu("Exhibitors");
        assertEquals(Arrays.asList("Acme Devices", "Bluefin Consulting", "Northwind Labs"), texts(R.id.exhibitorName));
        // The en dash in "Z–A" must match the button text, because shown() matches by contains.
        tapShown("Z–A");
        assertEquals(Arrays.asList("Northwind Labs", "Bluefin Consulting", "Acme Devices"), texts(R.id.exhibitorName));

        tapShown("Northwind Labs");
        waitFor(() -> visibleFragment() instanceof ExhibitorDetailsFragment);
        assertNotNull(shown("Mobile apps and smart badges. Booth 12."));
        visibleFragment().getView().findViewById(R.id.exhibitorImageView).performClick();
        // Tapping the logo opens the exhibitor's address in the in-app web view.
        assertEquals("https://www.example.com/northwind", webViewUrl());
    }

    @Test
    public void favouriteExhibitorsAreListedApart() {
        startAsGuest();
        openMenu("Exhibitors");
        View bluefin = (View) shown("Bluefin Consulting").getParent();
        bluefin.findViewById(R.id.favIcon).performClick();
        // idle(0) lets the star's click handling finish before the test switches to the favourites
        // list.
        idle(0);
        tapShown("Favourites");
        assertEquals(Arrays.asList("Bluefin Consulting"), texts(R.id.exhibitorName));

        // the mark is the device's own: an update of the exhibitor keeps it
        ((ObjectNode) cms.data("offline").get("exhibitors").get(1)).put("exhibitor_description", "<p>Booth 4.</p>");
        cms.bumpVersion("offline");
        idle(600000);
        // Waits for the new description of exhibitor 2, Bluefin, to prove the update reached the
        // database.
        waitFor(() -> DatabaseController.getDaoSession().getExhibitorDao().load(2L).getDescription().contains("Booth 4"));
        openMenu("News");
        // Leaving the section and opening it again shows the list after the update, so the
        // favourite mark must have survived it.
        openMenu("Exhibitors");
        assertEquals(Arrays.asList("Bluefin Consulting"), texts(R.id.exhibitorName));
    }

    @Test
    public void sponsorsByCategoryOpenTheirSite() {
        startAsGuest();
        SponsorsFragment sponsors = (SponsorsFragment) openMenu("Sponsors");
        GridView grid = sponsors.getView().findViewById(R.id.sponsorsGridView);
        assertEquals("Gold", shown("Gold").getText().toString());
        // Gold is the preselected category, with two sponsors in the grid.
        assertEquals(2, grid.getAdapter().getCount());

        tapShown("Gold");
        Dialog menu = ShadowDialog.getLatestDialog();
        // The category menu is a dialog, so its Silver entry is found by its text among the dialog
        // window's views.
        View silver = views(menu.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Silver")).findFirst().get();
        silver.performClick();
        idle(0);
        assertNotNull(shown("Silver"));
        assertEquals(1, grid.getAdapter().getCount());
        // Builds the only Silver cell through the adapter and clicks it, which opens that
        // sponsor's site in the web view.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("https://www.example.com/initech", webViewUrl());
    }

    @Test
    public void galleryPhotoOpensFullScreenAndZooms() {
        startAsGuest();
        GalleryFragment gallery = (GalleryFragment) openMenu("Gallery");
        GridView grid = gallery.getView().findViewById(R.id.galleryGridView);
        assertEquals(2, grid.getAdapter().getCount());
        // The second cell is the Coffee break photo, which opens full screen.
        grid.getChildAt(1).performClick();
        waitFor(() -> visibleFragment() instanceof PictureFragment);
        assertNotNull(shown("Coffee break"));

        TouchImageView picture = visibleFragment().getView().findViewById(R.id.pictureImageView);
        waitFor(() -> showsThePhoto(picture));
        float[] before = new float[9];
        picture.getImageMatrix().getValues(before);
        long now = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same point form a double tap; each tap lasts 20 ms from
        // down to up.
        for (long t : new long[] {now, now + 100}) {
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        float[] after = new float[9];
        picture.getImageMatrix().getValues(after);
        // The double tap must scale the image by 2.5 compared with the matrix read before it.
        assertEquals(2.5f, after[Matrix.MSCALE_X] / before[Matrix.MSCALE_X], 0.01f);

        // A screen opened over the picture on the back stack, as a chat push's "Start chat" does, and back.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainView, new Fragment()).addToBackStack(null).commit();
        // idle(0) commits the replacement before it is popped again.
        idle(0);
        activity.getSupportFragmentManager().popBackStack();
        // After the pop the picture screen is resumed again and must load the photo, not keep the
        // placeholder.
        waitFor(() -> visibleFragment() instanceof PictureFragment && visibleFragment().isResumed());
        TouchImageView again = visibleFragment().getView().findViewById(R.id.pictureImageView);
        waitFor(() -> showsThePhoto(again));
    }

    /** The view shows a loaded photo, not the grey placeholder. */
    private static boolean showsThePhoto(TouchImageView view) {
        // The pixel at (32, 32) is compared with the placeholder's grey, so the bitmap must be at
        // least 33 pixels wide and high.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(32, 32) != 0xFFCCCCCC;
    }

    @Test
    public void nomineesByCategoryWithDetails() {
        startAsGuest();
        NomineesFragment nominees = (NomineesFragment) openMenu("Awards");
        ExpandableListView list = nominees.getView().findViewById(R.id.nomineeExpListView);
        assertNotNull(shown("Best Startup"));
        // The category starts collapsed, so its nominees stay hidden until row 0 is expanded.
        assertTrue(shown("Greenleaf Energy") == null);
        tapRow(list, 0);
        idle(100);
        assertNotNull(shown("Bluefin Robotics"));
        tapShown("Greenleaf Energy");
        waitFor(() -> visibleFragment() instanceof NomineeDetailsFragment);
        assertNotNull(shown("Solar roofs as a service."));
    }

    @Test
    public void documentIsDownloadedOnceThenOpenedFromTheCache() {
        startAsGuest();
        openMenu("Documents");
        tapShown("Conference programme");
        // The first tap downloads the file and then starts a PDF viewer; waiting for the started
        // intent covers the download time.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(viewer.getData().getPath());
        assertTrue(pdf.length() > 0);

        // Pausing and resuming the activity brings the documents screen back before the network is
        // cut.
        controller.pause().resume();
        waitFor(() -> visibleFragment() instanceof DocumentsFragment);
        goOffline();
        tapShown("Conference programme");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Offline, the same tap opens the same file path, so the cached copy is used and nothing
        // is downloaded.
        assertEquals(pdf.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
    }
}
