package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import net.caldetra.mea.bwllmu.R;

/**
 * Base of compound views that inflate their own layout. Every constructor calls inflateLayout, so
 * subclass fields get their values while the superclass constructor runs.
 */
public abstract class CustomComponent extends RelativeLayout {

    protected RelativeLayout layout;

    public CustomComponent(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        inflateLayout(context);
    }

    public CustomComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public CustomComponent(Context context) {
        super(context);
        inflateLayout(context);
    }

    protected abstract void inflateLayout(Context context);

    /**
     * Flags: 1 shows the top border, 2 the bottom border, 3 both, 0 none.
     */
    public void setBorders(int borders) {
        View topBorder = findViewById(R.id.topBorder);
        View bottomBorder = findViewById(R.id.bottomBorder);
        if (topBorder != null) {
            topBorder.setVisibility((borders & 1) != 0 ? VISIBLE : GONE);
        }
        if (bottomBorder != null) {
            bottomBorder.setVisibility((borders & 2) != 0 ? VISIBLE : GONE);
        }
    }
}
