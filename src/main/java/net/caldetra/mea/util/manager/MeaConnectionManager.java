/*
 * Wraps the system connectivity and Wi-Fi services in a singleton. It answers whether a Wi-Fi,
 * mobile or any network is connected, opens the Wi-Fi picker and collects one batch of Wi-Fi scan
 * results. Both services are taken from BasicActivity.mActivity when the first getInstance call
 * builds the instance, so that field must be set before then. Scan results arrive asynchronously,
 * and getWifiNetworks returns null until a scan started by startWifiNetworkScan has delivered its
 * broadcast.
 */
package net.caldetra.mea.util.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import net.caldetra.mea.view.activities.BasicActivity;

public class MeaConnectionManager {

    private static MeaConnectionManager sInstance;

    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;

    private List<ScanResult> mWifiScanResults = null;

    public static MeaConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new MeaConnectionManager();
        }

        return sInstance;
    }

    private MeaConnectionManager() {
        mConnectivityManager = (ConnectivityManager) BasicActivity.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) BasicActivity.mActivity.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Network types are matched by type name, ignoring case. A connected Ethernet network returns
     * true at once; otherwise the result is true if any Wi-Fi or mobile network is connected.
     * Other network types are not counted.
     */
    public boolean isNetworkConnected() {
        boolean wifiConnected = false;
        boolean mobileConnected = false;
        NetworkInfo[] networkInfo = mConnectivityManager.getAllNetworkInfo();
        for (NetworkInfo networks : networkInfo) {
            if (networks.getTypeName().equalsIgnoreCase("WIFI"))
                if (networks.isConnected()) {
                    wifiConnected = true;
                }
            if (networks.getTypeName().equalsIgnoreCase("MOBILE"))
                if (networks.isConnected()) {
                    mobileConnected = true;
                }
            if (networks.getTypeName().equalsIgnoreCase("ETHERNET"))
                if (networks.isConnected()) {
                    return true;
                }
        }

        return wifiConnected || mobileConnected;
    }

    /**
     * Scans every network entry, not just the active one, and is true if any entry named WIFI is
     * connected.
     */
    public boolean isWifiConnected() {
        boolean wifiConnected = false;
        NetworkInfo[] networkInfo = mConnectivityManager.getAllNetworkInfo();
        for (NetworkInfo networks : networkInfo) {
            if (networks.getTypeName().equalsIgnoreCase("WIFI"))
                if (networks.isConnected()) {
                    wifiConnected = true;
                }
        }
        return wifiConnected;
    }

    public boolean isMobileConnected() {
        boolean mobileConnected = false;
        NetworkInfo[] networkInfo = mConnectivityManager.getAllNetworkInfo();
        for (NetworkInfo networks : networkInfo) {
            if (networks.getTypeName().equalsIgnoreCase("MOBILE"))
                if (networks.isConnected()) {
                    mobileConnected = true;
                }
        }
        return mobileConnected;
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    public void openWifiNetworkSelector() {
        BasicActivity.mActivity.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
    }

    public void startWifiNetworkScan() {

        // A scan is started only while Wi-Fi is connected. Otherwise nothing happens and any
        // earlier results are kept.
        if (isWifiConnected()) {
            mWifiManager.startScan();

            // This is a one-shot receiver: it stores the results and unregisters itself on the
            // first results broadcast, so each call registers a new receiver.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    MeaConnectionManager.this.mWifiScanResults = mWifiManager.getScanResults();
                    context.unregisterReceiver(this);
                }
            };

            BasicActivity.mActivity.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    /**
     * Null until the first scan completes. Each completed scan replaces the list.
     */
    public List<ScanResult> getWifiNetworks() {
        return mWifiScanResults;
    }
}
