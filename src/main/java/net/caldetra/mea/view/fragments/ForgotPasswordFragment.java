/*
 * Shows a screen where the user enters an e-mail address and requests a password reset. onStart
 * wires up the e-mail field, an inner layout and a send button; pressing Done, focus landing on
 * the layout and tapping send all run handleInput, which validates the address and dims or
 * brightens the button. send goes on only when handleInput returns true, then runs
 * ForgotPasswordRequest and waits for its Response. It shows a not-registered dialog on failure,
 * or an alert and a back-stack pop on success. Every view lookup in onStart goes through
 * getView(), so the layout from onCreateView must already exist.
 */
package net.caldetra.mea.view.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.entity.json.Response;
import net.caldetra.mea.network.request.ForgotPasswordRequest;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

/**
 * this fragments provide a Forgot Password Screen
 * on this screen the user can create a password request
 * if he has a account
 *
 */
public class ForgotPasswordFragment extends MeaFragment {
    private static final String mTAG = "Mea ForgotPasswordFragment";

    /**
     * Static, so every instance of this fragment shares one name through getName and setName.
     */
    private static String mName;

    private MeaCondensedLightEditText mEmailEditText;
    private MeaRegularTextView mSendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forgot_password, container, false);
    }

    @Override
    public void onStart() {
        mGoogleAnalytics.trackScreen("Forgot Password", mActivity.getApplicationContext());

        configureForgotPasswordLayout();
        setTitle(R.string.forgotPasswordTitle);
        enableBackButton();
        disableMenuButton();

        MeaRegularTextView headerText = (MeaRegularTextView) getView().findViewById(R.id.headerText);
        headerText.setTextColor(mGlobalPreferences.getContentTextColor());

        // get Views
        mEmailEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.emailAddress);
        // Gives the keyboard a Done action, which the editor-action listener below turns into
        // validation.
        mEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Resetting the plain background while editing clears a red border left by an
                    // earlier failed check.
                    mEmailEditText.setBackgroundResource(R.color.contrastColor);
                }
            }
        });
        mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions are ignored; returning false leaves the event unconsumed so
                // the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleInput();
                }
                return false;
            }
        });

        LinearLayout focusableLayout = (LinearLayout) getView().findViewById(R.id.innerForgotPasswordLayout);
        focusableLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus landing on the inner layout also runs validation, so the border and button
                // alpha update when focus moves there.
                if (hasFocus) {
                    handleInput();
                }
            }
        });

        mSendButton = (MeaRegularTextView) getView().findViewById(R.id.sendButton);
        mSendButton.setBackgroundColor(mGlobalPreferences.getCorporateColor());
        // 125 of 255 leaves the button about half transparent until handleInput finds a valid
        // address and raises it to 255; it stays clickable because send validates again.
        mSendButton.getBackground().setAlpha(125);
        mSendButton.setTextColor(mGlobalPreferences.getCorporateContrastColor());
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });

        super.onStart();
    }

    private void send() {
        // Invalid input stops here, and handleInput has already marked the field red.
        if (handleInput()) {
            try {
                // get() waits for the request to finish, so the thread running send is held until
                // the Response arrives or an exception is thrown.
                Response passwortSendResponse = new ForgotPasswordRequest().execute(mEmailEditText.getText().toString()).get();
                // A null Response gets the same red border and dialog as a reported error.
                if (passwortSendResponse == null) {
                    mEmailEditText.setBackgroundResource(R.drawable.edittext_red_border);
                    mEmailEditText.clearFocus();
                    notRegistredDialog();
                } else {
                    if (passwortSendResponse.success()) {
                        // On success the user sees a confirmation and is taken back one step.
                        Utils.alert(Utils.str(R.string.passwordWasSent, getActivity()), Utils.str(R.string.ok, getActivity()), null, getActivity());
                        backToStartPage();
                    } else {
                        // A failed Response whose error is null or empty leaves the screen
                        // unchanged and shows no message.
                        if (passwortSendResponse.getError() != null && !passwortSendResponse.getError().equals("")) {
                            mEmailEditText.setBackgroundResource(R.drawable.edittext_red_border);
                            mEmailEditText.clearFocus();
                            notRegistredDialog();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while running or waiting for the request gets the same red border
                // and dialog as a reported error.
                Log.e(mTAG, "Error during user registration.");
                mEmailEditText.setBackgroundResource(R.drawable.edittext_red_border);
                mEmailEditText.clearFocus();
                notRegistredDialog();
                e.printStackTrace();
            }
        }
    }

    /**
     * check if the entered e-mail address is not empty and valid,
     * and mark the input field and the send button accordingly.
     *
     * @return true if the e-mail address is valid
     */
    public boolean handleInput() {
        boolean valid = true;
        // Hides the keyboard and drops focus before the check, so each caller ends with the
        // keyboard closed.
        Utils.hideKeyboard(mEmailEditText, getActivity());
        mEmailEditText.clearFocus();

        // Example: "  " trims to empty and fails; a non-blank value must still pass validateEmail,
        // which receives the untrimmed text.
        if (mEmailEditText.getText() == null || mEmailEditText.getText().toString().trim().equals("")
                || !Utils.validateEmail(mEmailEditText.getText().toString())) {
            mEmailEditText.setBackgroundResource(R.drawable.edittext_red_border);
            valid = false;
            mSendButton.getBackground().setAlpha(125);
        } else {
            mEmailEditText.setBackgroundResource(R.color.contrastColor);
            mSendButton.getBackground().setAlpha(255);
        }

        return valid;
    }

    /**
     * inform the user that the user will be with this
     * e-mail not register
     */
    private void notRegistredDialog() {
        AlertDialog.Builder notRegisterdAlertDialog = new AlertDialog.Builder(getActivity());
        notRegisterdAlertDialog.setMessage(Utils.str(R.string.notRegistredEmail, getActivity())).setPositiveButton(Utils.str(R.string.ok, getActivity()),
                null);
        // The OK button has no listener, so it only closes the dialog.
        notRegisterdAlertDialog.create().show();
    }

    /**
     * This method simply goes back to the start page.
     */
    private void backToStartPage() {
        // Pops the top back-stack entry, returning to the screen that opened this one.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onDestroyView() {
        // Closes the keyboard before the view is torn down.
        Utils.hideKeyboard(mEmailEditText, getActivity());
        super.onDestroyView();
    }

    private void configureForgotPasswordLayout() {
        // Called from onStart, when getView() already returns the inflated layout.
        getView().findViewById(R.id.forgotPasswortLayout).setBackgroundColor(mGlobalPreferences.getBackgroundColor());
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
