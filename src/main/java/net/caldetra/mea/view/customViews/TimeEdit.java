/*
 * Turns a TextView and its holder layout into a 24-hour time field. A tap on either opens a
 * TimePickerDialog preset from the current text or the current time, and the picked time is
 * written back as HH:mm. It is not a view itself; callers read and write the time through getText
 * and setText.
 */
package net.caldetra.mea.view.customViews;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.caldetra.mea.settings.GlobalPreferences;

public class TimeEdit {

    private Activity mActivity;
    private TextView mEditText;
    private TimePickerDialog mDialog;
    private Calendar mCalendar;

    public TimeEdit(Activity activity, TextView editText, RelativeLayout datePickerHolder) {
        mActivity = activity;
        mCalendar = Calendar.getInstance();
        mEditText = editText;

        mEditText.setTextColor(GlobalPreferences.getInstance().getContentTextColor());

        mDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                mEditText.setText(String.format("%02d:%02d", hour, minute));
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);

        datePickerHolder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                clickEvent();
                // Returns false so the holder does not consume the touch.
                return false;
            }
        });

        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickEvent();
            }
        });

        datePickerHolder.setBackgroundColor(GlobalPreferences.getInstance().getInputBackgroundColor());
    }

    private void clickEvent() {

        String arr[] = mEditText.getText().toString().split(":");

        int hour;
        int minute;

        // Text such as "07:45" splits into two parts, giving 7 and 45; empty or colon-free text
        // gives one part and falls back to the current time. Two parts that are not numbers make
        // parseInt throw NumberFormatException.
        if (arr.length == 2) {
            hour = Integer.parseInt(arr[0]);
            minute = Integer.parseInt(arr[1]);
        } else {
            Date myDate = new Date();
            Calendar myCal = GregorianCalendar.getInstance();
            myCal.setTime(myDate);
            hour = myCal.get(Calendar.HOUR_OF_DAY);
            minute = myCal.get(Calendar.MINUTE);
        }

        // A new dialog is built on each tap so it opens at the parsed time; %02d pads each value,
        // so 7 and 5 are written as "07:05".
        mDialog = new TimePickerDialog(mActivity, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                mEditText.setText(String.format("%02d:%02d", hour, minute));
            }
        }, hour, minute, true);
        mDialog.show();

        mEditText.setTextColor(GlobalPreferences.getInstance().getContentTextColor());

    }

    public void setTextColor(int color) {
        mEditText.setTextColor(color);
    }

    public void setHintTextColor(int color) {
        mEditText.setHintTextColor(color);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String time) {
        mEditText.setText(time);
    }
}
