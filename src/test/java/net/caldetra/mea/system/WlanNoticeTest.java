package net.caldetra.mea.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fasterxml.jackson.databind.node.ObjectNode;

import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.StartPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The conference Wi-Fi notice near the venue on a conference day, once. */
public class WlanNoticeTest extends SystemBase {

    @Before
    public void wlanPopupOn() {
        features().put("wlan_show_popup", true);
        cms.bumpVersion("configuration");
    }

    @After
    public void wlanPopupOff() {
        features().put("wlan_show_popup", false);
    }

    private static ObjectNode features() {
        return (ObjectNode) cms.data("configuration").get("features");
    }

    /** Location permission granted and GPS on; the device is at the given place (0,0 = no fix yet). */
    private static void gpsAt(double latitude, double longitude) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (latitude != 0) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(location);
        }
    }

    /** GPS on from the start, and a fix away from the venue before the first sync ends. */
    private void startAwayFromTheVenue() {
        gpsAt(0, 0);
        launch();
        gpsAt(48.1372, 11.5756);
        waitFor(() -> visibleFragment() instanceof LoginFragment && !GlobalPreferences.getInstance().isFirstSync());
    }

    @Test
    public void noticeShowsOnceNearTheVenue() {
        startAwayFromTheVenue();
        assertNull("away from the venue during the first sync", ShadowAlertDialog.getLatestAlertDialog());
        gpsAt(53.5520, 9.9950);
        tap("Skip");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        AlertDialog notice = latestDialog();
        assertTrue(shadowOf(notice).getMessage().toString().contains("Conference-Guest"));
        press(notice, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(app()).getNextStartedActivity().getAction());

        assertTrue(openMenu("Home") instanceof StartPageFragment);
        assertSame("not shown again", notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noNoticeAwayFromTheVenue() {
        startAwayFromTheVenue();
        // The login screen after the sync starts tracking anew, with no fix until the next one.
        gpsAt(48.1372, 11.5756);
        tap("Skip");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Without GPS the first sync waits 15 s for the notice, goes on after it, and the start page does not repeat it. */
    @Test
    public void firstSyncWithoutGpsShowsTheNoticeBeforeGoingOn() {
        controller = Robolectric.buildActivity(net.caldetra.mea.view.activities.MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> {
            idle(500);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        AlertDialog notice = latestDialog();
        press(notice, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> visibleFragment() instanceof LoginFragment && !GlobalPreferences.getInstance().isFirstSync());
        tap("Skip");
        waitFor(() -> visibleFragment() instanceof StartPageFragment);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }
}
