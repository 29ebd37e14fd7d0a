/*
 * Tests the products list that reorders by beacon distance and the venue map with its zoomable
 * points. Like the other content tests, it edits the stub CMS configuration and offline sets and
 * restores them from a snapshot before each test. Beacon sightings are passed to every scan
 * callback the app registered on the shadowed Bluetooth LE scanner, as ScanResults built from raw
 * advertisement bytes. The map tests read the zoom from the running animation's matrix and follow
 * the switch to landscape into a separate image activity.
 */
package net.caldetra.mea.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.ByteBuffer;
import java.util.UUID;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.view.activities.ImageActivity;
import net.caldetra.mea.view.customViews.POIImageView;
import net.caldetra.mea.view.customViews.TouchImageView;
import net.caldetra.mea.view.fragments.GenericCustomPageFragment;
import net.caldetra.mea.view.fragments.PointsOfInterestFragment;
import net.caldetra.mea.view.fragments.ProductsFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Products by beacon distance, venue map. */
public class PlacesTest extends ContentBase {

    /**
     * Names of the data sets to restore; firstData holds their snapshots at the same indexes.
     */
    private static final String[] SETS = {"configuration", "offline"};
    private static JsonNode[] firstData;

    @Before
    public void keepData() {
        if (firstData == null) {
            // Taken once, before any test has changed the sets, and kept across tests because the
            // field is static.
            firstData = new JsonNode[] {cms.data(SETS[0]).deepCopy(), cms.data(SETS[1]).deepCopy()};
        }
        // Each test gets deep copies written back, so the snapshots themselves stay untouched.
        for (int i = 0; i < SETS.length; i++) {
            ((ObjectNode) cms.data(SETS[i])).setAll((ObjectNode) firstData[i].deepCopy());
        }
    }

    /** An iBeacon advertisement of the given region's uuid/major/minor, heard at the given strength. */
    private static ScanResult beacon(int major, int minor, int rssi) {
        // The buffer is 27 bytes: six header bytes, 16 for the UUID, two each for major and minor
        // and one final byte, so it is filled exactly.
        ByteBuffer ad = ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0)
                .put((byte) 0x02).put((byte) 0x15);
        UUID uuid = UUID.fromString("F7826DA6-4FA2-4E98-8024-BC5B71E0893E");
        ad.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        // ScanRecord's parser is not public API, so it is called through reflection on the raw
        // bytes.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, ad.array()));
        // The device address is fixed; only the record and rssi change between calls.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0);
    }

    private String firstProduct(ListView list) {
        // Reads the product name from child 1 of the list view, the position the tests treat as
        // the top product.
        return ((TextView) list.getChildAt(1).findViewById(R.id.productName)).getText().toString();
    }

    @Test
    public void productsNearestFirstWhenBeaconsAreOnAndAProductOpensItsPage() {
        ((ObjectNode) cms.data("configuration").get("features")).put("beacons", true);
        ((ArrayNode) cms.data("offline").get("products")).addObject().put("product_id", 3).put("product_name", "Beacon Guide")
                .put("product_teaser", "Find your way.").putNull("product_thumbnail").put("product_sort", 3).put("product_detail_page_id", 2).put("region_id", 1);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so opening the list raises the prompt to turn it on.
        shadowOf(bluetooth).setEnabled(false);
        startAsGuest();
        ProductsFragment products = (ProductsFragment) openMenu("Products");
        ListView list = products.getView().findViewById(R.id.productsListView);
        // Before any beacon is heard, Smart Badge heads the list.
        assertEquals("Smart Badge", firstProduct(list));

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth is off. Turn it on to see which products are near you.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(bluetooth.isEnabled());
        // Sends the state-change broadcast by hand, reporting the adapter as on.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        // Passes the sighting to every callback registered on the scanner, whichever ones the app
        // started once Bluetooth was on.
        for (ScanCallback scan : shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks()) {
            // A beacon with major 1 and minor 1 heard at -50; the product added in region 1 is
            // expected to move to the top.
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(1, 1, -50));
        }
        // idle(1000) lets the app process the scan before the list is checked.
        idle(1000);
        waitFor(() -> firstProduct(list).equals("Beacon Guide"));

        // Tapping the top row opens the product's detail page, a custom page.
        list.getChildAt(1).findViewById(R.id.listEntryLinLayout).performClick();
        waitFor(() -> visibleFragment() instanceof GenericCustomPageFragment);
        assertNotNull(shown("A badge that opens doors and collects leads."));
    }

    @Test
    public void venueMapZoomsToAPointAndFollowsItsLink() {
        startAsGuest();
        PointsOfInterestFragment map = (PointsOfInterestFragment) openMenu("Venue map");
        ListView list = map.getView().findViewById(R.id.poiListView);
        POIImageView image = map.getView().findViewById(R.id.poiImageView);
        View popUp = map.getView().findViewById(R.id.roundedLayout);
        // Waits for the 128-pixel-wide map image to load before points are tapped.
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 128);
        tapRow(list, 3);
        idle(1500);
        // Row 3, Cloakroom, has no link, so zooming to it shows no pop-up.
        assertEquals("Cloakroom has no link", View.INVISIBLE, popUp.getVisibility());
        tapRow(list, 1);
        // idle(2500) lets the zoom to row 1 run before the animation is sampled.
        idle(2500);
        Transformation zoom = new Transformation();
        // Samples the running animation at the current time to read its matrix; a scale of 3 means
        // the zoom reached its target.
        image.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), zoom);
        float[] matrix = new float[9];
        zoom.getMatrix().getValues(matrix);
        assertEquals(3f, matrix[Matrix.MSCALE_X], 0.01f);
        assertEquals(View.VISIBLE, popUp.getVisibility());
        // Touching the pop-up's parent follows the point's link, which here leads to the schedule.
        touch((View) popUp.getParent());
        waitFor(() -> visibleFragment() instanceof ScheduleFragment);
    }

    @Test
    public void venueMapInLandscapeShowsTheWholePicture() {
        startAsGuest();
        openMenu("Venue map");
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change to landscape makes the map screen start a separate image
        // activity.
        controller.configurationChange();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started intents, so the activity is built and set up from the
        // recorded one.
        ImageActivity full = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        TouchImageView picture = (TouchImageView) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
        // The full-screen view must load the same 128-pixel-wide map picture.
        waitFor(() -> picture.getDrawable() != null && picture.getDrawable().getIntrinsicWidth() == 128);
    }
}
