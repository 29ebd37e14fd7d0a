/*
 * Builds a tag chip: this vertical LinearLayout carries the tag_container shape tinted with the
 * corporate color and padded by mTagBorder, and holds one single-line TextView with the tag shape.
 * Views and resources come from BasicActivity.mActivity, so that activity must be set before a
 * TagView is built. setTagName fills the text, setIsSearchedTag recolors the inner shape, and
 * getTagWidthBeforeDrawing estimates the width from the text before layout.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;

public class TagView extends LinearLayout {

    private boolean mIsSearchedTag;
    private LinearLayout.LayoutParams mTagContainerParameters;
    private LinearLayout.LayoutParams mTagParameters;
    private TextView mTag;
    private String mTagName;
    /**
     * Static fields are set once, when the class loads, except mActivity, which each new TagView
     * reads again from BasicActivity.mActivity. The density must be ready before the first TagView
     * is created, and later changes to it are not seen.
     */
    private static BasicActivity mActivity = BasicActivity.mActivity;
    private static GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    private static int mTagBorder = (int) (1 * AppSettings.density);
    private static int mTagPadding = (int) (5 * AppSettings.density);

    public TagView(Context context) {
        super(context);
        initComponent();
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public TagView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent();
    }

    /**
     * Sums the measured text, the border and padding on both sides, and the margins in
     * mTagContainerParameters. Example at density 2: border 2, padding 10 and 80 px of text with
     * no margins give 80 + 4 + 20 = 104. mTagName starts null, so setTagName must come first, and
     * params passed to setLayoutParameters do not count here.
     */
    public int getTagWidthBeforeDrawing() {
        int marginRight = mTagContainerParameters.rightMargin;
        int marginLeft = mTagContainerParameters.leftMargin;
        return Math.round(mTag.getPaint().measureText(mTagName) + mTagBorder * 2 + mTagPadding * 2 + marginRight + marginLeft);
    }

    public LinearLayout.LayoutParams getLayoutParameter() {
        return mTagContainerParameters;
    }

    public void setLayoutParameters(LinearLayout.LayoutParams params) {
        setLayoutParams(params);
    }

    public String getTagName() {
        return mTagName;
    }

    public void setTagName(String tagName) {
        mTagName = tagName;
        mTag.setText(mTagName);
    }

    public boolean getIsSearchedTag() {
        return mIsSearchedTag;
    }

    public void setIsSearchedTag(boolean isSearchedTag) {
        this.mIsSearchedTag = isSearchedTag;


        // Searched tags get a corporate-color fill with contrast text in normal weight. Other tags
        // get the list-item background with bold corporate text, so only the outer border ring
        // shows the corporate color.
        if (mIsSearchedTag) {
            mTag.setTextColor(mGlobalPreferences.getCorporateContrastColor());
            mTag.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            ((GradientDrawable) mTag.getBackground()).setColor(mGlobalPreferences.getCorporateColor());
        } else {
            mTag.setTextColor(mGlobalPreferences.getCorporateColor());
            mTag.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            ((GradientDrawable) mTag.getBackground()).setColor(mGlobalPreferences.getListItemBackgroundColor());
        }
    }

    private void initComponent() {
        mActivity = BasicActivity.mActivity;
        // Attributes

        mTagContainerParameters = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(mTagContainerParameters);
        setPadding(mTagBorder, mTagBorder, mTagBorder, mTagBorder);
        setGravity(Gravity.CENTER);

        // The cast below needs tag_container to load as a GradientDrawable; setIsSearchedTag needs
        // the same of the tag shape.
        setBackgroundDrawable(Utils.loadDrawableResource(R.xml.tag_container, mActivity));
        ((GradientDrawable) this.getBackground()).setColor(mGlobalPreferences.getCorporateColor());


        // TagLayout

        mTagParameters = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        mTag = new TextView(mActivity);
        mTag.setLayoutParams(mTagParameters);
        mTag.setPadding(mTagPadding, 0, mTagPadding, 0);
        // getDimension returns pixels, hence COMPLEX_UNIT_PX, so the size is not scaled a second
        // time.
        mTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, mActivity.getResources().getDimension(R.dimen.participantListTagTextSize));
        mTag.setGravity(Gravity.CENTER);
        mTag.setSingleLine(true);
        mTag.setEllipsize(TextUtils.TruncateAt.END);
        mTag.setBackgroundDrawable(Utils.loadDrawableResource(R.xml.tag, mActivity));

        addView(mTag);
    }
}
