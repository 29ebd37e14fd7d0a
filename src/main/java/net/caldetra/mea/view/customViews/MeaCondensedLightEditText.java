/*
 * EditText with the Roboto Condensed Light asset font and the input colors from GlobalPreferences.
 * It drops focus when the back key is released before the IME handles it, then lets the base class
 * notify its key listeners.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;

import net.caldetra.mea.settings.GlobalPreferences;

public class MeaCondensedLightEditText extends MeaBaseEditText {

    /**
     * Instance initializers run after the superclass constructor returns but before init is
     * called, so init sees this path.
     */
    String fontsPath = "fonts/RobotoCondensed-Light.ttf";

    public MeaCondensedLightEditText(Context context) {
        super(context);
        init(context);
    }

    public MeaCondensedLightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeaCondensedLightEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        // In layout-editor preview isInEditMode is true, and the asset font and preference colors
        // are skipped.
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
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_UP){
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
