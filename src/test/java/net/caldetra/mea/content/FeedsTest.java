/*
 * Checks the Twitter wall and the weather forecast against the stub CMS weather data set, which
 * the tests change in place. A snapshot taken before the first test is written back before each
 * test, so one test's edits do not leak into the next. Weather checks read the temperature and day
 * views once the venue heading has appeared.
 */
package net.caldetra.mea.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.fragments.WeatherFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Twitter wall, weather forecast: the days and temperatures shown, and the last forecast offline. */
public class FeedsTest extends ContentBase {

    /**
     * Static so the snapshot outlives the per-test instances JUnit creates; it is taken only once.
     */
    private static ObjectNode firstWeather;

    @Before
    public void keepWeather() {
        if (firstWeather == null) {
            // Deep copy, so later edits to the live set cannot alter the snapshot; it is copied
            // again on restore for the same reason.
            firstWeather = cms.data("weather").deepCopy();
        }
        ((ObjectNode) cms.data("weather")).setAll(firstWeather.deepCopy());
    }

    private WeatherFragment openWeather() {
        WeatherFragment weather = (WeatherFragment) openMenu("Weather");
        // The forecast loads after the screen opens, so this waits for its heading.
        waitFor(() -> shown("Weather in Hamburg") != null);
        return weather;
    }

    @Test
    public void twitterWallForTheHashtag() {
        startAsGuest();
        openMenu("Twitter");
        waitFor(() -> shown("#conference") != null);
        assertNotNull(shown("Great keynote this morning!"));
        assertNotNull(shown("Bo Ek, 11:12"));
        tapShown("Show all posts");
        // %23 is the URL-encoded # of the hashtag.
        assertEquals("https://twitter.com/search?q=%23conference", webViewUrl());
    }

    @Test
    public void weatherForecastForTheVenue() {
        startAsGuest();
        openWeather();
        assertNotNull(shown("Forecast for the conference days"));
        assertEquals(Arrays.asList("15°C", "18°C", "13°C", "11°C"), texts(R.id.temperature));
        // The default data gives four temperatures but only three day labels.
        assertEquals(3, texts(R.id.day).size());
    }

    @Test
    public void onlyTheConfiguredDaysInTimeOrderAndCelsiusRoundedAwayFromZero() {
        ObjectNode weather = (ObjectNode) cms.data("weather");
        ((ObjectNode) weather.get("info")).put("weather_days", "2");
        List<JsonNode> data = new ArrayList<>();
        // Copies the entries into a list so two can be edited and the order reversed before they
        // are written back, which checks that the app puts them in time order.
        weather.get("data").forEach(data::add);
        ((ObjectNode) data.get(0).get("main")).put("temp", 270.65);
        ((ObjectNode) data.get(1).get("main")).put("temp", 273.65);
        Collections.reverse(data);
        ((ArrayNode) weather.get("data")).removeAll().addAll(data);
        startAsGuest();
        openWeather();
        // Read as Kelvin, 270.65 and 273.65 are -2.5 and 0.5 °C, exactly halfway, so -3 and 1 show
        // rounding away from zero; weather_days of 2 leaves two day labels.
        assertEquals(Arrays.asList("-3°C", "1°C", "13°C"), texts(R.id.temperature));
        assertEquals(2, texts(R.id.day).size());
    }

    @Test
    public void lastForecastIsShownOffline() {
        startAsGuest();
        openWeather();
        openMenu("News");
        ((ObjectNode) cms.data("weather").get("data").get(0).get("main")).put("temp", 300.15);
        // The value is changed before going offline, so seeing the changed value would mean the
        // app had fetched the forecast again.
        goOffline();

        openWeather();
        assertEquals("No network connection. The weather cannot be updated.", ShadowToast.getTextOfLatestToast());
        // The screen keeps the forecast fetched on first opening, and a toast says it could not be
        // updated.
        assertEquals(Arrays.asList("15°C", "18°C", "13°C", "11°C"), texts(R.id.temperature));
    }
}
