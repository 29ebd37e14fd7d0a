package net.caldetra.mea.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import net.caldetra.mea.util.Log;

/**
 * Static helpers for the file caches: directories, downloads over HTTP(S) and bitmap decoding.
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    /**
     * Creates the given directories below root and returns how many could not be created.
     */
    public static int createDirs(File root, String[] dirs) {
        int failed = 0;
        for (String dir : dirs) {
            File file = new File(root, dir);
            if (!file.isDirectory() && !file.mkdirs()) {
                failed++;
            }
        }
        return failed;
    }

    /**
     * Downloads urls[i] into dir/fileNames[i] and returns the number of failed downloads.
     */
    public static int downloadPictures(String dir, String[] urls, String[] fileNames) {
        int failed = 0;
        for (int i = 0; i < urls.length; i++) {
            try {
                downloadAndSaveFile(urls[i], dir + "/" + fileNames[i]);
            } catch (IOException e) {
                Log.e(TAG, "Download failed: " + urls[i] + " " + e);
                failed++;
            }
        }
        return failed;
    }

    /**
     * Deletes the files in dir whose names are not in keep (all files when keep is null) and
     * returns how many were deleted.
     */
    public static int deleteFiles(String dir, String[] keep) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return 0;
        }
        List<String> keepList = keep == null ? null : Arrays.asList(keep);
        int deleted = 0;
        for (File file : files) {
            if (file.isFile() && (keepList == null || !keepList.contains(file.getName())) && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * Blocking GET of fileUrl into filePath. The file is written under a temporary name first, so
     * a failed download never leaves a partial file behind.
     */
    public static void downloadAndSaveFile(String fileUrl, String filePath) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + fileUrl);
            }
            File file = new File(filePath);
            File temp = new File(filePath + ".part");
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Can not save " + filePath);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null when the file is missing or no image.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the bitmap at least
     * reqWidth x reqHeight. A size of 0 or less does not limit that side.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromStream(InputStream stream, int reqWidth, int reqHeight) {
        byte[] data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            data = bytes.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "Can not read image stream " + e);
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return sampleSize;
        }
        while ((reqWidth <= 0 || options.outWidth / (sampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || options.outHeight / (sampleSize * 2) >= reqHeight)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
