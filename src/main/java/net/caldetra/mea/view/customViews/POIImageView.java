/*
 * Zooms the image toward a point of interest with a scale-and-translate animation, then shows a
 * pulsing marker and a popup at that point. setImage must come first, because it sets
 * mBitmapScale, which maps bitmap coordinates to displayed ones. Each zoom records its scale,
 * pivot and translation in the mLast fields, so the next smoothZoomToPosition first animates back
 * from them and smoothZoomOut can undo them. The marker and popup are hidden when a zoom starts
 * and placed again when it ends.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.caldetra.mea.bwllmu.R;

/**
 * A special Image View that is able to zoom into a specified x/y position
 * This includes an amount of mathematic action and should not be touched if
 * you dont know what you're doing =)
 */
public class POIImageView extends CachedImageView {
    /**
     * Displayed height divided by bitmap height; it stays 1 until setImage runs.
     */
    private float mBitmapScale = 1;
    private float mLastRawX = 0;
    private float mLastRawY = 0;
    /**
     * A value of 1 means no zoom is in effect, and the reverse step is then skipped.
     */
    private float mLastScale = 1;
    private int mPointX = 0;
    private int mPointY = 0;
    private static final int ZOOM_DURATION = 1200;
    private ImageView mPointImage;

    // Data to reverse movement between two zoom
    private float mTransformX = 0;
    private float mTransformY = 0;
    private float mLastTransformX = 0;
    private float mLastTransformY = 0;

    public POIImageView(Context context) {
        super(context);
    }

    public POIImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public POIImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * x and y are in bitmap pixels. For example, a 2000 px tall bitmap shown at 1000 gives
     * mBitmapScale 0.5, so x 400 becomes pivot 200.
     */
    public void smoothZoomToPosition(int x, int y, final float scale, final View.OnClickListener clickListener, final RelativeLayout popUpLayout, final String link) {
        // Scale the point to the displayed bitmap size
        mPointX = (int) (x * mBitmapScale);
        mPointY = (int) (y * mBitmapScale);

        // Zooming about pivot p by s pushes the near edge out to -p*(s-1), and translating by
        // p*(s-1) brings it back to the view edge. Example: width 1000, s 2, pivot 100: half the
        // visible width is 250, and 100-250 < 0, so mTransformX is 100, and edge 0, scaled to
        // -100, lands on 0 again. Pivot 900 gives (900-1000)*1 = -100 for the right edge; points
        // far from both edges keep 0.
        mTransformX = 0;
        mTransformY = 0;
        // Check if x is out of bounds and correct it if necessary
        if (mPointX - ((getWidth() / scale) * 0.5) < 0) {
            mTransformX = mPointX * (scale - 1);
        } else if (mPointX + ((getWidth() / scale) * 0.5) > getWidth()) {
            mTransformX = (mPointX - getWidth()) * (scale - 1);
        }

        // Check if y is out of bounds and correct it if necessary
        if (mPointY - ((getHeight() / scale) * 0.5) < 0) {
            mTransformY = mPointY * (scale - 1);
        } else if (mPointY + ((getHeight() / scale) * 0.5) > getHeight()) {
            mTransformY = (mPointY - getHeight()) * (scale - 1);
        }

        // Create the animation set for zoooom!
        AnimationSet sequence = new AnimationSet(true);

        // When a zoom is in effect, the reverse step runs first for ZOOM_DURATION, and the new
        // scale and translate start after that offset, 2400 ms in all.
        final boolean hasLastZoom = mLastScale != 1;

        if (hasLastZoom) {
            // Direct back to initial state
            ScaleAnimation scBack = new ScaleAnimation(mLastScale, 1, mLastScale, 1, ScaleAnimation.ABSOLUTE, mLastRawX, ScaleAnimation.ABSOLUTE, mLastRawY);
            scBack.setDuration(ZOOM_DURATION);
            scBack.setFillBefore(false);
            scBack.setFillAfter(true);
            sequence.addAnimation(scBack);
            TranslateAnimation translateBackAnimation = new TranslateAnimation(mLastTransformX, 0, mLastTransformY, 0);
            translateBackAnimation.setDuration(ZOOM_DURATION);
            sequence.addAnimation(translateBackAnimation);
        }

        // The pivot is the scaled point, so that point stays fixed on screen while the image grows
        // around it; only the translation moves it.
        ScaleAnimation sc = new ScaleAnimation(1, scale, 1, scale, ScaleAnimation.ABSOLUTE, mPointX, ScaleAnimation.ABSOLUTE, mPointY);
        sc.setDuration(ZOOM_DURATION);
        if (hasLastZoom) { // Wait if we need to reset zoom first
            sc.setStartOffset(ZOOM_DURATION);
        }
        sc.setFillBefore(false);
        sc.setFillAfter(true);
        sequence.addAnimation(sc);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, mTransformX, 0, mTransformY);
        translateAnimation.setDuration(ZOOM_DURATION);
        if (hasLastZoom) { // Wait if we need to reset zoom first
            translateAnimation.setStartOffset(ZOOM_DURATION);
        }
        sequence.addAnimation(translateAnimation);
        // Holds the zoomed state once the set ends instead of snapping back.
        sequence.setFillAfter(true);


