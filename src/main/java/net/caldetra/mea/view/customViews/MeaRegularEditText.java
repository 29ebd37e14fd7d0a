/*
 * Applies the Roboto Regular asset font and the GlobalPreferences input colors in each
 * constructor, and clears focus when the back key is released before the IME sees it.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import net.caldetra.mea.settings.GlobalPreferences;

/**
 * Use a custom RobotoRegular EditText instead of the standard one
 * So that alle Layoutfiles are valid for the Android Designer also
 * the custom ttf file functions are included
 */
public class MeaRegularEditText extends MeaBaseEditText {

    /**
     * Asset-relative path; it is assigned after the superclass constructor returns, which is still
     * before init reads it.
     */
    String fontsPath = "fonts/Roboto-Regular.ttf";

    public MeaRegularEditText(Context context) {
        super(context);
        init(context);
    }

    public MeaRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeaRegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        // Skipped in layout-editor preview, where the asset font and preference colors are not
        // loaded.
        if (!isInEditMode()) {
            Typeface face = Typeface.createFromAsset(context.getAssets(), fontsPath);
            setTypeface(face);

            setBackgroundColor(GlobalPreferences.getInstance().getInputBackgroundColor());
            setTextColor(GlobalPreferences.getInstance().getInputTextColor());
            setHintTextColor(GlobalPreferences.getInstance().getInputPlaceholderColor());
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP clears focus, so one press is handled once; super still runs so the base
        // class passes the code to its listeners.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_UP){
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
