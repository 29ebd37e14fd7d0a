package net.caldetra.mea.controll;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.entity.BeaconTracking;
import net.caldetra.mea.model.greenDao.BeaconRegion;
import net.caldetra.mea.model.greenDao.ContextHint;
import net.caldetra.mea.model.greenDao.Product;
import net.caldetra.mea.model.greenDao.ProductDao;
import net.caldetra.mea.network.request.TrackingRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ProductsFragment;

/**
 * Watches the beacon regions of the offline data through Bluetooth LE iBeacon advertisements.
 * Entering and leaving a trackable region is reported with a TrackingRequest; entering a region also
 * shows its due context hint through MainActivity. Once per ranging period every product gets the
 * distance of its region (Float.MAX_VALUE when not in range) and the ranging callback is told.
 * Runs only while beacons are enabled in the configuration and Bluetooth is on.
 */
public class BeaconHandler {

    /** Format of ContextHint start, end and timestamp. */
    public static final SimpleDateFormat STAMP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final String TAG = "BeaconHandler";
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final long QUICK_PERIOD = 1000;
    private static final long SLOW_PERIOD = 5000;
    /** A region is left when none of its beacons was seen for this long. */
    private static final long EXIT_TIMEOUT = 20000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner mScanner;
    private boolean mInitialized;
    private long mPeriod = SLOW_PERIOD;
    private ProductsFragment.RangingCallback mRangingCallback;
    private List<BeaconRegion> mRegions = new ArrayList<BeaconRegion>();
    /** Regions in range: last sighting (elapsed realtime) and estimated distance in metres. */
    private final Map<Long, Long> mLastSeen = new HashMap<Long, Long>();
    private final Map<Long, Float> mDistances = new HashMap<Long, Float>();

    public BeaconHandler(Context context) {
        mContext = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!GlobalPreferences.getInstance().isBeaconEnabled() || adapter == null || !adapter.isEnabled()) {
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner != null) {
            reloadBootstraps();
            mInitialized = true;
            slowScan();
        }
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void disable() {
        if (mInitialized) {
            stopScan();
        }
        mInitialized = false;
        mLastSeen.clear();
        mDistances.clear();
    }

    public void reloadBootstraps() {
        mRegions = DatabaseController.getDaoSession().getBeaconRegionDao().loadAll();
    }

    public void quickScan() {
        startScan(ScanSettings.SCAN_MODE_LOW_LATENCY, QUICK_PERIOD);
    }

    public void slowScan() {
        startScan(ScanSettings.SCAN_MODE_LOW_POWER, SLOW_PERIOD);
    }

    public ProductsFragment.RangingCallback getRangingCallback() {
        return mRangingCallback;
    }

    public void setRangingCallback(ProductsFragment.RangingCallback rangingCallback) {
        mRangingCallback = rangingCallback;
    }

    /**
     * Handles one sighting of an iBeacon (uuid as 8-4-4-4-12 hex, rssi and calibrated tx power at
     * 1 m in dBm). Called by the scanner.
     */
    private void onBeaconSighted(String uuid, int major, int minor, int rssi, int txPower) {
        double ratio = (double) rssi / txPower;
        float distance = (float) (ratio < 1 ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111);
        for (BeaconRegion region : mRegions) {
            if (region.getUuid().equalsIgnoreCase(uuid) && region.getMajor() == major && region.getMinor() == minor) {
                mDistances.put(region.getId(), distance);
                if (mLastSeen.put(region.getId(), SystemClock.elapsedRealtime()) == null) {
                    track(region, BeaconTracking.Type.ENTER);
                    showContextHint(region);
                }
            }
        }
    }

    private void startScan(int scanMode, long period) {
        if (!mInitialized) {
            return;
        }
        stopScan();
        mPeriod = period;
        try {
            mScanner.startScan(null, new ScanSettings.Builder().setScanMode(scanMode).build(), mScanCallback);
        } catch (RuntimeException e) { // no scan permission, or Bluetooth just went off
            Log.w(TAG, "startScan - " + e.getMessage());
        }
        mHandler.postDelayed(mRanging, period);
    }

    private void stopScan() {
        mHandler.removeCallbacks(mRanging);
        try {
            mScanner.stopScan(mScanCallback);
        } catch (RuntimeException e) {
            Log.w(TAG, "stopScan - " + e.getMessage());
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] d = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
            // iBeacon: 0x02 0x15, uuid (16 bytes), major (2), minor (2), tx power (1, signed)
            if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15) {
                return;
            }
            StringBuilder uuid = new StringBuilder();
            for (int i = 2; i < 18; i++) {
                uuid.append(i == 6 || i == 8 || i == 10 || i == 12 ? "-" : "").append(String.format("%02X", d[i] & 0xFF));
            }
            onBeaconSighted(uuid.toString(), (d[18] & 0xFF) << 8 | d[19] & 0xFF, (d[20] & 0xFF) << 8 | d[21] & 0xFF,
                    result.getRssi(), d[22]);
        }
    };

    private final Runnable mRanging = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            for (BeaconRegion region : mRegions) {
                Long seen = mLastSeen.get(region.getId());
                if (seen != null && now - seen > EXIT_TIMEOUT) {
                    mLastSeen.remove(region.getId());
                    mDistances.remove(region.getId());
                    track(region, BeaconTracking.Type.LEAVE);
                }
            }
            ProductDao productDao = DatabaseController.getDaoSession().getProductDao();
            boolean changed = false;
            for (Product product : productDao.loadAll()) {
                Float distance = mDistances.get(product.getProductRegionID());
                distance = distance == null ? Float.MAX_VALUE : distance;
                if (!distance.equals(product.getDistance())) {
                    product.setDistance(distance);
                    productDao.insertOrReplace(product);
                    changed = true;
                }
            }
            if (mRangingCallback != null) {
                mRangingCallback.callback(changed);
            }
            mHandler.postDelayed(this, mPeriod);
        }
    };

    private void track(BeaconRegion region, BeaconTracking.Type type) {
        if (region.getTrackable()) {
            new TrackingRequest(mContext).execute(new BeaconTracking(String.valueOf(region.getId()), type));
        }
    }

    /**
     * Shows the first hint of the region that is within its start and end and whose cooldown (in
     * minutes, counted from the timestamp RegionDialog saves when the hint is opened) has passed.
     */
    private void showContextHint(BeaconRegion region) {
        Date now = new Date();
        for (ContextHint hint : DatabaseController.getDaoSession().getContextHintDao().loadAll()) {
            try {
                if (hint.getRegionID() != region.getId()
                        || now.before(STAMP_DATE_FORMAT.parse(hint.getStart()))
                        || now.after(STAMP_DATE_FORMAT.parse(hint.getEnd()))
                        || (hint.getTimestamp() != null && now.getTime()
                            - STAMP_DATE_FORMAT.parse(hint.getTimestamp()).getTime() < hint.getCooldown() * 60000L)) {
                    continue;
                }
            } catch (ParseException e) {
                Log.w(TAG, "context hint " + hint.getId() + " - " + e.getMessage());
                continue;
            }
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("net.caldetra.beaconHintIDKeyExtra", hint.getId());
            mContext.startActivity(intent);
            return;
        }
    }
}
