/*
 * Runs the app's network requests as AsyncTasks tagged by EEventType, hands the actual HTTP and
 * storage work to one RequestSender, and passes each string result on to the registered listeners.
 * Running tasks are recorded in a map keyed by type, and every access to it is synchronized on the
 * map itself. A task adds itself in doInBackground and is removed in networkTaskFinished or by
 * killTask and killAll. When a task ends, listeners hear first, then a "401" result reports the
 * session as lost, and a successful configuration download chains a configuration-picture
 * download. The class also implements the listener interface itself, so it can fan events out to
 * its own listener list.
 */
package net.caldetra.mea.controll;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.image.ImageRequest;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;

public class NetworkController implements NetworkControllerListener {

    private final static String TAG = "Mea NetworkController";
    private static NetworkController sInstance;
    private RequestSender mRequestSender;
    private Session mCurrentSession;
    /**
     * Holds one entry per type, so a second task of the same type overwrites the first one's
     * entry, and only the newer task can then be cancelled through killTask or killAll.
     */
    private HashMap<EEventType, AsyncTask<Object, Void, String>> mRunningNetworkTasks;
    /**
     * Registration order is kept; addNetworkListener rejects null and duplicates.
     */
    private List<NetworkControllerListener> mNetworkListener;

    public static NetworkController getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkController();
        }
        return sInstance;
    }

    private NetworkController() {
        mRunningNetworkTasks = new HashMap<>();
        mCurrentSession = Session.getInstance();
        mNetworkListener = new ArrayList<>();
        mRequestSender = new RequestSender();
    }

    /**
     * Create a new async task for every network request the app has to process. The EEventType describes the Task
     *
     * @param type EEventType   Describes the Network Task
     */
    public void handleRequest(EEventType type, Object... params) {
        Log.d(TAG, "Network Request: " + type.toString());
        // Most types start a task with only the type. Question and rating posts forward three
        // extra arguments, survey and document downloads forward one, and single-image downloads
        // bypass the task map by going to ImageRequest directly.
        switch (type) {
            case getConfiguration:
                new DownloadTask().execute(type);
                break;
            case getOfflineData:
                new DownloadTask().execute(type);
                break;
            case getMembers:
                new DownloadTask().execute(type);
                break;
            case getWeather:
                new DownloadTask().execute(type);
                break;
            case postQuestion:
                // Extra arguments must be String, String, Integer in this order; too few throws
                // here, and wrong types throw ClassCastException on the background thread.
                new DownloadTask().execute(type, params[0], params[1], params[2]);
                break;
            case postRating:
                // All three extra arguments are cast to Integer in doInBackground.
                new DownloadTask().execute(type, params[0], params[1], params[2]);
                break;
            case getEventSurvey:
                new DownloadTask().execute(type, params[0]);
                break;
            case downloadSingleDocument:
                new DownloadTask().execute(type, params[0]);
                break;
            case downloadSingleImage:
                ImageRequest.startDownload((String) params[0]);
                break;
            default:
                new DownloadTask().execute(type);
                break;
        }
    }

    /**
     * Cancelling with true may interrupt the worker thread. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so listeners are not told about tasks ended this way.
     */
    public void killAll() {
        synchronized (mRunningNetworkTasks) {
            Iterator hmIterator = mRunningNetworkTasks.entrySet().iterator();
            while (hmIterator.hasNext()) {
                Map.Entry currentMapEntry = (Map.Entry) hmIterator.next();
                AsyncTask currentTask = (AsyncTask) currentMapEntry.getValue();
                currentTask.cancel(true);
            }
            mRunningNetworkTasks.clear();
        }
        ImageRequest.cancelAll();
    }

    /**
     * Returns false when no task of that type is recorded, which includes a task that was executed
     * but has not yet reached doInBackground.
     */
    public boolean killTask(EEventType taskToKill) {
        synchronized (mRunningNetworkTasks) {
            if (mRunningNetworkTasks.containsKey(taskToKill)) {
                mRunningNetworkTasks.get(taskToKill).cancel(true);

                mRunningNetworkTasks.remove(taskToKill);

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * params[0] must be the EEventType, and any further params are the request arguments in the
     * order handleRequest passes them.
     */
    private class DownloadTask extends AsyncTask<Object, Void, String> {

        public DownloadTask() { }

        private EEventType currentAction;

        @Override
        protected String doInBackground(Object... params) {
            long startTime = System.currentTimeMillis();
            // Set on the background thread and read later in onPostExecute on the main thread.
            currentAction = (EEventType) params[0];

            synchronized (mRunningNetworkTasks) {
                mRunningNetworkTasks.put(currentAction, this);
            }

            // Types with no case here, or whose request fails, report "-1", which
            // networkTaskFinished treats as failure.
            String taskStatus = "-1";
            switch (currentAction) {
                case getOfflineDataVersion:
                    taskStatus = mRequestSender.getDataVersion();
                    break;
                case getOfflineData:
                    taskStatus = mRequestSender.getOfflineData();
                    break;
                case getConfiguration:
                    taskStatus = mRequestSender.getConfiguration();
                    break;
                case getConfigVersion:
                    taskStatus = mRequestSender.getVersion("version_config");
                    break;
                case getMemberVersion:
                    taskStatus = mRequestSender.getVersion("version_member");
                    break;
                case getMembers:
                    // Unlike the others, this returns the raw HTTP status code as text, so a "401"
                    // here reaches the session-lost branch.
                    taskStatus = mRequestSender.getParticipants();
                    break;
                case getWeather:
                    taskStatus = mRequestSender.getWeather();
                    break;
                case postQuestion:
                    taskStatus = mRequestSender.postQuestion((String)params[1], (String)params[2], (Integer)params[3]);
                    break;
                case postRating:
                    taskStatus = mRequestSender.postRating((Integer) params[1], (Integer) params[2], (Integer) params[3]);
                    break;
                case downloadSingleDocument:
                    taskStatus = mRequestSender.downloadSingleDocument((String) params[1]);
                    break;
                case downloadConfigurationPictures:
                    taskStatus = mRequestSender.downloadConfigurationPictures();
                	break;
                default:
                    break;
            }
            long endTime = System.currentTimeMillis();
            Log.d(TAG, currentAction + " ElapsedTime = " + (endTime - startTime));
            return taskStatus;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread, so listener callbacks and the chaining in
            // networkTaskFinished happen there.
            networkTaskFinished(currentAction, s);
        }
    }

    /**
     * Starts three tasks in this order. A configuration result other than null, "-1" or "401"
     * additionally queues the picture download.
     */
    public void downloadData() {
        new DownloadTask().execute(EEventType.getOfflineData);
        new DownloadTask().execute(EEventType.getConfiguration);
        new DownloadTask().execute(EEventType.getMembers);
    }

    /**
     * Listeners see the result before the task is unregistered. For example, "401" calls
     * sessionLost and chains nothing, while "0" from getConfiguration queues
     * downloadConfigurationPictures. A null or "-1" result is only reported to listeners.
     */
    public void networkTaskFinished(EEventType currentAction, String result) {
        onNetworkTaskFinished(currentAction, result);
        synchronized (mRunningNetworkTasks) {
            mRunningNetworkTasks.remove(currentAction);
        }
        if (result != null && result.equals("401")) {
            mCurrentSession.sessionLost();
        } else if (result != null && !result.equals("-1")) {
            switch (currentAction) {
                case getConfiguration:
                    new DownloadTask().execute(EEventType.downloadConfigurationPictures);
                    break;
                default:
                    break;
            }
        }
    }

    public void addNetworkListener(NetworkControllerListener networkEventListener) {
        if (networkEventListener != null && !mNetworkListener.contains(networkEventListener)) {
            mNetworkListener.add(networkEventListener);
        }
    }

    public void removeNetworkListener(NetworkControllerListener networkEventListener) {
        if (networkEventListener != null && mNetworkListener.contains(networkEventListener)) {
            mNetworkListener.remove(networkEventListener);
        }
    }

    @Override
    public void onNetworkTaskFinished(EEventType eventType, Object... params) {
        // An index-based loop over the live list. Null entries are skipped, though
        // addNetworkListener never stores one.
        for (int iterator = 0; iterator < mNetworkListener.size(); ++iterator) {
            NetworkControllerListener currentListener = mNetworkListener.get(iterator);
            if (currentListener != null) {
                currentListener.onNetworkTaskFinished(eventType, params);
            }
        }
    }

}
