/*
 * Keeps one Matrix as the image matrix: fitImage resets it to a centred fit and sets mScale to 1,
 * and gestures then post scales and translations onto it. Pinches and double taps go through zoom,
 * which clamps mScale between 1 and MAX_SCALE. One-finger drags pan only while zoomed. After each
 * change keepInView shifts the picture so no gap opens at an edge.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * CachedImageView that fits its picture into the view and lets the user zoom it with two fingers
 * or a double tap, and move the zoomed picture with one finger.
 */
public class TouchImageView extends CachedImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix mMatrix;
    /**
     * Zoom relative to the fitted picture, not to its pixels; 1 means fitted, and panning and the
     * double-tap toggle test for values above it.
     */
    private float mScale = 1f;
    private float mLastX;
    private float mLastY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        // MATRIX makes the ImageView draw with the matrix given to setImageMatrix; other scale
        // types would ignore it.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles: a zoomed picture returns to the fit, a fitted one zooms 2.5 times
                // around the tap.
                if (mScale > 1f) {
                    fitImage();
                } else {
                    zoom(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from the ImageView constructor, before init has run.
        if (mMatrix != null) {
            fitImage();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit depends on the view size. Before the first layout the width is 0 and fitImage
        // leaves the matrix at identity.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event first; the move case then reads the scale detector's
        // isInProgress.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The last position is updated even when no pan happens, so a drag that starts
                // after a pinch does not jump.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress() && mScale > 1f) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    keepInView();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the move from its own position.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            default:
                break;
        }
        // While zoomed the parent may not intercept, so drags pan the picture; at the fit it may
        // take the gesture.
        getParent().requestDisallowInterceptTouchEvent(mScale > 1f);
        return true;
    }

    private void zoom(float factor, float focusX, float focusY) {
        // Example: mScale 3 and factor 2 give min(4, 6) = 4.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
        // At the lower bound the matrix is rebuilt by fitImage instead of scaled, which returns
        // exactly to the centred fit.
        if (newScale == 1f) {
            fitImage();
            return;
        }
        // The matrix already holds mScale, so only the ratio is posted: going from 2 to 3 posts
        // 1.5 around the focus point.
        mMatrix.postScale(newScale / mScale, newScale / mScale, focusX, focusY);
        mScale = newScale;
        keepInView();
    }

    /**
     * Scales the picture to fit the view, centred, and resets the zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        mScale = 1f;
        mMatrix.reset();
        // Without a drawable, with a non-positive intrinsic size or before layout, the matrix
        // stays at identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0) {
            float width = drawable.getIntrinsicWidth();
            float height = drawable.getIntrinsicHeight();
            // Example: a 1000 x 500 picture in a 400 x 400 view gives min(0.4, 0.8) = 0.4, so 400
            // x 200, shifted down by 100.
            float fit = Math.min(getWidth() / width, getHeight() / height);
            mMatrix.setScale(fit, fit);
            mMatrix.postTranslate((getWidth() - width * fit) / 2f, (getHeight() - height * fit) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Centres a side that is smaller than the view and keeps a larger side free of gaps.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The rectangle now holds the picture's on-screen edges under the current matrix.
            mMatrix.mapRect(bounds);
            mMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()), correction(bounds.top, bounds.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float correction(float start, float end, float size) {
        // A side no larger than the view is centred: start 50, end 250, size 400 give 100 - 50 =
        // 50. A larger side is moved back only where a gap shows; start -300 and end 700 give 0.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
