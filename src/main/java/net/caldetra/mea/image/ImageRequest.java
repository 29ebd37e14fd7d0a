package net.caldetra.mea.image;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.controll.NetworkController;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.customViews.CachedImageView;

/**
 * Downloads one picture into the picture cache (rootDir/CashedPictures/url.hashCode()) in the
 * background. A URL that is already loading is not requested twice. Only after a successful
 * download the waiting listeners and the NetworkController listeners (downloadSingleImage, "0")
 * are told, on the UI thread; telling them about failures would make list adapters rebind and
 * request the same picture again. Must be started from the UI thread.
 */
public class ImageRequest extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "ImageRequest";
    private static final Map<String, ImageRequest> sRunning = new HashMap<>();

    private final String mUrl;
    private final List<CachedImageView.LoadListener> mListeners = new ArrayList<>();

    private ImageRequest(String url) {
        mUrl = url;
    }

    public static File getCacheFile(String url) {
        return new File(AppSettings.rootDir + Const.cashedPicturesDir + url.hashCode());
    }

    public static void startDownload(String url) {
        startDownload(url, null);
    }

    public static void startDownload(String url, CachedImageView.LoadListener listener) {
        ImageRequest request = sRunning.get(url);
        if (request == null) {
            request = new ImageRequest(url);
            sRunning.put(url, request);
            request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (listener != null) {
            request.mListeners.add(listener);
        }
    }

    public static void cancelAll() {
        for (ImageRequest request : sRunning.values()) {
            request.cancel(true);
        }
        sRunning.clear();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ImageLoader.downloadAndSaveFile(mUrl, getCacheFile(mUrl).getPath());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + mUrl + " " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (sRunning.get(mUrl) == this) {
            sRunning.remove(mUrl);
        }
        if (success) {
            for (CachedImageView.LoadListener listener : mListeners) {
                listener.loadFinished();
            }
            NetworkController.getInstance().networkTaskFinished(EEventType.downloadSingleImage, "0");
        }
    }
}
