/*
 * Drives the personal planner: booking and unbooking sessions from the details screen, the planner
 * list per day, appointments made on CustomScheduleFragment, and sending the planner through a
 * mail chooser. createAppointment and fillAppointment set the title, times and day through the
 * same dialogs a user taps, then wait for the planner to return. Results are checked on screen, in
 * the greenDAO tables and in the intent handed to the system.
 */
package net.caldetra.mea.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.view.fragments.CustomScheduleFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.MyScheduleFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Book and unbook a session, my planner by day, my own appointments, the planner by e-mail. */
public class PlannerTest extends AgendaBase {

    @Test
    public void sessionIsAddedToAndRemovedFromThePlanner() {
        startAsGuest();
        openMenu("Agenda");
        tapTo("Building Offline-First Apps", EventDetailsFragment.class);
        tap("Add to my schedule");
        assertNotNull(text("Remove from my schedule"));
        back(ScheduleFragment.class);
        // Back in the agenda, the booked row carries the planner mark.
        assertTrue("planner mark", row("Building Offline-First Apps").findViewById(R.id.inPlannerIndicator).isShown());

        openMenu("My planner");
        assertEquals(Collections.singletonList("Building Offline-First Apps"), rows(R.id.eventList));
        tapTo("Building Offline-First Apps", EventDetailsFragment.class);
        tap("Remove from my schedule");
        assertNotNull(text("Add to my schedule"));
        back(MyScheduleFragment.class);
        // Removing the only booked session leaves the planner empty, so the list is hidden and the
        // empty-planner text is shown.
        assertFalse(shown(R.id.eventList));
        assertTrue(shown(R.id.noScheduleTextView));
    }

    @Test
    public void plannerShowsDefaultSessionsBookedSessionsAndAppointmentsByDayInTimeOrder() {
        startApp();
        logIn("anna@example.org", "anna-pass", false);
        openMenu("Agenda");
        tapTo("Exhibition", EventDetailsFragment.class);
        tap("Add to my schedule");
        openMenu("My planner");
        // A logged-in member's planner already holds a default session next to the one booked
        // here.
        assertEquals("anna's default session", Arrays.asList("Exhibition", "Opening Keynote"), rows(R.id.eventList));
        createAppointment("Coffee", 0, 9, 0);
        createAppointment("Dinner prep", 1, 17, 0);
        tapDay(0);
        // Appointments join the sessions of their day, and the message names the rule for equal
        // start times.
        assertEquals("same start: by room", Arrays.asList("Exhibition", "Coffee", "Opening Keynote"), rows(R.id.eventList));
        tapDay(1);
        assertEquals(Collections.singletonList("Dinner prep"), rows(R.id.eventList));
    }

    @Test
    public void ownAppointmentIsCreatedEditedAndDeleted() {
        startAsGuest();
        openMenu("My planner");
        activity.findViewById(R.id.addEventButton).performClick();
        waitFor(() -> visibleFragment() instanceof CustomScheduleFragment && visibleFragment().isResumed());
        // The create button stays unclickable while the title is empty.
        assertFalse("empty title", activity.findViewById(R.id.addEventButton).isClickable());
        fillAppointment("Lunch with Ben", 1, 12, 30);
        List<CustomEvent> stored = DatabaseController.getDaoSession().getCustomEventDao().loadAll();
        assertEquals(1, stored.size());
        // Day index 1 is the date one day after today, and the end is one hour after the 12:30
        // start, so 13:30.
        assertEquals(LocalDate.now().plusDays(1).toString(), stored.get(0).getDate());
        assertEquals("12:30", stored.get(0).getStart());
        assertEquals("13:30", stored.get(0).getEnd());
        tapDay(1);
        assertEquals(Collections.singletonList("Lunch with Ben"), rows(R.id.eventList));

        tapTo("Lunch with Ben", CustomScheduleFragment.class);
        ((EditText) activity.findViewById(R.id.editTitle)).setText("Lunch with Ben and Eva");
        activity.findViewById(R.id.saveButton).performClick();
        waitFor(() -> visibleFragment() instanceof MyScheduleFragment && visibleFragment().isResumed());
        // Clearing the session drops cached entities, so the next load reads the saved title from
        // the database.
        DatabaseController.getDaoSession().clear();
        assertEquals("Lunch with Ben and Eva", DatabaseController.getDaoSession().getCustomEventDao().loadAll().get(0).getTitle());

        tapTo("Lunch with Ben and Eva", CustomScheduleFragment.class);
        activity.findViewById(R.id.deleteButton).performClick();
        // Delete asks for confirmation, and only the positive button removes the row, leaving the
        // count at zero.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> visibleFragment() instanceof MyScheduleFragment && visibleFragment().isResumed());
        assertEquals(0, DatabaseController.getDaoSession().getCustomEventDao().count());
    }

    @Test
    public void plannerIsSentByEmail() {
        startApp();
        logIn("anna@example.org", "anna-pass", false);
        openMenu("My planner");
        tap("Send by e-mail");
        // The planner is handed to a chooser that wraps an HTML send intent, which the test
        // unwraps from the extra.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals("My schedule", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body holds the default session with its times, joined by an en dash.
        assertTrue(body, body.contains("Opening Keynote") && body.contains("09:00 – 10:00"));
    }

    /** Creates an appointment from the planner on the given day (index in the date choice). */
    private void createAppointment(String title, int day, int hour, int minute) {
        activity.findViewById(R.id.addEventButton).performClick();
        waitFor(() -> visibleFragment() instanceof CustomScheduleFragment && visibleFragment().isResumed());
        fillAppointment(title, day, hour, minute);
    }

    private void fillAppointment(String title, int day, int hour, int minute) {
        ((EditText) activity.findViewById(R.id.editTitle)).setText(title);
        // Setting the title is what makes the create button clickable.
        assertTrue(activity.findViewById(R.id.addEventButton).isClickable());
        pickTime(R.id.editStart, hour, minute);
        // The end is one hour after the start at the same minute, and the hour is passed on as
        // given.
        pickTime(R.id.editEnd, hour + 1, minute);
        activity.findViewById(R.id.editDayLayout).performClick();
        // The date choice is a list dialog, and day is the index of the item clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(day);
        activity.findViewById(R.id.addEventButton).performClick();
        waitFor(() -> visibleFragment() instanceof MyScheduleFragment && visibleFragment().isResumed());
    }

    private void pickTime(int field, int hour, int minute) {
        activity.findViewById(field).performClick();
        // The latest dialog is the time picker the click opened; setting the time and confirming
        // writes it into the field.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
