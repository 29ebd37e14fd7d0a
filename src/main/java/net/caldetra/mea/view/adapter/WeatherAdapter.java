/*
 * Fills a list with weather forecast rows taken once from a MeaWeatherFeedHelper when the adapter
 * is built, with all colours read from the GlobalPreferences singleton. getView reuses row views
 * through a ViewHolder stored as the view's tag, then decides per position which optional parts
 * appear: the headline block only on the first row, a day label whenever the date part of an
 * entry's time differs from the previous entry's, and the last-update stamp only on the last row.
 * Times arrive as "yyyy-MM-dd HH:mm:ss" strings and are shifted by a whole-hour offset computed in
 * the constructor before they are shown.
 */
package net.caldetra.mea.view.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.model.dataStructures.WeatherData;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.MeaWeatherFeedHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

public class WeatherAdapter extends BaseAdapter {

    private Activity mActivity;
    private int mLayoutResourceId;
    private GlobalPreferences mGlobalPreferences;
    /**
     * Read from the feed helper once in the constructor, so later feed updates need a new adapter;
     * may be null, which getCount treats as an empty list.
     */
    private List<WeatherData> mWeatherDataList;
    private MeaWeatherFeedHelper mFeedHelper;
    /**
     * Whole hours added to every displayed time. It is set once by calculateTimezoneOffset, so a
     * zone change on the device while the adapter lives is not picked up.
     */
    private int mTimezoneOffset = 0;

