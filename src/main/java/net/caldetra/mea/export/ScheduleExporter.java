/*
 * Exports the user's schedule as an HTML email. allEvents merges booked schedule entries,
 * converted to CustomEvent with seconds trimmed from their times, with stored custom events, and
 * sorts them by date and then start time. sendEmail renders each event with a localized template,
 * puts a dashed ruler between events on the same day and a double ruler between days, appends a
 * closing note, and opens an app chooser for ACTION_SEND. The DAO session is fetched when the
 * exporter is constructed, so the database controller must be ready by then.
 */
package net.caldetra.mea.export;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Formats;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.DaoSession;
import net.caldetra.mea.model.greenDao.ScheduleEntry;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

public class ScheduleExporter {

    private Activity mActivity;
    private static final String mTAG = "ScheduleExporter";

    private DaoSession mDaoSession = DatabaseController.getDaoSession();

    public ScheduleExporter(Activity activity) {
        this.mActivity = activity;
    }

    public void sendEmail(){
        StringBuilder messages = new StringBuilder();
        // Stays empty until the first event is written, so no separator comes before it;
        // afterwards it holds the previous event's date.
        String tempDate = "";
        String separatorEvent = "<tt>------------------------------</tt>";
        String separatorDay = "<tt>==============================</tt>";

        List<CustomEvent> customEvents = allEvents();

        for(CustomEvent event: customEvents){
            // Example: dates A, A, B produce event, dashed line, event, double line, event.
            if(!tempDate.isEmpty()){
                if(tempDate.equals(event.getDate())){
                    messages.append(separatorEvent);
                }else{
                    messages.append(separatorDay);
                }
            }

            String endTime = event.getEnd();
            // The literal string "null" is treated as a missing end time, like a null or blank
            // value.
            if(endTime == null || endTime.equals("null") || endTime.trim().equals("")){
                endTime = Utils.str(R.string.withoutEndTime, mActivity);
            }

            // The email template receives title, formatted date, start and end, in that order.
            String message = String.format(Utils.str(R.string.email, mActivity),
                    event.getTitle(),
                    Formats.convertDayFormat(event.getDate()),
                    event.getStart(),
                    endTime);
            messages.append(message);
            tempDate = event.getDate();
        }
        messages.append(Utils.str(R.string.noteExportEmailCaldetraAdverticing, mActivity));

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setDataAndType(Uri.parse("mailto:"), "text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Utils.str(R.string.mailSubjectEvent, mActivity));
        // Html.fromHtml turns the tt separators and the template markup into styled text for the
        // mail body.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messages.toString()));
        // If no activity can handle the chooser, the exception is only logged and the user sees
        // nothing.
        try
        {
            mActivity.startActivity(Intent.createChooser(emailIntent, Utils.str(R.string.mailAppChooserTitle, mActivity)));
            Log.d(mTAG, "Finished sending email...");
        }
        catch (ActivityNotFoundException ex)
        {
            Log.d(mTAG, "There is no email client installed.");
        }

    }

    private List<CustomEvent> allEvents(){
        // A null event, block or day on any entry makes the conversion loop below throw
        // NullPointerException.
        List<ScheduleEntry> scheduleEntries = mDaoSession.getScheduleEntryDao().loadAll();

        List<CustomEvent> ret = new ArrayList<>();
        for(ScheduleEntry entry : scheduleEntries){
            CustomEvent e = new CustomEvent();
            e.setTitle(entry.getEvent().getName());
            e.setDescription(entry.getEvent().getDesc());
            e.setStart(removeSeconds(entry.getBlock().getStart()));
            e.setEnd(removeSeconds(entry.getBlock().getEnd()));
            e.setDate(entry.getBlock().getDay().getDay_date());
            ret.add(e);
        }
        // Custom events are appended after the conversion so that both kinds are sorted together.
        ret.addAll(mDaoSession.getCustomEventDao().loadAll());

        // sort the entire list by date, then by start time
        Collections.sort(ret, new Comparator<CustomEvent>() {
            @Override
            public int compare(CustomEvent event, CustomEvent event1) {
                // Compares dates first, and start times only when the dates are equal. Both are
                // compared as plain strings, so "09:30" sorts before "10:00".
                return event.getDate().compareTo(event1.getDate()) == 0 ? event.getStart().compareTo(event1.getStart()) : event.getDate().compareTo(event1.getDate());
            }
        });
        return ret;
    }

    /**
     * Keeps the first two colon-separated parts when there are more than two, so "14:30:00"
     * becomes "14:30" and "14:30" is returned unchanged. A null time throws.
     */
    private String removeSeconds(String time){
        String[] split = time.split(":");
        return split.length > 2 ?  split[0] + ":" + split[1] : time;
    }

}
