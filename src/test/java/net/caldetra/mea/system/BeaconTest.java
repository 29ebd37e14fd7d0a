/*
 * Checks beacon handling from radio to screen. iBeacon advertisements are handed to the BLE scan
 * callbacks, the app's enter and leave reports reach /beacon-tracking, and a region's hint arrives
 * as an intent to MainActivity whose dialog opens the target. The @Before step switches the
 * beacons feature on with a version bump, enables Bluetooth and sets the device id; @After
 * switches the feature off again. The tests combine sight, deliverHint and leaveAll to walk a
 * region through enter, hint and leave.
 */
package net.caldetra.mea.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.provider.Settings;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Beacon regions entered and left are reported; a region's hint opens its target. */
public class BeaconTest extends SystemBase {

    /**
     * Proximity UUID written into every advertisement that sight builds.
     */
    private static final String UUID_TEXT = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    @Before
    public void beaconsOnAndBluetoothEnabled() {
        ((ObjectNode) cms.data("configuration").get("features")).put("beacons", true);
        cms.bumpVersion("configuration");
        BluetoothAdapter.getDefaultAdapter().enable();
        // ANDROID_ID is set to "device-7" because a guest's tracking reports carry the device id
        // as their token.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
    }

    @After
    public void beaconsOff() {
        ((ObjectNode) cms.data("configuration").get("features")).put("beacons", false);
    }

    /** The radio picks up an iBeacon advertisement of the given major/minor. */
    private static void sight(int major, int minor) {
        UUID uuid = UUID.fromString(UUID_TEXT);
        // 30 bytes in total: a 3-byte flags structure (2, 1, 6), then a 27-byte structure of
        // length byte 26 and type 0xFF holding the company bytes 0x4C 0, the iBeacon bytes 2 and
        // 0x15, 16 UUID bytes, a 2-byte major, a 2-byte minor and the measured power -59.
        ByteBuffer ad = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // The scan result uses a fixed device address, an RSSI of -59 and a timestamp of 0.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(ad.array()), -59, 0L);
        // Each scan callback the shadow scanner holds receives the result, so the sighting reaches
        // the app however many scans it started.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        waitFor(() -> true);
    }

    private static List<Map<String, String>> tracked() {
        return cms.received("/beacon-tracking");
    }

    /** The hint MainActivity was asked to show, handed to it as the system would. */
    private void deliverHint() {
        // The hint is the activity start the app requested; it is taken off the shadow queue and
        // fed to the running MainActivity as a new intent.
        Intent hint = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no hint", hint);
        assertEquals(MainActivity.class.getName(), hint.getComponent().getClassName());
        controller.newIntent(hint);
        waitFor(() -> true);
    }

    /** No beacon is seen for 30 s. */
    private static void leaveAll() {
        idle(30000);
    }

    @Test
    public void regionsAreTrackedAndTheHintOpensItsTarget() {
        startApp();
        assertTrue(activity.getBeaconHandler().isInitialized());
        sight(1, 1);
        // Entering major 1, minor 1 gives one enter report whose uuid field is "1" rather than the
        // advertised UUID text, and it starts no hint activity.
        waitFor(() -> tracked().size() == 1);
        assertEquals("enter", tracked().get(0).get("tracking_type"));
        assertEquals("1", tracked().get(0).get("uuid"));
        assertEquals("guest: the device id", "device-7", tracked().get(0).get("token"));
        assertNull("no hint for the entrance", shadowOf(app()).getNextStartedActivity());

        // Minor 2 is the region with the "Northwind booth" hint and adds no tracking report, since
        // after leaveAll only a single leave follows the first enter.
        sight(1, 2);
        deliverHint();
        AlertDialog dialog = latestDialog();
        assertEquals("Northwind booth", shadowOf(dialog).getTitle().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> visibleFragment() instanceof ExhibitorDetailsFragment && text("Northwind Labs") != null);

        leaveAll();
        // Thirty seconds without sightings produce the leave report, again with uuid "1".
        waitFor(() -> tracked().size() == 2);
        assertEquals("leave", tracked().get(1).get("tracking_type"));
        assertEquals("1", tracked().get(1).get("uuid"));
    }

    /** Cancel keeps the hint due; after "Open" it waits out its cooldown (here days). */
    @Test
    public void openedHintWaitsForItsCooldown() {
        startApp();
        sight(1, 2);
        deliverHint();
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Leaving between sightings makes each sighting a fresh entry; after Cancel the hint is
        // shown again on the next one.
        leaveAll();
        sight(1, 2);
        deliverHint();
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        leaveAll();
        sight(1, 2);
        // After Open, the third entry starts no activity because the hint's cooldown has not run
        // out.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void hintIsNotShownBeforeItsStart() {
        ObjectNode hint = (ObjectNode) cms.data("offline").get("beacon_context_hints").get(0);
        String start = hint.get("hint_start").asText();
        // hint_start is moved to 00:00:00 on the day hint_end falls on, which the test expects to
        // lie ahead; finally restores the original start.
        hint.put("hint_start", hint.get("hint_end").asText().replace("23:59:59", "00:00:00"));
        try {
            startApp();
            sight(1, 2);
            assertNull(shadowOf(app()).getNextStartedActivity());
        } finally {
            hint.put("hint_start", start);
        }
    }
}
