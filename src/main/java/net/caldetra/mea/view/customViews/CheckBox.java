package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * CheckBox with the app's regular font.
 */
public class CheckBox extends android.widget.CheckBox {

    public CheckBox(Context context) {
        super(context);
        init(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Keeps a textStyle given in XML (e.g. bold) on top of the asset font.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            Typeface style = getTypeface();
            setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"), style != null ? style.getStyle() : Typeface.NORMAL);
        }
    }
}
