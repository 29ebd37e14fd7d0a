/*
 * Stores a raw weather JSON string in the global preferences without parsing it, then logs how
 * long the write took.
 */
package net.caldetra.mea.controll.database;

import net.caldetra.mea.util.Log;

public class WeatherData extends DatabaseController {

    private static final String TAG = "WeatherData";

    public WeatherData(){
        super();
    }

    public void insertWeather(String weatherJSON) {
        long startTime = System.currentTimeMillis();

        mGlobalPreferences.setLastWeatherData(weatherJSON);

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "InsertWeather ElapsedTime = " + (endTime - startTime));
    }
}
