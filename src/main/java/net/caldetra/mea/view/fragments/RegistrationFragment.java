/*
 * Shows a user registration form and sends it to a server. onStart wires up the fields: focusing a
 * field gives it the contrast background, and the Enter key moves focus along a fixed chain of
 * fields. When send is pressed, the required fields and the email format are checked, failing
 * fields get a red border and a dialog explains the problem. Valid input becomes a User that
 * RegistrationRequest sends, and the click waits for its Response. Success shows a dialog whose
 * button pops the back stack; an error string is reported as an already registered email. When the
 * company profile preference is off, the company fields are hidden and the Enter chain skips them.
 */
package net.caldetra.mea.view.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.entity.json.Response;
import net.caldetra.mea.entity.json.register.User;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.network.request.RegistrationRequest;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

public class RegistrationFragment extends MeaFragment {
    /**
     * Log tag used by this fragment's debug and error messages.
     */
    protected static final String mTAG = "Mea RegistrationFragment";
    private MeaRegularTextView mSendButton;
    private MeaCondensedLightEditText mFirstnameEditText;
    private MeaCondensedLightEditText mLastnameEditText;
    private MeaCondensedLightEditText mEmailEditText;
    private MeaCondensedLightEditText mCompanyEditText;
    private MeaCondensedLightEditText mTitleEditText;
    private MeaCondensedLightEditText mCompanyPositionEditText;

    /**
     * Built in onStart and passed only to the success dialog, so confirming it leaves the form.
     */
    private DialogInterface.OnClickListener mRegistrationSuccessListener;

