package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView with the app's condensed light font.
 */
public class MeaCondensedLightTextView extends TextView {

    public MeaCondensedLightTextView(Context context) {
        super(context);
        init(context);
    }

    public MeaCondensedLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeaCondensedLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Keeps a textStyle given in XML (e.g. bold) on top of the asset font.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            Typeface style = getTypeface();
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/RobotoCondensed-Light.ttf"), style != null ? style.getStyle() : Typeface.NORMAL);
        }
    }
}
