/*
 * Parses a JSON weather feed string into a header (headline, info text, coordinates, day count)
 * and a list of WeatherData entries, then sorts the list with WeatherDataComparator and trims it
 * to the first weather_days distinct days. parseWeatherFeed is the only method that writes this
 * state. The getters return whatever the last call left, and getWeatherData hands out the live
 * list. kelvinToCelsius runs once per entry, and removeDays runs once after sorting.
 */
package net.caldetra.mea.util;

import android.text.Html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.model.dataStructures.WeatherData;
import net.caldetra.mea.util.comparators.WeatherDataComparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeaWeatherFeedHelper {

    private String mWeatherHeadline;
    private String mWeatherText;
    private int mWeatherDays;
    private String mWeatherLatitude;
    private String mWeatherLongitude;

    private List<WeatherData> mWeatherDataList;
    /**
     * Reused by kelvinToCelsius for every entry and cleared before each use.
     */
    private StringBuilder mTempBuilder;

    public MeaWeatherFeedHelper(){
        mWeatherDataList = new ArrayList<WeatherData>();
        mTempBuilder = new StringBuilder();

    }

    public String getHeadline(){
        return mWeatherHeadline;
    }

    public String getInfoText(){
        return mWeatherText;
    }

    public List<WeatherData> getWeatherData() {
        return mWeatherDataList;
    }

    public int getWeatherDayCount() {
        return mWeatherDays;
    }

    public String getWeatherLatitude(){
        return mWeatherLatitude;
    }

    public String getWeatherLongitude(){
        return mWeatherLongitude;
    }

    /**
     * Returns true only if every required key is present and parsable. Any exception is printed
     * and yields false, such as a missing key, a non-numeric weather_days, or a dt_txt shorter
     * than ten characters in removeDays. Fields and entries set before the failure stay in place.
     */
    public boolean parseWeatherFeed(String weatherFeed) {
        // Cleared first so that entries from an earlier feed never mix with this one.
        mWeatherDataList.clear();
        try {
            JSONObject weatherData = new JSONObject(weatherFeed);
            JSONObject weatherInfo = weatherData.getJSONObject("info");
            mWeatherHeadline = weatherInfo.getString("weather_headline");
            mWeatherText = weatherInfo.getString("weather_text");
            mWeatherLatitude = weatherInfo.getString("weather_latitude");
            mWeatherLongitude = weatherInfo.getString("weather_longitude");
            mWeatherDays = Integer.parseInt(weatherInfo.getString("weather_days"));


            JSONArray weatherDataArray = weatherData.getJSONArray("data");
            for (int IndexForWeather = 0; IndexForWeather < weatherDataArray.length(); IndexForWeather++) {

                JSONObject dataObject = weatherDataArray.getJSONObject(IndexForWeather);
                JSONObject main = dataObject.getJSONObject("main");
                JSONArray weather = dataObject.getJSONArray("weather");
                JSONObject clouds = dataObject.getJSONObject("clouds");
                JSONObject wind = dataObject.getJSONObject("wind");

                WeatherData currentWeatherData = new WeatherData();

                currentWeatherData.mTimeStamp = dataObject.getLong("dt");
                currentWeatherData.mTime = dataObject.getString("dt_txt");
                // Only temp becomes a Celsius string; temp_min and temp_max keep the feed's raw
                // values.
                currentWeatherData.mTemp = kelvinToCelsius(main.getDouble("temp"));
                currentWeatherData.mTempMin = main.getDouble("temp_min");
                currentWeatherData.mTempMax = main.getDouble("temp_max");
                currentWeatherData.mPressure = main.getDouble("pressure");
                currentWeatherData.mSeaLevel = main.getDouble("sea_level");
                currentWeatherData.mGroundLevel = main.getDouble("grnd_level");
                currentWeatherData.mHumidity = main.getLong("humidity");

                // Only the first weather condition is read. With an empty array the id, texts and
                // icon keep WeatherData's defaults.
                if (weather.length() > 0) {
                    currentWeatherData.mID = weather.getJSONObject(0).getLong("id");
                    currentWeatherData.mShortInfo = weather.getJSONObject(0).getString("main");
                    currentWeatherData.mLongInfo = weather.getJSONObject(0).getString("description");
                    currentWeatherData.mIcon = weather.getJSONObject(0).getString("icon");
                }

                currentWeatherData.mClouds = clouds.getLong("all");
                currentWeatherData.mWindSpeed = wind.getDouble("speed");
                currentWeatherData.mWindDeg = wind.getDouble("deg");

                mWeatherDataList.add(currentWeatherData);
            }

            // Sorting must come before removeDays, which compares each entry's day only with the
            // previous entry's day.
            Collections.sort(mWeatherDataList, new WeatherDataComparator());

            removeDays();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /*
    Keeps only the entries of the first mWeatherDays days of the sorted list
     */
    private void removeDays() {

        // The three-character placeholder never equals a ten-character date prefix, so the first
        // entry always counts as a new day.
        String currentDay = "---";
        int IndexForWeatherData = 0;
        int dayCounter = 0;
        boolean newDayCheck = false;


        // A new day is counted whenever the first ten characters of mTime change. With
        // weather_days 2 and day prefixes A, A, B, C, the counter goes 1, 1, 2, 3 and breaks at
        // index 3. If no break happens, the index ends equal to the size. With weather_days 0 the
        // first entry already breaks at index 0.
        for (IndexForWeatherData = 0; IndexForWeatherData < mWeatherDataList.size(); IndexForWeatherData++) {

            newDayCheck = !currentDay.equals(mWeatherDataList.get(IndexForWeatherData).mTime.substring(0, 10));

            if (newDayCheck) {
                dayCounter++;
            }

            if (dayCounter > mWeatherDays){
                break;
            }

            currentDay = mWeatherDataList.get(IndexForWeatherData).mTime.substring(0, 10);

        }

        // Deletes everything from the break index onward, so the A, A, B, C example keeps three
        // entries and a weather_days of 0 empties the list. Going from the end keeps the indexes
        // still to visit from shifting.
        for (int IndexForRemoval = mWeatherDataList.size()-1; IndexForRemoval >= IndexForWeatherData; IndexForRemoval--) {
            mWeatherDataList.remove(IndexForRemoval);
        }
    }

    /**
     * Rounds the magnitude and then restores the sign, so halves round away from zero. For
     * example, 270.65 K gives -2.5, which rounds to 3 and becomes -3, where Math.round(-2.5) would
     * give -2. The result is that number followed by the degree sign from the entity and C.
     */
    private String kelvinToCelsius(double currentTemp){
        //  Kelvin -> Celsius
        currentTemp = currentTemp - 273.15;
        long celsiusInLong = 0;

        if (currentTemp < 0) {
            celsiusInLong = Math.round(Math.abs(currentTemp)) * -1;
        } else {
            celsiusInLong = Math.round(currentTemp);
        }

        String celciusInString = Long.toString(celsiusInLong);

        mTempBuilder.setLength(0);
        mTempBuilder.append(celciusInString).append(Html.fromHtml("&#176;C"));

        return mTempBuilder.toString();
    }

}
