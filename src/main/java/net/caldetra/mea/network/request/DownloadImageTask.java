package net.caldetra.mea.network.request;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.image.ImageRequest;
import net.caldetra.mea.util.Log;

/**
 * Downloads the picture at the given URL into the picture cache and returns it as a bitmap. When
 * the download fails, a previously cached copy is returned, or null.
 */
public class DownloadImageTask extends RequestWithCallback<String, Void, Bitmap> {

    private static final String TAG = "DownloadImageTask";

    @Override
    protected Bitmap doInBackground(String... urls) {
        File file = ImageRequest.getCacheFile(urls[0]);
        try {
            ImageLoader.downloadAndSaveFile(urls[0], file.getPath());
        } catch (IOException e) {
            Log.e(TAG, "Download failed: " + urls[0] + " " + e);
        }
        return ImageLoader.loadBitmap(file.getPath());
    }
}
