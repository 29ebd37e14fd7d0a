/*
 * EditText base that forwards key codes to registered KeyEventListeners: every key event seen
 * before the IME, and the keyboard's done action as the code 16. Each constructor registers the
 * view as its own editor-action listener so that onEditorAction receives IME actions. It also
 * offers a cursor-color change done by reflection on TextView's private editor fields.
 */
package net.caldetra.mea.view.customViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.interfaces.KeyEventListener;
import net.caldetra.mea.util.Log;

public class MeaBaseEditText extends EditText implements TextView.OnEditorActionListener {

    private static final String TAG = "MeaBaseEditText";
    /**
     * Listeners are kept in registration order; add ignores nulls and duplicates, so each listener
     * is called at most once per notification.
     */
    private List<KeyEventListener> mKeyEventListener = new ArrayList<>();

    public MeaBaseEditText(Context context) {
        super(context);
        setOnEditorActionListener();
    }

    public MeaBaseEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener();
    }

    public MeaBaseEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnEditorActionListener();
    }

    /**
     * Listeners get only the key code, not the action, so one key press can reach them once for
     * ACTION_DOWN and once for ACTION_UP; the event then goes on to super unchanged.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        //Notify listener for key events before the IME, e.g. the back button
        notifyListener(event.getKeyCode());

        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            //Notify listener for done button on keyboard action
            notifyListener(16);
        }
        // Returns false so the action is not consumed and TextView's default handling still runs
        // after the listeners.
        return false;
    }

    public void addKeyEventListener(KeyEventListener listener) {
        if (listener != null && !mKeyEventListener.contains(listener)){
            mKeyEventListener.add(listener);
        }
    }

    public void removeKeyEventListener(KeyEventListener listener){
        if (listener != null && mKeyEventListener.contains(listener)){
            mKeyEventListener.remove(listener);
        }
    }

    private void notifyListener(int keyCode){
        for (int IndexForListener = 0; IndexForListener < mKeyEventListener.size(); IndexForListener++){

            KeyEventListener currentListener = mKeyEventListener.get(IndexForListener);

            if (currentListener != null){
                currentListener.onKeyEvent(keyCode);
            }

        }
    }

    /**
     * Reads the cursor drawable resource id and the editor object from private TextView fields,
     * then replaces the editor's cursor drawable array with two copies of that drawable, each
     * tinted with color using SRC_IN. If any field is missing or inaccessible, the exception is
     * logged and the cursor stays as it was.
     */
    public void setCursorDrawableColor(int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(this);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(this);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = getContext().getResources().getDrawable(mCursorDrawableRes);

            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Exception ignored) {
            Log.w(TAG,"Can not change cursor color, see logtrace for details.");
            ignored.printStackTrace();
        }
    }

    private void setOnEditorActionListener(){
        // TextView keeps one such listener, so if other code later sets its own, done actions stop
        // reaching the KeyEventListeners.
        setOnEditorActionListener(this);
    }

}