    public WeatherAdapter(Activity activity, int layResId, MeaWeatherFeedHelper feedHelper) {
        mActivity = activity;
        mLayoutResourceId = layResId;
        mGlobalPreferences = GlobalPreferences.getInstance();
        mFeedHelper = feedHelper;
        mWeatherDataList = mFeedHelper.getWeatherData();
        calculateTimezoneOffset();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        WeatherData currentWeatherData = mWeatherDataList.get(position);

        // Only a freshly inflated row gets its background colour and child lookups; a recycled row
        // keeps both from its first inflation and takes its holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            // attachToRoot is false because the ListView adds the returned row to itself.
            convertView = inflater.inflate(mLayoutResourceId, parent, false);
            convertView.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

            viewHolder = new ViewHolder();
            viewHolder.headerLayout = (LinearLayout) convertView.findViewById(R.id.weatherHeaderLayout);
            viewHolder.day = (MeaRegularTextView) convertView.findViewById(R.id.day);
            viewHolder.headline = (MeaRegularTextView) convertView.findViewById(R.id.headline);
            viewHolder.infoText = (MeaRegularTextView) convertView.findViewById(R.id.infoText);
            viewHolder.time = (MeaRegularTextView) convertView.findViewById(R.id.time);
            viewHolder.temp = (MeaRegularTextView) convertView.findViewById(R.id.temperature);
            viewHolder.tempIcon = (ImageView) convertView.findViewById(R.id.tempIcon);
            viewHolder.weatherIcon = (ImageView) convertView.findViewById(R.id.weatherIcon);
            viewHolder.listDivider = convertView.findViewById(R.id.listDivider);
            viewHolder.timestamp = (MeaRegularTextView) convertView.findViewById(R.id.weatherTimeStamp);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Between them these two calls set the day label for every position: checkHeaderShown
        // handles row 0 and checkDayShown handles all later rows, so a recycled row never keeps
        // the day visibility of the row it last showed.
        checkHeaderShown(currentWeatherData, position, convertView, viewHolder);
        checkDayShown(currentWeatherData, position, convertView, viewHolder);

        viewHolder.time.setTextColor(mGlobalPreferences.getLighterContentTextColor());
        viewHolder.time.setText(createTime(currentWeatherData));

        viewHolder.temp.setTextColor(mGlobalPreferences.getCorporateColor());
        viewHolder.temp.setText(currentWeatherData.mTemp);
        viewHolder.tempIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.baro));
        viewHolder.tempIcon.setColorFilter(mGlobalPreferences.getCorporateColor());

        // An unknown icon code yields a null drawable, which clears the image, so a recycled row
        // does not keep the previous row's icon.
        viewHolder.weatherIcon.setImageDrawable(setWeatherIcon(currentWeatherData));
        viewHolder.weatherIcon.setColorFilter(mGlobalPreferences.getCorporateColor());

        viewHolder.listDivider.setBackgroundColor(mGlobalPreferences.getListItemDividerColor());

        // Runs for every row so that recycled rows hide a stamp left visible from the last
        // position.
        checkTimestampShown(position, convertView, viewHolder);

        return convertView;
    }



    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked for a position in that case.
        return mWeatherDataList != null ? mWeatherDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Compares the first ten characters of this entry's time, the yyyy-MM-dd part, with the
     * previous entry's and shows the day label only when they differ, e.g. a 21:00:00 entry
     * followed by the next day's 00:00:00 entry puts a label on the second. Assumes the list is
     * ordered by time and every mTime has at least ten characters, otherwise substring throws.
     * Position 0 is left to checkHeaderShown.
     */
    private void checkDayShown(WeatherData currentWeatherData, int position, View convertView, ViewHolder viewHolder) {
        if (position > 0) {
            boolean newDayCheck = !currentWeatherData.mTime.substring(0, 10).equals(mWeatherDataList.get(position - 1).mTime.substring(0, 10));
            if (newDayCheck) {
                viewHolder.day.setTextColor(mGlobalPreferences.getLighterContentTextColor());
                viewHolder.day.setText(createDay(currentWeatherData));
                viewHolder.day.setVisibility(View.VISIBLE);
            } else {
                viewHolder.day.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Row 0 carries the headline and info text, both passed through Utils.prepareContent, plus the
     * day label for the first entry; every other row hides the whole header layout.
     */
    private void checkHeaderShown(WeatherData currentWeatherData, int position, View convertView, ViewHolder viewHolder) {
        if (position == 0) {
            viewHolder.headerLayout.setVisibility(View.VISIBLE);
            viewHolder.headline.setTextColor(mGlobalPreferences.getContentTextColor());
            viewHolder.headline.setText(Utils.prepareContent(mFeedHelper.getHeadline()));
            viewHolder.infoText.setTextColor(mGlobalPreferences.getContentTextColor());
            viewHolder.infoText.setText(Utils.prepareContent(mFeedHelper.getInfoText()));
            viewHolder.day.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            viewHolder.day.setText(createDay(currentWeatherData));
            viewHolder.day.setVisibility(View.VISIBLE);
        } else {
            viewHolder.headerLayout.setVisibility(View.GONE);
        }
    }

    private void checkTimestampShown(int position, View convertView, ViewHolder viewHolder) {
        // Only the last row shows the weatherUpdate string followed by the last update time stored
        // in the preferences.
        if (position == getCount() - 1) {
            viewHolder.timestamp.setVisibility(View.VISIBLE);
            viewHolder.timestamp.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            viewHolder.timestamp.setText(mActivity.getResources().getString(R.string.weatherUpdate) + " " + mGlobalPreferences.getLastWeatherUpdateTime());
        } else {
            viewHolder.timestamp.setVisibility(View.GONE);
        }
    }

    /**
     * Reformats the entry time with the pattern held in the weatherDateFormat string resource.
     * Unlike createTime it applies no timezone offset. Returns null when the time does not match
     * the input pattern.
     */
    private String createDay(WeatherData currentWeatherData) {
        String day = currentWeatherData.mTime;

        try {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outFormat = new SimpleDateFormat(mActivity.getResources().getString(R.string.weatherDateFormat));

            Date date = inFormat.parse(day);
            day = outFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            day = null;
        }
        return day;
    }

    /**
     * Parses the time, adds mTimezoneOffset hours and keeps only hours and minutes: with an offset
     * of 2, a time of 23:15:00 becomes "01:15". Returns null when parsing fails.
     */
    private String createTime(WeatherData currentWeatherData) {
        String time = currentWeatherData.mTime;

        try {
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat outFormat = new SimpleDateFormat("HH:mm");

            Date date = inFormat.parse(time);
            date = addTimezoneOffset(date);
            time = outFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            time = null;
        }
        return time;
    }

    /**
     * Uses the raw offset of the default zone, so daylight saving is not included, and integer
     * division drops partial hours: a raw offset of 19800000 ms (+5:30) gives 5, and -12600000 ms
     * (-3:30) gives -3.
     */
    private void calculateTimezoneOffset() {
        int HOUR_MILLIS = 1000 * 60 * 60;
        Calendar mCalendar = new GregorianCalendar();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        mTimezoneOffset = mTimeZone.getRawOffset() / HOUR_MILLIS;
    }

    /**
     * Adds the offset to the 12-hour Calendar.HOUR field. The default lenient calendar carries any
     * overflow into the AM/PM and date fields, so 11 PM plus 2 hours becomes 1 AM on the next day.
     */
    private Date addTimezoneOffset(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + mTimezoneOffset);
        return calendar.getTime();
    }

    private String createTimeFromTimestamp(WeatherData currentWeatherData) {
        long timestampInMilliseconds = currentWeatherData.mTimeStamp * 1000L;
        TimeZone timezone = TimeZone.getDefault();
        if (timezone.inDaylightTime(new Date(timestampInMilliseconds))) {
            timestampInMilliseconds += timezone.getDSTSavings();
        }
        Date date = new Date(timestampInMilliseconds);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
        return dateFormatter.format(date);
    }

    /**
     * Maps each listed icon code to its day or night drawable by exact string match and returns
     * null for any other code. mIcon must not be null, since equals is called on it.
     */
    private Drawable setWeatherIcon(WeatherData currentWeatherData) {
        Drawable icon = null;
        if (currentWeatherData.mIcon.equals("01n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_one_n);
        } else if (currentWeatherData.mIcon.equals("01d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_one_d);
        } else if (currentWeatherData.mIcon.equals("02n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_two_n);
        } else if (currentWeatherData.mIcon.equals("02d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_two_d);
        } else if (currentWeatherData.mIcon.equals("03n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_three_n);
        } else if (currentWeatherData.mIcon.equals("03d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_three_d);
        } else if (currentWeatherData.mIcon.equals("04n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_four_n);
        } else if (currentWeatherData.mIcon.equals("04d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_four_d);
        } else if (currentWeatherData.mIcon.equals("09n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_nine_n);
        } else if (currentWeatherData.mIcon.equals("09d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_nine_d);
        } else if (currentWeatherData.mIcon.equals("10n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_ten_n);
        } else if (currentWeatherData.mIcon.equals("10d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_ten_d);
        } else if (currentWeatherData.mIcon.equals("11n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_eleven_n);
        } else if (currentWeatherData.mIcon.equals("11d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_eleven_d);
        } else if (currentWeatherData.mIcon.equals("13n")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_thirteen_n);
        } else if (currentWeatherData.mIcon.equals("13d")) {
            icon = mActivity.getResources().getDrawable(R.drawable.weather_thirteen_d);
        }
        return icon;
    }

    /**
     * Holds the child views found once per inflated row, so that rebinding a reused row skips
     * findViewById.
     */
    static class ViewHolder {
        MeaRegularTextView time;
        MeaRegularTextView day;
        MeaRegularTextView headline;
        MeaRegularTextView infoText;
        MeaRegularTextView temp;
        ImageView weatherIcon;
        ImageView tempIcon;
        LinearLayout headerLayout;
        View listDivider;
        MeaRegularTextView timestamp;
    }
}
