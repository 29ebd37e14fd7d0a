/*
 * VideoView that ignores the parent's measure specs and takes the size last given to
 * setDimensions.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that measures itself to the dimensions given by setDimensions
 */
public class MeaVideoView extends VideoView {

    /**
     * Both start at 0, so the view measures as 0 by 0 until setDimensions is called.
     */
    private int mForceHeight = 0;
    private int mForceWidth = 0;

    public MeaVideoView(Context context) {
        super(context);
    }

    public MeaVideoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public MeaVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDimensions(int w, int h) {
        this.mForceHeight = h;
        this.mForceWidth = w;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Does not call super.onMeasure, so the video's own size and aspect ratio are not used.
        setMeasuredDimension(mForceWidth, mForceHeight);
    }

}
