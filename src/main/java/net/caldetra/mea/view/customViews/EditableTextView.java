/*
 * Builds a vertical pair in code: a label view and a full-width edit field. Setters pass through
 * to the field. Every constructor runs init, so the children exist before any setter is called.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.caldetra.mea.interfaces.KeyEventListener;
import net.caldetra.mea.settings.GlobalPreferences;

/**
 * A label above an edit field. The label text comes from the android:text attribute of the
 * element in the XML layout.
 */
public class EditableTextView extends LinearLayout {

    private TextView mTitle;
    private MeaBaseEditText mContent;

    public EditableTextView(Context context) {
        super(context);
        init(context, null);
    }

    public EditableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        // Both children are created here, so XML child views are not needed for this view.
        mTitle = new MeaRegularTextView(context);
        mContent = new MeaRegularEditText(context);
        addView(mTitle);
        // MATCH_PARENT makes the field fill the row, while the label keeps the default wrap size.
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // Only android:text is read, so index 0 is that attribute.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            mTitle.setText(a.getText(0));
            // The TypedArray must be recycled after use.
            a.recycle();
        }
        // GlobalPreferences is skipped in the layout editor, where the app's settings are not
        // available.
        if (!isInEditMode()) {
            mTitle.setTextColor(GlobalPreferences.getInstance().getContentTextColor());
        }
    }

    public void addKeyEventListener(KeyEventListener listener) {
        mContent.addKeyEventListener(listener);
    }

    public void addTextChangeListener(TextWatcher watcher) {
        mContent.addTextChangedListener(watcher);
    }

    public String getContent() {
        return mContent.getText().toString();
    }

    public void setContent(String content) {
        mContent.setText(content);
    }

    public void setHint(String hint) {
        mContent.setHint(hint);
    }

    public void setHintTextColor(int color) {
        mContent.setHintTextColor(color);
    }

    public void setInputType(int type) {
        mContent.setInputType(type);
    }

    /**
     * Marks the field as invalid by showing its text in red.
     */
    public void showErrorMarker() {
        // The red colour stays until removeErrorMarker is called.
        mContent.setTextColor(Color.RED);
    }

    public void removeErrorMarker() {
        // This restores the input colour from GlobalPreferences, not whatever colour the field had
        // before the marker.
        mContent.setTextColor(GlobalPreferences.getInstance().getInputTextColor());
    }
}
