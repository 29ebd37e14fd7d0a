/*
 * Runs a two-step update for offline data, configuration and members. checkUpdate asks the server
 * for a data type's version, and when that version differs from the stored one, the data itself is
 * requested. Replies for both steps come back through onNetworkTaskFinished, which tells them
 * apart by whether the type is a key or a value of mDataToVersionMap. Listeners, running updates
 * and pending versions are static and shared by all instances. The stored version moves forward
 * only after a successful download.
 */
package net.caldetra.mea.util.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;

public class MeaUpdateManager implements NetworkControllerListener {

    /**
     * The constructor adds its listener even when it is null, which is why both notification loops
     * skip null entries.
     */
    private static Set<UpdateListener> mUpdateListeners = new HashSet<>();
    /**
     * Data types whose download has been requested and not yet answered. It stops a second request
     * for the same type.
     */
    private static Set<EEventType> mRunningUpdates = new HashSet<>();
    /**
     * The version learned for each data type while its download runs. It is written to preferences
     * only on success.
     */
    private static Map<EEventType, Integer> mPendingVersions = new HashMap<>();


    private final String TAG = "MeaUpdateManager";
    private NetworkController mNetworkController = NetworkController.getInstance();

    private Map<EEventType, EEventType> mDataToVersionMap = new HashMap<>();
    private GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();

    public interface UpdateListener {
        void updateStarted(EEventType updateType);

        void updateFinished(EEventType type, String result);
    }

    public MeaUpdateManager(UpdateListener listener) {
        // Maps each data request type to its version request type. The three keys and three values
        // are all distinct, which getKeyFromValue depends on to map back.
        mDataToVersionMap = new HashMap<>(3);
        mDataToVersionMap.put(EEventType.getOfflineData, EEventType.getOfflineDataVersion);
        mDataToVersionMap.put(EEventType.getConfiguration, EEventType.getConfigVersion);
        mDataToVersionMap.put(EEventType.getMembers, EEventType.getMemberVersion);

        mUpdateListeners.add(listener);
    }

    public void checkUpdate(EEventType type) {
        EEventType versionType = mDataToVersionMap.get(type);

        // No version check runs before the first sync, or for a type that is not a key in the map.
        boolean canCheckForUpdate = versionType != null && !mGlobalPreferences.isFirstSync();

        if(canCheckForUpdate) {
            // This instance registers as a network listener before the request, so the version
            // reply reaches onNetworkTaskFinished.
            mNetworkController.addNetworkListener(this);
            mNetworkController.handleRequest(versionType);

            Log.d(TAG, "checkUpdate - versionType: " + versionType);
        }
        else {
            Log.d(TAG, "checkUpdate - update-conditions not met");
        }
    }

    @Override
    public void onNetworkTaskFinished(EEventType type, Object... data) {
        // Both steps take data[0] as the String result; a missing or non-String first element
        // throws.
        String result = (String) data[0];

        //updated data received
        if (mDataToVersionMap.containsKey(type)) {
            mRunningUpdates.remove(type);
            // Removing the pending version uses it up, so a later reply for the same type without
            // a new callUpdate leaves preferences unchanged.
            Integer newVersion = mPendingVersions.remove(type);

            // Offline data and configuration report "0" on success, members the HTTP status 200.
            if (newVersion != null && ("0".equals(result) || "200".equals(result))) {
                switch (type) {
                    case getOfflineData:
                        mGlobalPreferences.setVersionOffline(newVersion);
                        break;
                    case getMembers:
                        mGlobalPreferences.setVersionMember(newVersion);
                        break;
                    case getConfiguration:
                        mGlobalPreferences.setVersionConfig(newVersion);
                        break;
                }
            }

            // Listeners are told of every finished download, successful or not, along with the raw
            // result string.
            for (UpdateListener listener : mUpdateListeners) {
                if (listener != null) {
                    listener.updateFinished(type, result);
                }
            }
        }
        //get update version
        else if (mDataToVersionMap.containsValue(type)) {
            // The version reply must be an integer string, otherwise parseInt throws
            // NumberFormatException.
            int newVersion = Integer.parseInt((String) data[0]);
            int currentVersion = 0;

            switch (type) {
                case getOfflineDataVersion:
                    currentVersion = mGlobalPreferences.getVersionOffline();
                    break;
                case getMemberVersion:
                    currentVersion = mGlobalPreferences.getVersionMember();
                    break;
                case getConfigVersion:
                    currentVersion = mGlobalPreferences.getVersionConfig();
                    break;
            }

            // Any difference starts an update, whether the server version is older or newer. For
            // example, stored 4 and server 5 starts a download, while stored 5 and server 5 does
            // nothing.
            if (newVersion != currentVersion) {
                Log.d(TAG, "onNetworkTaskFinished - callUpdate - type: " + type);
                callUpdate(type, newVersion);
            }
        }
    }

    private void callUpdate(EEventType type, int newVersion) {
        Log.d(TAG, "callUpdate - type: " + type);

        // Turns the version type back into its data type, for example getConfigVersion into
        // getConfiguration.
        EEventType updateType = getKeyFromValue(type);

        // A version reply that arrives while the same download is running is ignored, and its
        // version is not recorded.
        if (mRunningUpdates.contains(updateType)) {
            Log.d(TAG, "Update already running - updateType: " + updateType);
        }
        else {
            mNetworkController.handleRequest(updateType);

            mRunningUpdates.add(updateType);

            // The stored version is set only when the data arrives. If that download yields
            // nothing, the same version will trigger another update.
            mPendingVersions.put(updateType, newVersion);

            for (UpdateListener listener : mUpdateListeners) {
                if (listener != null) {
                    listener.updateStarted(updateType);
                }
            }
        }
    }

    private EEventType getKeyFromValue(EEventType value) {
        // A linear search over three entries that returns null if the value is not mapped.
        for (Map.Entry<EEventType, EEventType> entry : mDataToVersionMap.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public void removeListener(UpdateListener listener) {
        if (mUpdateListeners.contains(listener)) {
            mUpdateListeners.remove(listener);
        }
    }

    public void addListener(UpdateListener listener) {
        if (listener != null) {
            mUpdateListeners.add(listener);
        }
    }
}