    /**
     * Static, so every instance shares one name through getName and setName.
     */
    private static String mName;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.registration, container, false);

    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        GA.getInstance().trackScreen("Registration", getActivity().getApplicationContext());
        setTitle(R.string.registration);
        enableBackButton();
        disableMenuButton();

        MeaRegularTextView infoText = (MeaRegularTextView) getView().findViewById(R.id.headerText);
        infoText.setTextColor(mGlobalPreferences.getContentTextColor());

        mTitleEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.titlePerson);
        // Every field but the email shows a "next" action; the email field is last and shows
        // "done", which its own editor listener handles.
        mTitleEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mTitleEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Setting the contrast background on focus also replaces any red error border
                    // set earlier by validation.
                    mTitleEditText.setBackgroundResource(R.color.contrastColor);

                }
            }});

        mLastnameEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.lastname);
        mLastnameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mLastnameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mLastnameEditText.setBackgroundResource(R.color.contrastColor);

                }
            }});

        mFirstnameEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.firstname);
        mFirstnameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mFirstnameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mFirstnameEditText.setBackgroundResource(R.color.contrastColor);

                }
            }});

        mEmailEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.emailAddress);
        mEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEmailEditText.setBackgroundResource(R.color.contrastColor);
                }
            }});

        mCompanyEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.company);
        mCompanyEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mCompanyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCompanyEditText.setBackgroundResource(R.color.contrastColor);
                }
            }});

        mCompanyPositionEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.companyPosition);
        mCompanyPositionEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mCompanyPositionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCompanyPositionEditText.setBackgroundResource(R.color.contrastColor);
                }
            }});

        mRegistrationSuccessListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backToStartPage();
            }
        };

        mSendButton = (MeaRegularTextView) getView().findViewById(R.id.sendButton);
        mSendButton.setBackgroundColor(mGlobalPreferences.getCorporateColor());
        mSendButton.setTextColor(mGlobalPreferences.getCorporateContrastColor());
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the keyboard and clears focus before reading the fields, so the inputs are
                // final when validation runs.
                Utils.hideKeyboard(mSendButton,getActivity());
                mTitleEditText.clearFocus();
                mLastnameEditText.clearFocus();
                mCompanyEditText.clearFocus();
                mCompanyPositionEditText.clearFocus();
                mEmailEditText.clearFocus();

                // hasEmptyInputFields both reports and marks empty required fields, so the dialog
                // below appears after the borders are set.
                if (!hasEmptyInputFields()) {
                    if(validEmail(mEmailEditText.getText().toString())) {

                        // The arguments are passed in the order title, last name, first name,
                        // company, position, email. This differs from the form's focus order, so
                        // keep it in step with the User constructor.
                        User user = new User(
                                mTitleEditText.getText().toString(),
                                mLastnameEditText.getText().toString(),
                                mFirstnameEditText.getText().toString(),
                                mCompanyEditText.getText().toString(),
                                mCompanyPositionEditText.getText().toString(),
                                mEmailEditText.getText().toString());

                        Response response;
                        try {
                            AsyncTask<User, ?, Response> at = new RegistrationRequest().execute(user);
                            // get() waits until the request task finishes and returns its
                            // Response; an interruption or a failure in the task arrives in the
                            // catch below as an exception.
                            response = at.get();

                            if (response.success()) {
                                alertDialog(getStringFromID(R.string.registrationSuccess), getStringFromID(R.string.ok), mRegistrationSuccessListener);
                            }
                            else if(response.getError() != null && !response.getError().equals("")){
                                mEmailEditText.setBackgroundResource(R.drawable.edittext_red_border);
                                alertDialog(getStringFromID(R.string.registrationEmailAlreadyRegistered), getStringFromID(R.string.ok), null);
                            }
                            Log.d(mTAG, "Registration response: " + response);
                        } catch(Exception e) {
                            // Every exception in this block, including failures inside the request
                            // task, is reported with the same no-network dialog.
                            alertDialog(getStringFromID(R.string.noNetwork), getStringFromID(R.string.backToInput), null);
                            Log.e(mTAG, "Error during user registration.");
                            e.printStackTrace();
                        }
                    }
                    else{
                        alertDialog(getStringFromID(R.string.notValidEmail), getStringFromID(R.string.backToInput), null);
                        mEmailEditText.setBackgroundResource(R.drawable.edittext_red_border);
                    }
                }
                else{
                    alertDialog(getStringFromID(R.string.registrationMissingFields), getStringFromID(R.string.backToInput), null);
                }
            }

        });

        // Enter moves focus from title to first name, last name, company, position and then email.
        // These must run before configureRegistrationLayout, which may replace the last name link.
        setNextFocus(mTitleEditText, mFirstnameEditText);
        setNextFocus(mFirstnameEditText, mLastnameEditText);
        setNextFocus(mLastnameEditText, mCompanyEditText);
        setNextFocus(mCompanyEditText, mCompanyPositionEditText);
        setNextFocus(mCompanyPositionEditText, mEmailEditText) ;

        mEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //done pressed:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Utils.hideKeyboard(mEmailEditText,getActivity());
                        mEmailEditText.clearFocus();
                }
                return false;
            }
        });
        // Runs after the focus chain is set up, so its override of the last name listener takes
        // effect.
        configureRegistrationLayout();

        super.onStart();
    }

    private void displayAlreadyRegistredDialog(Response response) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setMessage("Daten bereits vorhanden.").
                setPositiveButton(getStringFromID(R.string.ok), null);

        AlertDialog ad = alertDialog.create();
        ad.show();
    }

    private void setNextFocus(MeaCondensedLightEditText currentEditText, final MeaCondensedLightEditText nextEditText){
        // Replaces any earlier editor listener on currentEditText, which is how a later call
        // reroutes the chain.
        currentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                //enter pressed:
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    nextEditText.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private boolean hasEmptyInputFields(){
        boolean emptyInputFields = false;

        // Trimmed, so input made only of whitespace counts as empty. Only last name, first name
        // and email are required, and all three are checked so that each empty one gets marked.
        if(mLastnameEditText.getText().toString().trim().equals("")){
            mLastnameEditText.setBackgroundResource(R.drawable.edittext_red_border);
            emptyInputFields = true;
        }
        if(mFirstnameEditText.getText().toString().trim().equals("")){
            mFirstnameEditText.setBackgroundResource(R.drawable.edittext_red_border);
            emptyInputFields = true;
        }
        if(mEmailEditText.getText().toString().trim().equals("")){
            mEmailEditText.setBackgroundResource(R.drawable.edittext_red_border);
            emptyInputFields = true;
        }

        return emptyInputFields;
    }

    private void alertDialog(String message, String positiveButtonText, DialogInterface.OnClickListener listener){
        // Passes an empty title to the four-argument version.
        alertDialog("", message, positiveButtonText, listener);
    }



    /**
     * A null listener gives a button that only dismisses the dialog.
     */
    private void alertDialog(String title, String message, String positiveButtonText, DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(title).setMessage(message).
                setPositiveButton(positiveButtonText, listener);

        AlertDialog ad = alertDialog.create();
        ad.show();
    }

    private boolean validEmail(String email){
        // The format check is done by Utils.validateEmail.
        return Utils.validateEmail(email);
    }

    private String getStringFromID(int Id){
        return getActivity().getResources().getString(Id);
    }

    private void backToStartPage(){
        FragmentManager fragmentManager = getFragmentManager();
        // Returns to whatever fragment was on the back stack before this one.
        fragmentManager.popBackStack();
    }

    private void configureRegistrationLayout() {
        getView().findViewById(R.id.registrationLayout).setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        // With the company profile off, both company fields are hidden and Enter on last name
        // jumps straight to email.
        if (!mGlobalPreferences.getUserProfileCompanyEnabled()) {
            mCompanyEditText.setVisibility(View.GONE);
            mCompanyPositionEditText.setVisibility(View.GONE);

            setNextFocus(mLastnameEditText, mEmailEditText);
        }

    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard, using the email field as the anchor view, so it does not stay open
        // after the form is removed.
        Utils.hideKeyboard(mEmailEditText,getActivity());
        super.onDestroyView();
    }

    @Override
    public String getName(){
        return mName;
    }

    @Override
    public void setName(String name){
        mName = name;
    }
}
