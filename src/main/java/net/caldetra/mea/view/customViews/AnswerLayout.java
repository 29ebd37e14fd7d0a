/*
 * A selectable answer row that inflates answer_check_box into itself and takes the colours for its
 * text, letter, tick and bottom border from GlobalPreferences. As a Checkable, setChecked and
 * toggle update its own flag and then pass the change to every Checkable descendant collected in
 * onFinishInflate. Both then call updateColors, which swaps the background and text colours and
 * shows or hides the tick.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.GlobalPreferences;

public class AnswerLayout extends RelativeLayout implements Checkable{

    private RelativeLayout layout;
    private boolean checked;
    /**
     * Filled only in onFinishInflate, which runs when the view comes from XML; a view built in
     * code keeps this list empty, so checking it changes only its own colours.
     */
    private List<Checkable> checkableViews;
    private TextView text;
    private TextView letter;
    private ImageView tickIcon;

    /**
     * The field initializer runs after super() and before each constructor body, so inflateLayout
     * can already use it.
     */
    GlobalPreferences mPreferences = GlobalPreferences.getInstance();

    public AnswerLayout(Context context) {
        super(context);
        // inflateLayout runs before initComponents, so the list of checkable views does not exist
        // while the children are inflated; onFinishInflate fills it afterwards.
        inflateLayout(context);
        initComponents();
    }

    public AnswerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        initComponents();
        readAttributes(context, attrs);
    }

    public AnswerLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        inflateLayout(context);
        initComponents();
        readAttributes(context, attrs);
    }

    private void initComponents() {
        checkableViews = new ArrayList<>(5);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
    }

    protected void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (RelativeLayout) inflater.inflate(R.layout.answer_check_box, this);

        text = (TextView) layout.findViewById(R.id.text);
        letter = (TextView) layout.findViewById(R.id.letter);
        tickIcon = (ImageView) layout.findViewById(R.id.tickIcon);

        text.setTextColor(mPreferences.getContentTextColor());
        letter.setTextColor(mPreferences.getCorporateColor());
        tickIcon.setColorFilter(mPreferences.getCorporateContrastColor());

        layout.findViewById(R.id.bottomBorder).setBackgroundColor(mPreferences.getCorporateColor());
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        for (Checkable c : checkableViews) {
            c.setChecked(checked);
        }

        updateColors();
    }

    private void updateColors() {
        if(checked) {
            layout.setBackgroundColor(mPreferences.getCorporateColor());
            text.setTextColor(mPreferences.getCorporateContrastColor());
            letter.setTextColor(mPreferences.getCorporateContrastColor());
            tickIcon.setVisibility(VISIBLE);
        } else {
            layout.setBackgroundColor(mPreferences.getBackgroundColor());
            text.setTextColor(mPreferences.getContentTextColor());
            letter.setTextColor(mPreferences.getCorporateColor());
            tickIcon.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void toggle() {
        // Each child toggles its own state rather than being set to the new value, so children
        // match this view only if they matched before the call.
        checked = !checked;

        for (Checkable c : checkableViews) {
            c.toggle();
        }

        updateColors();
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            findCheckableChildren(getChildAt(i));
        }
    }

    /**
     * Walks the tree depth-first, adding the view itself when it is Checkable and then recursing
     * into it if it is a group, so a Checkable ViewGroup is both added and searched.
     */
    private void findCheckableChildren(View v) {
        if (v instanceof Checkable) {
            checkableViews.add((Checkable) v);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            final int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                findCheckableChildren(vg.getChildAt(i));
            }

        }
    }

    public void setLetter(String letterString) {
        letter.setText(letterString);
    }
}
