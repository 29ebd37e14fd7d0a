/*
 * Robolectric tests for the side menu built from the CMS menu list. They check which rows a guest
 * or a logged-in member sees according to visibility and groups, the unread counters on rows, and
 * the vendor logo row at the bottom. Tests that change CMS data bump its version so the app
 * fetches it, and put the data back in finally so the other tests see it unchanged.
 */
package net.caldetra.mea.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.Note;

import org.junit.BeforeClass;
import org.junit.Test;

/** The side menu and its rules, the vendor logo row. */
public class MenuTest extends NavigationBase {

    /**
     * Runs once before the class's tests and adds a feature entry with visibility 3, which the
     * guest must not see.
     */
    @BeforeClass
    public static void addEntryWithOtherVisibility() {
        ((ArrayNode) cms.data("offline").get("menu")).addObject().put("key", "weather").put("type", "feature")
                .put("label", "Hidden").put("visibility", 3);
    }

    @Test
    public void guestMenuShowsEntriesForAllAndForGuests() {
        startAsGuest();
        assertNotNull(menuRow("Agenda"));
        // Visibility 1 rows show to guests and visibility 2 rows do not. An entry whose groups
        // list is empty still needs a login.
        assertNotNull("visibility 1", menuRow("Log in"));
        assertNull("visibility 2", menuRow("Settings"));
        assertNull("other visibility", menuRow("Hidden"));
        assertNull("groups [] needs a login", menuRow("Chat"));
        assertNull(menuRow("Scan leads"));
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menuItemContainer);
        // The imprint row is second from last, because the last row is the vendor logo (see the
        // logo tests).
        assertEquals("imprint", menu.getChildAt(menu.getChildCount() - 2).getTag());
        openMenu("Log in");
        assertTrue(visibleFragment() instanceof net.caldetra.mea.view.fragments.LoginFragment);
    }

    @Test
    public void memberMenuShowsEntriesForMembersAndTheirGroups() {
        startApp();
        // anna sees Settings and Chat (groups [] means any member) but not Scan leads, which is
        // limited to group 1 while she is in group 2.
        logIn("anna@example.org", "anna-pass", false);
        assertNotNull(menuRow("Settings"));
        assertNotNull("groups [] = any member", menuRow("Chat"));
        assertNull(menuRow("Log in"));
        assertNull("anna's group 2 is not lead group 1", menuRow("Scan leads"));
    }

    @Test
    public void groupEntryShowsForMemberOfNestedGroup() {
        startApp();
        logIn("ben@example.org", "ben-pass", false);
        // ben's group 3 lies inside group 1, and that is enough for Scan leads.
        assertNotNull("group 3 lies in group 1", menuRow("Scan leads"));
    }

    @Test
    public void badgesCountUnreadNewsNotesPlannerAndChats() {
        startApp();
        logIn("anna@example.org", "anna-pass", false);
        // The note and the event are stored straight into the database; the badges then read 1 for
        // notes and 2 for the planner.
        DatabaseController.getDaoSession().getNoteDao().insert(new Note(null, "Bring cards", "09:00", 1L));
        DatabaseController.getDaoSession().getCustomEventDao().insert(new CustomEvent(null, "Lunch", "", "", "12:00", "13:00"));
        ArrayNode news = (ArrayNode) cms.data("offline").get("news");
        // A copy of the first news item, with id 4 and a new title, is appended and the offline
        // version bumped. idle(600000) runs scheduled work far ahead so the refresh happens, after
        // which News must count 1 unread.
        ObjectNode late = news.get(0).deepCopy();
        late.put("news_id", 4).put("news_title", "Late news");
        news.add(late);
        cms.bumpVersion("offline");
        try {
            idle(600000);
            waitFor(() -> "1".equals(badge("News")));
        } finally {
            news.remove(news.size() - 1);
        }
        assertEquals("1", badge("My notes"));
        assertEquals("2", badge("My planner"));
        assertEquals("1", badge("Chat"));
        // A counter that is not VISIBLE is read as null, so Agenda shows no badge.
        assertNull(badge("Agenda"));
    }

    @Test
    public void vendorLogoRowOpensVendorSite() {
        startAsGuest();
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menuItemContainer);
        // The last row is the logo ImageView, and a click on it starts an ACTION_VIEW intent for
        // the vendor site.
        View logo = menu.getChildAt(menu.getChildCount() - 1);
        assertNotNull(((ImageView) logo).getDrawable());
        logo.performClick();
        Intent browser = nextStartedIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://event-app-vendor.example/", browser.getDataString());
    }

    @Test
    public void vendorLogoRowIsLeftOutWhenConfigurationTurnsItOff() {
        // The flag is turned off only while the app starts and is restored in finally. The check
        // runs afterwards on the menu already built, whose last row must then be imprint.
        ObjectNode features = (ObjectNode) cms.data("configuration").get("features");
        features.put("mea_logo_menu", false);
        cms.bumpVersion("configuration");
        try {
            startAsGuest();
        } finally {
            features.put("mea_logo_menu", true);
            cms.bumpVersion("configuration");
        }
        LinearLayout menu = (LinearLayout) activity.findViewById(R.id.menuItemContainer);
        assertEquals("imprint", menu.getChildAt(menu.getChildCount() - 1).getTag());
    }

    /** The badge text of a menu row, or null when it shows none. */
    private String badge(String label) {
        // menuRow must find the label; a missing row makes this line throw NullPointerException
        // instead of returning null.
        TextView counter = (TextView) menuRow(label).findViewById(R.id.menu_item_counter);
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : null;
    }
}
