/*
 * Shows Answer items as editable text fields and tracks whether every required answer has
 * non-blank text. Each edit is written back to its Answer. Edits to required answers recompute
 * validity and notify the ValidationListener only when the state flips. Rows reuse views through a
 * ViewHolder and swap text watchers, so a recycled field writes to the answer it currently shows.
 */
package net.caldetra.mea.view.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaRegularEditText;
import net.caldetra.mea.view.customViews.entity.Answer;

public class AnswerInputTypeAdapter extends ArrayAdapter<Answer> {

    private LayoutInflater mInflater;
    private ArrayList<Answer> mAnswers;
    /**
     * True only when every required answer is non-blank. It is set in the constructor and after
     * each edit to a required answer.
     */
    private boolean mValidInput = false;
    private GlobalPreferences mGlobalPreferences = GlobalPreferences.getInstance();
    private ValidationListener mValidationListener;


    public AnswerInputTypeAdapter(Context context, int textViewResourceId, List<Answer> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAnswers = new ArrayList<Answer>();
        mAnswers.addAll(objects);
        // Initial validity is computed silently; a listener can only be attached after
        // construction, so it never hears this first state.
        checkValidInput();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Answer currentAnswer = mAnswers.get(position);

        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.answer_input_type, parent, false);
            convertView.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

            holder = new ViewHolder();
            holder.editText = (MeaRegularEditText) convertView.findViewById(R.id.answerEditText);
            holder.container = (LinearLayout) convertView.findViewById(R.id.dotted_background_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The watcher of the previous binding is removed. The new one is attached only after
        // setText, so filling in the stored text never calls afterTextChanged or writes to another
        // Answer.
        if (holder.textWatcher != null) {
            holder.editText.removeTextChangedListener(holder.textWatcher);
        }
        CustomTextWatcher customTextWatcher = new CustomTextWatcher(currentAnswer);

        holder.container.setBackgroundColor(mGlobalPreferences.getCorporateColor());

        // The hint is italic HTML with a trailing asterisk for required answers. For example a
        // required answer named "Email" gives "<i>Email*</i>", rendered through
        // Utils.prepareContent.
        holder.editText.setHint(Utils.prepareContent(createHintText(currentAnswer)));
        holder.editText.setHintTextColor(mGlobalPreferences.getCorporateColor());

        holder.editText.setText(currentAnswer.getAnswer());
        holder.editText.setTextColor(mGlobalPreferences.getContentTextColor());

        holder.editText.setBackgroundResource(R.drawable.dotted_outline_background);
        // Tints the dotted outline drawable with the background colour.
        holder.editText.getBackground().setColorFilter(mGlobalPreferences.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        holder.editText.addTextChangedListener(customTextWatcher);
        // Stored on the holder so the next bind of this view can detach it.
        holder.textWatcher = customTextWatcher;

        return convertView;
    }

    /**
     * Returns from the internal copy, which holds the answers the watchers update.
     */
    @Override
    public Answer getItem(int position) {
        return mAnswers.get(position);
    }

    /**
     * Optional; when it is null, validity changes are tracked but not reported.
     */
    public void setValidationListener(ValidationListener validationListener) {
        this.mValidationListener = validationListener;
    }

    public boolean isValidInput() {
        return mValidInput;
    }

    private String createHintText(Answer answer) {
        StringBuilder hintBuilder = new StringBuilder();

        hintBuilder.append("<i>");
        hintBuilder.append(answer.getName());

        if (answer.isRequired()) {
            hintBuilder.append("*");
        }

        hintBuilder.append("</i>");


        return hintBuilder.toString();
    }

    static class ViewHolder {
        MeaRegularEditText editText;
        LinearLayout container;
        CustomTextWatcher textWatcher;
    }

    /* Check if all required are answered */
    private void checkValidInput() {
        // Blank means null or whitespace only. The first blank required answer sets the state to
        // false and stops the loop; a list with no required answers is valid.
        for (Answer a: mAnswers) {
            if (a.isRequired() && (a.getAnswer() == null || a.getAnswer().trim().equals(""))) {
                mValidInput = false;
                return;
            }
        }
        mValidInput = true;
    }

    public interface ValidationListener {
        void validInput();
        void invalidInput();
    }

    private class CustomTextWatcher implements TextWatcher {

        private Answer item;

        public CustomTextWatcher(Answer item) {
            this.item = item;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable arg0) {
            String text = arg0.toString();
            // Stores the text at once, so getItem and the validity check see the current value.
            item.setAnswer(text);

            // check for other answers to see if input is still valid
            if (item.isRequired()) {
                // Only edits to required answers can change validity. Comparing the old and new
                // state means typing into an already valid form triggers no callback.
                boolean oldValidation = mValidInput;
                checkValidInput();
                if (mValidationListener != null) {
                    if (oldValidation != mValidInput) {
                        if (mValidInput) {
                            mValidationListener.validInput();
                        } else {
                            mValidationListener.invalidInput();
                        }
                    }
                }
            }
        }
    }
}
