/*
 * Checks push handling by broadcasting RECEIVE intents that carry a message and optional data,
 * with the app marked as being in or out of the foreground. In the foreground a push becomes a
 * dialog. In the background it becomes a notification whose content intent is fed back to the
 * activity. Organiser pushes with a link open that screen, while chat pushes with from_id open the
 * chat with that member, and a dialog for them appears only when logged in. Registration at /push
 * and the start of the heartbeat service are checked too.
 */
package net.caldetra.mea.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.List;
import java.util.Map;

import net.caldetra.mea.google.GCMHeartbeatService;
import net.caldetra.mea.view.fragments.ChatDetailFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.NewsDetailsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push registration and heartbeat, organiser and chat pushes. */
public class PushTest extends SystemBase {

    private static void push(String message, String data) {
        // "message" is the text the user sees; "data", when given, decides what the dialog or
        // notification offers.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        if (data != null) {
            intent.putExtra("data", data);
        }
        app().sendBroadcast(intent);
        waitFor(() -> true);
    }

    private static List<Notification> notifications() {
        // Reads every notification posted through the NotificationManager shadow.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user taps the only notification while the app is in the background. */
    private void tapNotification() {
        assertEquals(1, notifications().size());
        // The notification's PendingIntent holds the intent it would start; delivering it as a new
        // intent and restarting the activity acts out a tap from the background.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        controller.newIntent(tap).restart().resume();
        waitFor(() -> true);
    }

    @Test
    public void deviceRegistersForPushWithoutAndThenWithTheSession() {
        startApp();
        // The first registration happens at start, before any login, so it carries a token and the
        // device type but no member id.
        waitFor(() -> cms.received("/push").size() == 1);
        Map<String, String> first = cms.received("/push").get(0);
        assertTrue(first.get("token").length() > 0);
        assertEquals("android", first.get("device"));
        assertNull("sent without session", first.get("sender_member_id"));

        logIn("anna@example.org", "anna-pass", false);
        // Logging in triggers a second registration with the same token, now tied to member 101.
        waitFor(() -> cms.received("/push").size() == 2);
        Map<String, String> second = cms.received("/push").get(1);
        assertEquals(first.get("token"), second.get("token"));
        assertEquals("sent under Anna's session", "101", second.get("sender_member_id"));
    }

    @Test
    public void heartbeatServiceStartsWithTheAppAndAfterBoot() {
        startApp();
        // Launch starts exactly one heartbeat service, and no second start is queued.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GCMHeartbeatService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());

        // BOOT_COMPLETED aimed at the app's package must start the heartbeat service again.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        waitFor(() -> true);
        assertEquals(GCMHeartbeatService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void organiserPushInTheForegroundShowsANoticeWhoseLinkOpensTheScreen() {
        startApp();
        inForeground(true);
        push("Room change for the keynote", "{\"link\":\"meaevent://news/2\"}");
        assertTrue(notifications().isEmpty());
        AlertDialog dialog = latestDialog();
        assertEquals("Room change for the keynote", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> visibleFragment() instanceof NewsDetailsFragment);
        assertNotNull(text("Room change"));
    }

    @Test
    public void organiserPushInTheBackgroundPostsANotificationThatOpensTheNotice() {
        startApp();
        controller.pause().stop();
        inForeground(false);
        // In the background no dialog appears, and the notification's content text is the push
        // message.
        push("Dinner tickets at the desk", "{\"link\":\"meaevent://news/3\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Dinner tickets at the desk",
                shadowOf(notifications().get(0)).getContentText().toString());

        tapNotification();
        // Tapping the notification brings up the same dialog, and its negative button again opens
        // the linked news item.
        AlertDialog dialog = latestDialog();
        assertEquals("Dinner tickets at the desk", shadowOf(dialog).getMessage().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> visibleFragment() instanceof NewsDetailsFragment);
        assertNotNull(text("Dinner tickets"));
    }

    @Test
    public void chatPushInTheForegroundOffersToReplyAndOpensThatChat() {
        startApp();
        logIn("anna@example.org", "anna-pass", false);
        inForeground(true);
        // The message starts with the sender's name and a colon; the dialog title shows only the
        // name, and the positive button opens the chat with member 102 taken from from_id.
        push("Ben Carter: Could we move our meeting to 15:00?", "{\"from_id\":\"102\"}");
        assertTrue("logged in: no notification", notifications().isEmpty());
        AlertDialog dialog = latestDialog();
        assertEquals("Ben Carter", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Could we move our meeting to 15:00?"));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> visibleFragment() instanceof ChatDetailFragment && text("shall we meet") != null);
        assertEquals("102", ChatDetailFragment.getReceiverID());
    }

    @Test
    public void chatPushInTheBackgroundPostsANotificationThatOpensThatChat() {
        startApp();
        logIn("anna@example.org", "anna-pass", false);
        controller.pause().stop();
        inForeground(false);
        // Tapping this notification is followed directly by the wait for the chat with member 102.
        push("Ben Carter: Hi Anna, shall we meet at booth 7?", "{\"from_id\":\"102\"}");
        tapNotification();
        waitFor(() -> visibleFragment() instanceof ChatDetailFragment && text("shall we meet") != null);
        assertEquals("102", ChatDetailFragment.getReceiverID());
    }

    /** "[]" gives a plain notice; a link without a scheme opens nothing; data that is not JSON is dropped. */
    @Test
    public void organiserPushDataDecidesWhatTheNoticeOffers() {
        startApp();
        inForeground(true);
        // "[]" is JSON without a link, so the dialog hides its negative button and only the
        // positive one is left to close it.
        push("Doors open at 8", "[]");
        AlertDialog plain = latestDialog();
        assertEquals("Doors open at 8", shadowOf(plain).getMessage().toString());
        assertEquals(View.GONE, plain.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(plain, AlertDialog.BUTTON_POSITIVE);

        push("See the news", "{\"link\":\"news/2\"}");
        AlertDialog link = latestDialog();
        assertNotSame(plain, link);
        press(link, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(visibleFragment() instanceof LoginFragment);

        // Data that is not JSON shows no new dialog and posts no notification; the latest dialog
        // is still the previous one.
        push("Broken", "not json");
        assertSame(link, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void chatPushWithoutLoginOnlyPostsANotification() {
        startApp();
        inForeground(true);
        // Without a login, a chat push shows no dialog even in the foreground and posts exactly
        // one notification.
        push("Ben Carter: Hello", "{\"from_id\":\"102\"}");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, notifications().size());
    }
}