        sequence.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // Looks up an earlier marker in the view's grandparent and hides it with the
                // popup, dropping its pulse, so neither sits at the old spot during the zoom.
                RelativeLayout container = (RelativeLayout) POIImageView.this.getParent().getParent();
                if (container != null) {
                    ImageView poi = (ImageView) container.findViewById(R.id.imagePoi);
                    if (poi != null) {
                        poi.setVisibility(View.INVISIBLE);
                        setPopupVisibility(View.INVISIBLE, container);
                        poi.setAnimation(null);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                final RelativeLayout container = popUpLayout;
                if (container != null) {
                    // Reuses the marker with id imagePoi if popUpLayout already has one; otherwise
                    // it is created hidden, so it appears only after the posted runnable positions
                    // it.
                    mPointImage = (ImageView) container.findViewById(R.id.imagePoi);
                    if (mPointImage == null) {
                        mPointImage = new ImageView(getContext());
                        mPointImage.setId(R.id.imagePoi);
                        mPointImage.setImageResource(R.drawable.ellipse);
                        mPointImage.setVisibility(View.INVISIBLE);
                        container.addView(mPointImage);
                    }
                    if (clickListener != null) {
                        mPointImage.setOnClickListener(clickListener);
                        mPointImage.setClickable(true);
                    }

                    // Add the POI icon to the view
                    RelativeLayout.LayoutParams layoutParamsPOI = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsPOI.addRule(RelativeLayout.BELOW, R.id.roundedLayout);
                    layoutParamsPOI.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    int arrowSize = getResources().getDimensionPixelSize(R.dimen.poiDownArrowSize);
                    // The marker sits below roundedLayout, centered, with a top gap of 0.65 of the
                    // arrow size; a 20 px arrow gives 13 px.
                    layoutParamsPOI.setMargins(0, (int) (0.65 * arrowSize), 0, 0);
                    mPointImage.setLayoutParams(layoutParamsPOI);

                    // Position the pop up above the POI icon
                    final RelativeLayout.LayoutParams popupLayoutParameters = (RelativeLayout.LayoutParams) popUpLayout.getLayoutParams();
                    popUpLayout.setLayoutParams(popupLayoutParameters);

                    final int poiHeight = mPointImage.getDrawable().getIntrinsicHeight();
                    // Posted so it runs after layout, when popUpLayout has a measured width and
                    // height to center with.
                    popUpLayout.post(new Runnable() {
                        public void run() {
                            // Position the pop up anyway visible
                            int x = (int) (mPointX - (popUpLayout.getWidth()*0.5f) + mTransformX);
                            int y = mPointY - popUpLayout.getHeight() + (int) (poiHeight * 0.5f) + (int) (mTransformY);
                            popupLayoutParameters.setMargins(x, y, 0, 0);
                            popUpLayout.setLayoutParams(popupLayoutParameters);

                            // An empty link keeps the popup hidden while the marker still pulses.
                            if (!link.equals("")) {
                                setPopupVisibility(View.VISIBLE, popUpLayout);
                            } else {
                                setPopupVisibility(View.INVISIBLE, popUpLayout);
                            }

                            // Create the animation (POI alpha pulse)
                            AlphaAnimation alphaPulse = new AlphaAnimation(0.2f, 0.8f);
                            alphaPulse.setDuration(375);
                            alphaPulse.setRepeatCount(Animation.INFINITE);
                            alphaPulse.setRepeatMode(Animation.REVERSE);

                            mPointImage.startAnimation(alphaPulse);
                            mPointImage.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
        startAnimation(sequence);


        // Save transformation
        mLastScale = scale;
        // These are saved right after startAnimation, not when it ends, so a zoom started while
        // this one runs reverses from this target.
        mLastRawX = mPointX;
        mLastRawY = mPointY;
        mLastTransformX = mTransformX;
        mLastTransformY = mTransformY;
    }

    /**
     * Both popup parts, roundedLayout and the down arrow, are looked up in container and toggled
     * together.
     */
    private void setPopupVisibility(int visibility, RelativeLayout container) {
        RelativeLayout roundedLayout = (RelativeLayout) container.findViewById(R.id.roundedLayout);
        roundedLayout.setVisibility(visibility);

        View arrowDown = container.findViewById(R.id.poiLinkPopUpArrowDown);
        arrowDown.setVisibility(visibility);
    }

    /**
     * Hides the marker and popup, then reverses the last zoom in 500 ms about the saved pivot.
     * Resetting mLastScale to 1 makes the next zoom skip its reverse step; the pivot fields stay
     * until the next smoothZoomToPosition overwrites them.
     */
    public void smoothZoomOut() {
        RelativeLayout container = (RelativeLayout) this.getParent().getParent();

        if (container != null) {
            ImageView poi = (ImageView) container.findViewById(R.id.imagePoi);
            if (poi != null) {
                poi.setVisibility(View.INVISIBLE);
                setPopupVisibility(View.INVISIBLE, container);
                poi.setAnimation(null);
            }
        }

        AnimationSet sequence = new AnimationSet(true);
        ScaleAnimation scBack = new ScaleAnimation(mLastScale, 1, mLastScale, 1, ScaleAnimation.ABSOLUTE, mLastRawX, ScaleAnimation.ABSOLUTE, mLastRawY);
        scBack.setDuration(500);
        scBack.setFillBefore(true);
        scBack.setFillAfter(true);
        sequence.addAnimation(scBack);
        TranslateAnimation translateBackAnimation = new TranslateAnimation(mLastTransformX, 0, mLastTransformY, 0);
        translateBackAnimation.setDuration(500);
        sequence.addAnimation(translateBackAnimation);


        startAnimation(sequence);


        mLastScale = 1;
        mLastTransformX = 0;
        mLastTransformY = 0;
    }

    public void setImage(Bitmap bm, int displayHeight) {
        super.setImageBitmap(bm);

        // Calc necessary scale
        mBitmapScale = (float) displayHeight / (float) bm.getHeight();
    }
}
