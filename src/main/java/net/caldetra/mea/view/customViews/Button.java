/*
 * A themed button built from R.layout.button and tinted from GlobalPreferences: the background
 * uses the list-item colour, the label and icon use the corporate colour, and the top and bottom
 * borders use the divider colour. The label text comes from the android:text XML attribute or from
 * setText. In the layout editor nothing is inflated, so the label stays null.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.GlobalPreferences;

public class Button extends CustomComponent {

    private MeaRegularTextView label;

    public Button(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        readText(context, attrs);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        readText(context, attrs);
    }

    public Button(Context context) {
        super(context);

    }

    @Override
    protected void inflateLayout(Context context) {
        // isInEditMode is true in the IDE layout preview; there the layout, label and borders are
        // not created.
        if(!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (RelativeLayout) inflater.inflate(R.layout.button, this);

            layout.setBackgroundColor(GlobalPreferences.getInstance().getListItemBackgroundColor());

            label = (MeaRegularTextView) layout.findViewById(R.id.label);
            label.setTextColor(GlobalPreferences.getInstance().getCorporateColor());

            ImageView icon = (ImageView) layout.findViewById(R.id.icon);
            icon.setColorFilter(GlobalPreferences.getInstance().getCorporateColor());

            View topBorder = layout.findViewById(R.id.topBorder);
            topBorder.setBackgroundColor(GlobalPreferences.getInstance().getListItemDividerColor());

            View bottomBorder = layout.findViewById(R.id.bottomBorder);
            bottomBorder.setBackgroundColor(GlobalPreferences.getInstance().getListItemDividerColor());

        }
    }

    /**
     * The label shows the android:text of the layout element.
     */
    private void readText(Context context, AttributeSet attrs) {
        // Index 0 of the returned array is android:text, the only attribute requested; recycle
        // hands the TypedArray back and must follow every obtainStyledAttributes call.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        // Leaves the label as it is when the attribute is absent or when label was never created.
        if (label != null && a.getText(0) != null) {
            label.setText(a.getText(0));
        }
        a.recycle();
    }

    /**
     * label must exist: this setter and the two below use it without the null check that readText
     * makes, so calling them in edit mode throws a NullPointerException.
     */
    public void setText(String text) {
        label.setText(text);
    }

    public void setTextColor(int color) {
        label.setTextColor(color);
    }

    public void setTextSize(int unit, float size) {
        label.setTextSize(unit, size);
    }
}
