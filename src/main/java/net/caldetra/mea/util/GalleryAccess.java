/*
 * Turns the Intent returned from an image pick into a Uri or a decoded Bitmap. loadBitmap first
 * calls checkImagePath, which queries the content resolver. A returned Uri sends the work to
 * getBitmap, which opens a stream and decodes it, while a null return means the file path was
 * stored in mFilepath and is decoded from disk. Data reaches scaleBitmap only through the shared
 * fields mFilepath and mInputstream, so it must run after the step that fills the matching field.
 */
package net.caldetra.mea.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.caldetra.mea.image.ImageLoader;

/**
 * Class for getting an Uri or Bitmap from a Gallery-Access.
 * <p/>
 * REMARKS:
 * - to get a FileName with the Google Gallery you need to read the CursorIndex "_display_name"
 * - to get the right path of a File you need to read the CursorIndex "_data"
 *
 * @see #getUriImage(Intent)
 * @see #loadBitmap(Intent, int)
 */
public class GalleryAccess {


    private static final String mTAG = "Gallery";
    /**
     * Source selectors for scaleBitmap: decode from mInputstream or from mFilepath.
     */
    private static final int mINPUT_STREAM = 1;
    private static final int mFILE_PATH = 2;

    private String mFilepath = null;
    private InputStream mInputstream = null;
    /**
     * Holds the last file-path decode; loadBitmap returns it unchanged when called with a null
     * Intent.
     */
    private Bitmap mBitmap = null;
    private Activity mActivity;

    public GalleryAccess(Activity _activity) {
        mActivity = _activity;
    }

    public Uri getUriImage(Intent _intent) {
        Uri uri = null;

        if (_intent != null) {
            uri = _intent.getData();

            // The result is ignored; the call still runs the query and, for ordinary media URIs,
            // stores the DATA path in mFilepath.
            if (checkImagePath(uri) != null)
                ;
        }

        return uri;
    }

    public Bitmap loadBitmap(Intent _intent, int _scaling) {
        if (_intent != null) {
            Uri uri = _intent.getData();

            // The stream branch returns directly, so mBitmap is only updated by the file-path
            // branch below.
            if (checkImagePath(uri) != null)
                return getBitmap("image_file_name.jpg", uri, _scaling);

            mBitmap = scaleBitmap(mFILE_PATH, _scaling);
        }
        return mBitmap;
    }

    /**
     * A non-null result tells the caller to read the image as a stream. A null result for an
     * ordinary media URI means the DATA path was stored in mFilepath.
     */
    private Uri checkImagePath(Uri _selectedImage) {
        Uri mReturn = null;

        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};


        if (_selectedImage != null) {
            Cursor cursor = mActivity.getContentResolver().query(_selectedImage,
                    filePathColumn, null, null, null);
            // The query above already ran on the original URI; only the later prefix checks and
            // the returned value see the rewritten com.google.android.gallery3d form.
            if (_selectedImage.toString().startsWith("content://com.android.gallery3d.provider"))
                _selectedImage = Uri.parse(_selectedImage.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                // For these URIs the Uri is returned whether or not the DISPLAY_NAME column
                // exists, since a missing column falls through to the assignment of mReturn below.
                if (_selectedImage.toString().startsWith("content://com.google.android.gallery3d")) {
                    columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    cursor.close();
                    if (columnIndex != (-1))
                        return _selectedImage;
                } else if (_selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    // The URI is returned below; getBitmap reads it through the content resolver.
                    cursor.close();
                } else {
                    // Any other provider is taken as a plain media store entry: the DATA column
                    // gives the file path that scaleBitmap later decodes.
                    mFilepath = cursor.getString(columnIndex);
                    mReturn = null;
                    cursor.close();
                    return mReturn;
                }
            } else if (_selectedImage != null && _selectedImage.toString().length() > 0)
                return _selectedImage;

            // Reached by the gallery3d case without a DISPLAY_NAME column and by the photos case;
            // both hand the URI back for stream decoding.
            mReturn = _selectedImage;
        }

        return mReturn;
    }

    private Bitmap getBitmap(String _tag, Uri _url, int _scaling) {
        File f;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            f = new File(android.os.Environment.getExternalStorageDirectory(), ".OCFL311");
        } else
            f = mActivity.getCacheDir();

        if (!f.exists())
            f.mkdirs();

        Bitmap bitmap;
        try {

            // Gallery3d and photos-provider URIs are opened through the content resolver. Any other
            // URI goes through java.net.URL.
            if (_url.toString().startsWith("content://com.google.android.gallery3d")
                    || _url.toString().startsWith("content://com.google.android.apps.photos.content"))
                mInputstream = mActivity.getContentResolver().openInputStream(_url);
            else
                mInputstream = new URL(_url.toString()).openStream();

            // scaleBitmap reads the stream just opened through mInputstream, so this must come
            // after the open.
            bitmap = scaleBitmap(mINPUT_STREAM, _scaling);
        } catch (Exception ex) {
            // Any failure while opening or decoding gives a null bitmap instead of an exception to
            // the caller.
            Log.d(mTAG, "Exception: " + ex.getMessage());
            ex.printStackTrace();
            bitmap = null;
        } finally {
            if (mInputstream != null) {
                try {
                    mInputstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Clearing the field after closing keeps a later decode from reading an already
                // closed stream.
                mInputstream = null;
            }
        }

        return bitmap;
    }

    private Bitmap scaleBitmap(int _code, int _scaling) {
        // A scaling of -1 decodes at full size; any other value is passed as both size arguments,
        // so loadBitmap(intent, 200) on a file path calls decodeSampledBitmapFromFile(path, 200,
        // 200).
        if (_scaling == -1) {
            switch (_code) {
                case mINPUT_STREAM:
                    return BitmapFactory.decodeStream(mInputstream);
                case mFILE_PATH:
                    return BitmapFactory.decodeFile(mFilepath);
            }

        } else {
            switch (_code) {
                case mINPUT_STREAM:
                    return ImageLoader.decodeSampledBitmapFromStream(mInputstream, _scaling, _scaling);
                case mFILE_PATH:
                    return ImageLoader.decodeSampledBitmapFromFile(mFilepath, _scaling, _scaling);
            }
        }
        return null;
    }


}
