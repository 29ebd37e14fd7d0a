/*
 * Builds a single-choice dialog from a list of days, preselects the day whose formatted label
 * equals the text view's current text, and writes the chosen label back into that view.
 */
package net.caldetra.mea.view.customViews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Formats;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.view.activities.MainActivity;

/**
 * Not a view. Lets the user pick one of the given days and writes it into the text view in
 * Formats.DATE_FORMAT.
 */
public class DateDialog {

    private MainActivity mActivity;
    private List<Day> mDays;
    private TextView mTextView;

    public DateDialog(MainActivity activity, List<Day> days, TextView textView) {
        mActivity = activity;
        mDays = days;
        mTextView = textView;
    }

    /**
     * False when there is no day to choose from.
     */
    public boolean enabled() {
        // The dialog is only worth showing with at least one day.
        return !mDays.isEmpty();
    }

    public void show() {
        if (!enabled()) {
            return;
        }
        // The current text is matched against the labels to decide which entry starts checked.
        String current = mTextView.getText().toString();
        final String[] labels = new String[mDays.size()];
        // -1 leaves every entry unchecked when the text matches no label, e.g. when it is empty.
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            // Labels follow the order of the list, so the index passed to onClick maps straight
            // back to it.
            labels[i] = Formats.convertDayFormat(mDays.get(i).getDay_date());
            if (labels[i].equals(current)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.day)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The label is written in the same format it was matched on, so the next
                        // show() preselects it again.
                        mTextView.setText(labels[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
