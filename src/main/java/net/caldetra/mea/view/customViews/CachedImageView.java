package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.image.ImageRequest;

/**
 * ImageView that shows a picture from a URL through the file cache rootDir/CashedPictures.
 * Configure it with the setCachedImage* methods, then call commitCachedImage: a cached file is
 * shown at once, otherwise the placeholder is shown until the download has finished.
 */
public class CachedImageView extends ImageView {

    public interface LoadListener {
        void loadFinished();
    }

    private String mUrl;
    private int mPlaceholderId;
    private Bitmap mPlaceholderBitmap;
    private boolean mHasPlaceholderColor;
    private int mPlaceholderColor;
    private int mImageWidth = -1;
    private int mImageHeight = -1;
    private boolean mAsBackground;
    private float mBlur;
    private boolean mBrightness;
    private float mCornersRadius;
    private boolean mBottomCornersRadius = true;
    private LoadListener mListener;

    public CachedImageView(Context context) {
        super(context);
    }

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCachedImageUrl(String url) {
        mUrl = url;
    }

    public void setCachedImagePlaceholder(int resourceId) {
        mPlaceholderId = resourceId;
        mPlaceholderBitmap = null;
    }

    public void setCachedImagePlaceholder(Bitmap bitmap) {
        mPlaceholderBitmap = bitmap;
        mPlaceholderId = 0;
    }

    /**
     * Background colour of the view while the placeholder is shown.
     */
    public void setCachedImagePlaceholderColor(int color) {
        mHasPlaceholderColor = true;
        mPlaceholderColor = color;
    }

    /**
     * Size the loaded bitmap is scaled to. -1 for one side keeps the aspect ratio
     * (Const.CIV_KEEP_HEIGHT_RATIO / CIV_KEEP_WIDTH_RATIO); both given only limit the decoding size.
     */
    public void setCachedImageDimensions(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    /**
     * Shows the loaded picture and the placeholder as the view's background instead of its image.
     */
    public void setCachedImageAsBackground(boolean asBackground) {
        mAsBackground = asBackground;
    }

    /**
     * Blurs the loaded picture (not the placeholder); the radius is in pixels.
     */
    public void setBlur(float radius) {
        mBlur = radius;
    }

    /**
     * Darkens the loaded picture (not the placeholder), so light text on it stays readable.
     */
    public void setBrightness(boolean darken) {
        mBrightness = darken;
    }

    public void setCornersRadius(float radius) {
        mCornersRadius = radius;
    }

    public void disableBottomCornersRadius() {
        mBottomCornersRadius = false;
    }

    public void commitCachedImage() {
        commitCachedImage(null);
    }

    /**
     * The listener is told once the picture (not the placeholder) is shown, possibly before this
     * returns.
     */
    public void commitCachedImage(LoadListener listener) {
        mListener = listener;
        if (mUrl == null || mUrl.isEmpty() || mUrl.equals("null")) {
            showPlaceholder();
            return;
        }
        File file = ImageRequest.getCacheFile(mUrl);
        if (file.exists() && showFile(file)) {
            return;
        }
        showPlaceholder();
        if (!file.exists()) {
            final String url = mUrl;
            ImageRequest.startDownload(url, new LoadListener() {
                @Override
                public void loadFinished() {
                    // A recycled list view may show another URL by now.
                    if (url.equals(mUrl)) {
                        showFile(ImageRequest.getCacheFile(url));
                    }
                }
            });
        }
    }

    private void showPlaceholder() {
        if (mPlaceholderBitmap != null) {
            showBitmap(mPlaceholderBitmap);
        } else if (mPlaceholderId != 0) {
            if (mAsBackground) {
                setBackgroundResource(mPlaceholderId);
            } else {
                setImageResource(mPlaceholderId);
            }
        }
        if (mHasPlaceholderColor) {
            setBackgroundColor(mPlaceholderColor);
        }
    }

    private boolean showFile(File file) {
        Bitmap bitmap = ImageLoader.decodeSampledBitmapFromFile(file.getPath(), mImageWidth, mImageHeight);
        if (bitmap == null) {
            return false;
        }
        if (mImageWidth > 0 && mImageHeight == Const.CIV_KEEP_HEIGHT_RATIO) {
            bitmap = Bitmap.createScaledBitmap(bitmap, mImageWidth, Math.max(1, bitmap.getHeight() * mImageWidth / bitmap.getWidth()), true);
        } else if (mImageHeight > 0 && mImageWidth == Const.CIV_KEEP_WIDTH_RATIO) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * mImageHeight / bitmap.getHeight()), mImageHeight, true);
        }
        if (mBlur > 1) {
            // Scaling down and up again with filtering smears every pixel over about the radius.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (width / mBlur)), Math.max(1, (int) (height / mBlur)), true);
            bitmap = Bitmap.createScaledBitmap(small, width, height, true);
        }
        if (mBrightness) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            new Canvas(bitmap).drawColor(0x66000000);
        }
        showBitmap(bitmap);
        if (mListener != null) {
            mListener.loadFinished();
        }
        return true;
    }

    private void showBitmap(Bitmap bitmap) {
        if (mAsBackground) {
            setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        } else {
            setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCornersRadius > 0) {
            float r = mCornersRadius;
            float b = mBottomCornersRadius ? r : 0;
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), new float[]{r, r, r, r, b, b, b, b}, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
