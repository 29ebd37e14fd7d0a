/*
 * Lets a logged-in user view and edit their profile (names, title, company, position, email, chat
 * and email flags, the stay-logged preference, photo, tags and password) and posts changes to the
 * server as a form request. onStart builds the screen from the session's profile and wires
 * listeners. Every text edit, checkbox toggle, tag callback and return from the password pane
 * funnels into processInputs, which compares the fields with the stored profile and enables Save
 * and Close only when something differs. onPause stashes field text and onResume writes it back,
 * while mInitPending keeps these programmatic fills from counting as user edits. Save posts a
 * ProfileRequest and replaces the session profile on success, and Close reverts the fields from
 * the session profile after a confirmation dialog.
 */
package net.caldetra.mea.view.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Const;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.login.Profile;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.interfaces.KeyEventListener;
import net.caldetra.mea.network.request.DownloadImageTask;
import net.caldetra.mea.network.request.ProfileRequest;
import net.caldetra.mea.network.request.RequestWithCallback;
import net.caldetra.mea.util.GalleryAccess;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.customViews.Button;
import net.caldetra.mea.view.customViews.CheckBox;
import net.caldetra.mea.view.customViews.EditableTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageView;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements BackButtonListener so the host's back button can leave the password pane, and
 * KeyEventListener so the editable fields report key presses for whitespace cleanup.
 */
public class SettingsFragment extends MeaFragment implements BackButtonListener, KeyEventListener {
    private static final String TAG = "Mea SettingsFragment";
    private RoundedImageView mUserIcon;
    private LinearLayout mPasswordLayout;
    private EditableTextView mTitle, mFirstName, mLastName, mEmail, mCompany, mPositionInCompany;
    private CheckBox mChatCheckBox, mEmailCheckBox, mLoginCheckBox;
    private EditText mPasswordEdit, mPasswordRepeatEdit;
    private ScrollView mSettingsScrollView;
    /**
     * Field text captured in onPause and written back in onResume; restore happens only when all
     * six are non-null, so nothing is restored before the first pause.
     */
    private String mTitleTemp, mFirstNameTemp, mLastNameTemp, mCompanyTemp, mPositionInCompanyTemp, mEmailTemp;
    /**
     * Tag lists read from the session profile at onStart; revertChanges puts these references back
     * into the profile to undo tag edits.
     */
    private List<String> mMyTagTemp, mSearchedTagTemp;
    /**
     * Hint shown in empty fields; the hint colour marks which fields are required.
     */
    private static final String EMPTY_INPUT_INDICATOR = "...";
    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a crop result
     * from a gallery pick.
     */
    private static final int CROP_IMAGE = 2;
    private static final int IMAGE_PICKER_SELECT = 1;
    /**
     * Static, so the reference to the crop output file survives across fragment instances until
     * downloadAndSetImage deletes the file.
     */
    private static File sMemberPhotoTemp;
    private Uri mUriImage;
    private Bitmap mBitImage;
    /**
     * Changes that cannot be found by comparing field text with the profile; saveInputs and
     * revertChanges clear all three.
     */
    private boolean mImageChanged, mPasswordChanged, mTagsChanged;
    /**
     * mInitComplete keeps the profile fill to the first start of this instance, mValidSessionData
     * is false when the session had no login data and then most lifecycle work is skipped, and
     * mInitPending is true while fields are filled in code.
     */
    private boolean mInitComplete, mValidSessionData, mInitPending;
    /**
     * Static pane selector read by updateView, so a restarted fragment reopens the password pane
     * if it was showing.
     */
    private static int CURRENT_VIEW = Const.SETTINGS_MAIN_VIEW;
    private Button mTagsButton, mPasswordButton;
    /**
     * Static, so every instance shares the name returned by getName and used as the screen title.
     */
    private static String mName;
    private View.OnClickListener mOnSaveClick, mOnCloseClick;
    private MeaUserManager mUserManager;

    /**
     * Overwrites the tag flag with each call, so a later call with false clears an earlier true,
     * then re-runs processInputs so the toolbar reflects the new state.
     */
    public void callBackForTags(boolean tagEdited) {
        this.mTagsChanged = tagEdited;
        processInputs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        return inflater.inflate(R.layout.settings_fragment, container, false);
    }

    /**
     * Runs on every start: view lookups, click handlers and listeners are rebuilt each time, while
     * field contents are loaded from the profile only once per instance.
     */
    public void onStart() {
        Log.d(TAG, "onStart");
        enableMenuButton();
        setTitle(getName());
        mSession = Session.getInstance();
        mUserManager = MeaUserManager.getInstance();

        // Without login data the screen shows an error and stops here; super.onStart is still
        // called because the Android lifecycle requires it on every path.
        if (mSession.getLoginData() != null) {
            mValidSessionData = true;
        } else {
            mValidSessionData = false;
            errorHandling(R.string.settingsNotUsable);
            super.onStart();
            return;
        }

        mGoogleAnalytics.trackScreen("Settings", mActivity.getApplicationContext());

        mSettingsScrollView = (ScrollView) getView().findViewById(R.id.settingsScrollView);
        mPasswordLayout = (LinearLayout) getView().findViewById(R.id.editPasswordLayout);

        // saveInputs reads the fields and starts the request first; only then is the toolbar reset
        // to its idle state.
        mOnSaveClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInputs();
                disableSaveClose();
                Utils.hideKeyboard(view, mActivity);
            }
        };

        mOnCloseClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(v, mActivity);
                // The empty listener leaves the edits in place; the other one restores every field
                // from the session profile and resets the toolbar.
                Utils.alert(getString(R.string.hint), getString(R.string.profileCancelAlertMessage), getString(R.string.abort), getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        revertChanges();
                        disableSaveClose();
                    }
                }, mActivity);
            }
        };

        final Profile currentProfile = mSession.getLoginData().getProfile();

        RelativeLayout imageContent = (RelativeLayout) getView().findViewById(R.id.imageContent);
        mTitle = (EditableTextView) getView().findViewById(R.id.personTitle);
        mFirstName = (EditableTextView) getView().findViewById(R.id.firstname);
        mLastName = (EditableTextView) getView().findViewById(R.id.lastname);
        mCompany = (EditableTextView) getView().findViewById(R.id.company);
        mPositionInCompany = (EditableTextView) getView().findViewById(R.id.positionInCompany);
        mEmail = (EditableTextView) getView().findViewById(R.id.email);
        mChatCheckBox = (CheckBox) getView().findViewById(R.id.chatCheckBox);
        mEmailCheckBox = (CheckBox) getView().findViewById(R.id.emailCheckBox);
        mLoginCheckBox = (CheckBox) getView().findViewById(R.id.loginCheckBox);

        mUserIcon = (RoundedImageView) imageContent.findViewById(R.id.userIcon);
        LetterTileProvider tileProvider = new LetterTileProvider(mActivity);

        // The letter tile built from the names is the placeholder shown until the cached photo URL
        // loads, or permanently if the profile has no photo.
        Bitmap letterTile = tileProvider.getLetterTile(currentProfile.getFirstName(), currentProfile.getLastName());

        mUserIcon.setBorderColor(mGlobalPreferences.getCorporateColor());
        mUserIcon.setCachedImagePlaceholder(letterTile);
        mUserIcon.setCachedImageUrl(currentProfile.getPhoto());
        mUserIcon.commitCachedImage();

        // Switches the email field to an email keyboard layout.
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        mTitle.setHint(EMPTY_INPUT_INDICATOR);
        mTitle.setHintTextColor(Color.GRAY);
        mCompany.setHint(EMPTY_INPUT_INDICATOR);
        mCompany.setHintTextColor(Color.GRAY);
        mPositionInCompany.setHint(EMPTY_INPUT_INDICATOR);
        mPositionInCompany.setHintTextColor(Color.GRAY);
        mEmail.setHint(EMPTY_INPUT_INDICATOR);
        // Email and both names get a red hint and the other three a gray one; the same three are
        // the fields that validateInput checks with a false flag.
        mEmail.setHintTextColor(Color.RED);
        mFirstName.setHint(EMPTY_INPUT_INDICATOR);
        mFirstName.setHintTextColor(Color.RED);
        mLastName.setHint(EMPTY_INPUT_INDICATOR);
        mLastName.setHintTextColor(Color.RED);

        // The picker is wired only when profile pictures are enabled; its result arrives in
        // onActivityResult under IMAGE_PICKER_SELECT.
        if (mGlobalPreferences.getUserProfilePictureEnabled()) {
            imageContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, IMAGE_PICKER_SELECT);
                }
            });
        }

        mTagsButton = (Button) getView().findViewById(R.id.tagsButton);
        mTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // processInputs runs before the tags screen opens, so the toolbar matches the
                // current fields; the tags fragment is added over this one with a "TAGS"
                // back-stack entry rather than replacing it.
                Utils.hideKeyboard(getView(), mActivity);
                processInputs();
                EditTagsFragment editTagsFragment = new EditTagsFragment();
                getFragmentManager().beginTransaction().add(R.id.mainView, editTagsFragment).addToBackStack("TAGS").commit();
            }
        });

        mPasswordButton = (Button) getView().findViewById(R.id.passwordButton);
        mPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mGoogleAnalytics.trackScreen("Edit Password", mActivity.getApplicationContext());

                // Recording the pane in CURRENT_VIEW lets updateView reopen it after a restart;
                // Save, menu and Close are switched off, and Back is shown according to whether
                // the two password fields match.
                CURRENT_VIEW = Const.SETTINGS_PASSWORD_VIEW;
                mSettingsScrollView.setVisibility(View.GONE);
                mPasswordLayout .setVisibility(View.VISIBLE);

                disableSaveClose();
                disableMenuButton();
                disableCloseButton();
                checkBackButtonVisibility();
            }
        });

        Button logoutButton = (Button) getView().findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the session and the stay-logged preference before switching, so the login
                // screen does not log the user straight back in.
                mSession.logout();
                mUserManager.getCurrentUserPreferences().setStayLogged(false);
                switchToLoginFragment(new LoginFragment());
            }
        });

        if (mValidSessionData) {
            mMyTagTemp = currentProfile.getHasTags();
            mSearchedTagTemp = currentProfile.getSearchTags();
        }

        mPasswordEdit = (EditText) getView().findViewById(R.id.passwordInput);
        // Sets the default typeface explicitly and masks input with a password transformation, so
        // the two password fields hide their characters but use the same font as the other fields.
        mPasswordEdit.setTypeface(Typeface.DEFAULT);
        mPasswordEdit.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordRepeatEdit = (EditText) getView().findViewById(R.id.repeatPasswordInput);
        mPasswordRepeatEdit.setTypeface(Typeface.DEFAULT);
        mPasswordRepeatEdit.setTransformationMethod(new PasswordTransformationMethod());

        TextView editPwT = (TextView) getView().findViewById(R.id.editPasswordText);
        editPwT.setTextColor(mGlobalPreferences.getContentTextColor());

        // Only the first start fills fields from the profile; later starts keep what the user
        // typed, for example after returning from the tags screen.
        if (mValidSessionData && !mInitComplete) {
            initInputs();
            mInitComplete = true;
        }

        // Listeners are attached after initInputs, so the first fill goes through no change
        // listener; configureSettingsLayout then hides disabled features, and updateView restores
        // the saved pane.
        setListener();
        configureSettingsLayout();
        updateView();
        super.onStart();
    }

    /**
     * In password mode, replaying the password button click reapplies every visibility and toolbar
     * change that pane needs; in main mode Back is hidden and the main pane shown.
     */
    public void updateView() {
        Log.d(TAG, "updateView");
        getView().requestFocus();
        if (CURRENT_VIEW == Const.SETTINGS_PASSWORD_VIEW) {
            mPasswordButton.performClick();
        } else if (CURRENT_VIEW == Const.SETTINGS_MAIN_VIEW) {
            disableBackButton();
            mSettingsScrollView.setVisibility(View.VISIBLE);
            mPasswordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * onActivityResult runs before onResume, so a freshly picked or cropped bitmap is shown here,
     * after the stashed text is restored, blank-only fields are emptied and the toolbar is
     * recomputed.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        if (mValidSessionData) {
            loadFromTemporarySavedInput();
            removeWhiteSpaces();
            processInputs();
            updateProfilePicture();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        if (mValidSessionData) {
            // Stashes field text so onResume can restore it over whatever the views hold by then.
            saveInputTemporary();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroy");

        // Frees the picked bitmap's pixels with the view; after this mBitImage must not be drawn
        // or compressed again.
        if (mBitImage != null && !mBitImage.isRecycled()) {
            mBitImage.recycle();
        }
        super.onDestroyView();
    }

    /**
     * Leaving the password pane keeps a new password only if the first field is not blank after
     * trimming and both fields are exactly equal: "abc"/"abc" counts as changed, while "  "/"  "
     * and "abc"/"abd" do not.
     */
    @Override
    public void backButtonPressed() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        mPasswordChanged = !mPasswordEdit.getText().toString().trim().equals("") && mPasswordEdit.getText().toString().equals(mPasswordRepeatEdit.getText().toString());
        CURRENT_VIEW = Const.SETTINGS_MAIN_VIEW;
        updateView();
        processInputs();
    }

    @Override
    public void onKeyEvent(int key) {
        // Either the back key or key 9 from a profile field empties fields that contain only
        // whitespace.
        if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_9) {
            removeWhiteSpaces();
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    /**
     * Results other than RESULT_OK are ignored, and the field state stays as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IMAGE_PICKER_SELECT:
                    GalleryAccess galleryAccess = new GalleryAccess(mActivity);
                    // If a crop activity exists, doCrop launches it and the bitmap arrives later
                    // under CROP_IMAGE; otherwise the picked image is loaded directly and marked
                    // as changed.
                    mUriImage = galleryAccess.getUriImage(data);

                    if (mUriImage == null) {
                        Log.e(TAG, "Can't not open image path.");
                    } else if (!doCrop()) {
                        mBitImage = galleryAccess.loadBitmap(data, -1);
                        mImageChanged = true;
                    }
                    break;
                case CROP_IMAGE:
                    // Same path that doCrop gave the crop activity as its output; if no file is
                    // there, the photo stays unchanged.
                    File file = new File(Environment.getExternalStorageDirectory() + "/mea_temporary_cropped_member_photo.png");
                    if (file.exists()) {
                        String filePath = file.getAbsolutePath();
                        mBitImage = BitmapFactory.decodeFile(filePath);
                        mImageChanged = true;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the new bitmap only when one was picked; clearing the image first and invalidating
     * makes the icon redraw with it.
     */
    private void updateProfilePicture() {
        if (mImageChanged && mBitImage != null) {
            mUserIcon.setImageBitmap(null);
            mUserIcon.setImageBitmap(mBitImage);
            mUserIcon.invalidate();
        }
    }

    @Override
    protected void handleBackButton() {
        backButtonPressed();
    }

    /**
     * Counts installed activities that can handle the crop intent; 0 means none are available.
     */
    private int checkCrop(Intent crop) {
        PackageManager packageManager = mActivity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(crop, 0);
        return list.size();
    }

    /**
     * Returns true when a crop activity was found and the output file could be created, so the
     * caller waits for CROP_IMAGE; with no handler, or if file creation throws, it returns false
     * and the caller loads the picked image itself.
     */
    private boolean doCrop() {
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setDataAndType(mUriImage, "image/*");
        boolean cropIntentAvailable = false;

        if (checkCrop(crop) == 0) {
            Log.d(TAG, "no service for crop on device");
        } else {
            if (checkCrop(crop) >= 1) {
                // Asks for a square 1:1 crop saved as PNG to the output file, with no bitmap
                // returned in the result intent.
                crop.putExtra("crop", true);
                crop.putExtra("aspectX", 1);
                crop.putExtra("aspectY", 1);
                crop.putExtra("outputFormat", "PNG");
                crop.putExtra("scale", false);
                crop.putExtra("return-data", false);

                // An existing file is not an error: createNewFile then just returns false, and the
                // same path is used.
                sMemberPhotoTemp = new File(Environment.getExternalStorageDirectory(), "/mea_temporary_cropped_member_photo.png");
                try {
                    sMemberPhotoTemp.createNewFile();
                } catch (IOException e) {
                    Log.e("Can't write File", e.getMessage());
                    return cropIntentAvailable;
                }

                Uri uri = Uri.fromFile(sMemberPhotoTemp);

                crop.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(crop, CROP_IMAGE);
            }
            cropIntentAvailable = true;
        }
        return cropIntentAvailable;
    }

    /**
     * Fetches the server photo asynchronously and sets it on the icon in the callback; a failed
     * download is only logged, and the icon keeps its current image.
     */
    private void downloadAndSetImage() {
        if (mValidSessionData && mSession.getLoginData().getProfile().getPhoto() != null) {
            final DownloadImageTask imageDownload = new DownloadImageTask();
            imageDownload.setCallback(new DownloadImageTask.Callback() {
                @Override
                public void callback() {
                    try {
                        mUserIcon.setImageBitmap(imageDownload.get());
                    } catch (Exception e) {
                        Log.e(TAG, "Can not download user image.");
                        e.printStackTrace();
                    }
                }
            });
            imageDownload.execute(mSession.getLoginData().getProfile().getPhoto());
        }
        // Deletes the crop output file at call time, not after the download, so after a save or a
        // revert the temporary file is removed.
        if (sMemberPhotoTemp != null && sMemberPhotoTemp.exists()) {
            sMemberPhotoTemp.delete();
        }
    }

    /**
     * mInitPending stays true while the fields are filled, so any listener that reacts to these
     * setContent calls does not count them as edits; the email error marker from an earlier
     * validation is cleared as well.
     */
    private void initInputs() {
        if (mValidSessionData) {
            MeaUserManager.UserPreferences currentUserPreferences = mUserManager.getCurrentUserPreferences();
            Profile profile = mSession.getLoginData().getProfile();

            mInitPending = true;

            mChatCheckBox.setChecked(Utils.stringToBoolean(profile.getChat()));
            mEmailCheckBox.setChecked(Utils.stringToBoolean(profile.getEmailFlag()));
            mLoginCheckBox.setChecked(currentUserPreferences.getStayLogged());
            mTitle.setContent(profile.getTitle());
            mFirstName.setContent(profile.getFirstName());
            mLastName.setContent(profile.getLastName());
            mCompany.setContent(profile.getCompany());
            mPositionInCompany.setContent(profile.getPositionCompany());
            mEmail.setContent(profile.getEmail());
            mEmail.removeErrorMarker();

            mInitPending = false;
            downloadAndSetImage();
        }
    }

    /**
     * Every check must pass for Save to be enabled; the email error marker is updated as a side
     * effect. For example, a valid email with an empty first name returns false, leaving Save
     * disabled while Close stays enabled.
     */
    private boolean validateInput() {
        boolean validInputs = true;

        boolean isValidEmail = Utils.validateEmail(mEmail.getContent());

        if (isValidEmail) {
            mEmail.removeErrorMarker();
        } else {
            mEmail.showErrorMarker();
        }

        boolean isNotEmptyFirstname = Utils.validateInput(mFirstName.getContent(), false);
        boolean isNotEmptyLastname = Utils.validateInput(mLastName.getContent(), false);
        boolean isNotEmptyCompany = Utils.validateInput(mCompany.getContent(), true);
        boolean isNotEmptyTitle = Utils.validateInput(mTitle.getContent(), true);
        boolean isNotEmptyPosition = Utils.validateInput(mPositionInCompany.getContent(), true);

        if (!isValidEmail || !isNotEmptyFirstname || !isNotEmptyLastname || !isNotEmptyTitle || !isNotEmptyCompany || !isNotEmptyPosition) {
            validInputs = false;
        }

        return validInputs;
    }

    /**
     * True if any change flag is set or any field or checkbox differs from the stored profile;
     * checkboxes are compared as strings through booleanToString. Each compared profile value is
     * dereferenced with equals, so those values must be non-null.
     */
    private boolean detectNewInput() {
        Profile currentProfile = mSession.getLoginData().getProfile();

        return (mImageChanged
                || mTagsChanged
                || mPasswordChanged
                || mUserManager.getCurrentUserPreferences().getStayLogged() != mLoginCheckBox.isChecked()
                || !currentProfile.getChat().equals(Utils.booleanToString(mChatCheckBox.isChecked()))
                || !currentProfile.getEmailFlag().equals(Utils.booleanToString(mEmailCheckBox.isChecked()))
                || !currentProfile.getEmail().equals(mEmail.getContent())
                || !currentProfile.getFirstName().equals(mFirstName.getContent())
                || !currentProfile.getLastName().equals(mLastName.getContent())
                || !currentProfile.getCompany().equals(mCompany.getContent())
                || !currentProfile.getTitle().equals(mTitle.getContent())
                || !currentProfile.getPositionCompany().equals(mPositionInCompany.getContent()));
    }

    /**
     * Acts as the toolbar state switch: with real user changes, menu and Back are hidden, Save
     * appears only for valid input, and Close is always offered; with no changes, or during a
     * programmatic fill, the toolbar returns to idle.
     */
    private void processInputs() {
        boolean isNewData = false;

        if (mValidSessionData && detectNewInput() && !mInitPending) {
            isNewData = true;
        }

        if (isNewData) {
            disableMenuButton();
            disableBackButton();

            if (validateInput()) {
                enableMultiPurposeButton(getResources().getString(R.string.save), mOnSaveClick);
            } else {
                disableMultiPurposeButton();
            }

            enableCloseButton(mOnCloseClick);
        } else {
            disableSaveClose();
        }
    }

    private void saveInputs() {
        Profile profile = mSession.getLoginData().getProfile();
        MeaUserManager.UserPreferences currentUserPreferences = mUserManager.getCurrentUserPreferences();

        // The stay-logged choice is stored locally right away, before the server replies, and even
        // if the request fails.
        currentUserPreferences.setStayLogged(mLoginCheckBox.isChecked());

        // Sends the stored password unless a new matching one was entered in the password pane;
        // the same value fills both password parameters.
        String pw = currentUserPreferences.getUserPassword();

        if (mPasswordChanged) {
            pw = mPasswordEdit.getText().toString();
        }

        // Post data
        List<NameValuePair> data = new ArrayList<NameValuePair>();

        data.add(new BasicNameValuePair("member_title", mTitle.getContent()));
        data.add(new BasicNameValuePair("member_firstname", mFirstName.getContent()));
        data.add(new BasicNameValuePair("member_lastname", mLastName.getContent()));
        data.add(new BasicNameValuePair("member_company", mCompany.getContent()));
        data.add(new BasicNameValuePair("member_position", mPositionInCompany.getContent()));
        data.add(new BasicNameValuePair("member_email", mEmail.getContent()));
        data.add(new BasicNameValuePair("member_chat", Utils.booleanToString(mChatCheckBox.isChecked())));
        data.add(new BasicNameValuePair("member_email_flag", Utils.booleanToString(mEmailCheckBox.isChecked())));
        data.add(new BasicNameValuePair("password", pw));
        data.add(new BasicNameValuePair("password_confirm", pw));
        // Tags come from the session profile rather than from this screen, so tag edits reach the
        // server through the profile object.
        data.add(new BasicNameValuePair("has_tags", Utils.listToString(profile.getHasTags())));
        data.add(new BasicNameValuePair("search_tags", Utils.listToString(profile.getSearchTags())));

        // A new photo is sent as Base64 text of a PNG encoding; the quality value has no effect on
        // PNG output.
        if (mImageChanged && mBitImage != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mBitImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            data.add(new BasicNameValuePair("member_photo", new String(Base64.encodeBase64(imageBytes))));
        }

        // Final copies let the callback store exactly the password and email that were sent.
        final String password = pw;
        final String email = mEmail.getContent();
        final ProfileRequest request = new ProfileRequest();
        request.setCallback(new RequestWithCallback.Callback() {
            @Override
            public void callback() {
                ProfileResponse response = null;

                try {
                    response = request.get();

                } catch (Exception e) {
                    Log.d(TAG, "Sending ProfileRequest failed");
                    e.printStackTrace();
                }

                // Counts as saved only with a non-null response whose status is "success" and
                // whose error is null; then the server's profile replaces the session profile and
                // the stored credentials are updated.
                if (response != null && response.getStatus() != null && response.getStatus().equals("success") && response.getError() == null) {
                    mSession.getLoginData().setProfile(response.getProfile());
                    MeaUserManager.UserPreferences currentUserPreferences = mUserManager.getCurrentUserPreferences();

                    currentUserPreferences.setUserPassword(password);
                    currentUserPreferences.setUserEmail(email);

                    downloadAndSetImage();
                } else {
                    displayStatusMessage(mResources.getString(R.string.profileSaveError));
                }

            }
        });
        request.execute(data);

        // Password fields and change flags are cleared as soon as the request starts, so a failed
        // save leaves the field text but no longer counts the password, image or tags as changed.
        mPasswordEdit.setText("");
        mPasswordRepeatEdit.setText("");

        mImageChanged = false;
        mPasswordChanged = false;
        mTagsChanged = false;
    }

    /**
     * Undoes every edit: puts back the tag lists from onStart, rebuilds the placeholder, refills
     * the fields from the session profile (which also re-downloads the server photo) and clears
     * the password fields and flags.
     */
    private void revertChanges() {
        Profile profile = mSession.getLoginData().getProfile();

        profile.setHasTags(mMyTagTemp);
        profile.setSearchTags(mSearchedTagTemp);

        LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
        Bitmap letterTile = tileProvider.getLetterTile(profile.getFirstName(), profile.getLastName());

        mUserIcon.setCachedImagePlaceholder(letterTile);

        // Set input fields back to the content of the stored profile
        initInputs();
        mPasswordEdit.setText("");
        mPasswordRepeatEdit.setText("");

        mImageChanged = false;
        mPasswordChanged = false;
        mTagsChanged = false;
    }

    private boolean checkTemporaryContentExisting() {
        boolean existing = false;

        // All six must be non-null, which is only true after saveInputTemporary has run.
        if (mTitleTemp != null && mFirstNameTemp != null && mLastNameTemp != null && mCompanyTemp != null && mPositionInCompanyTemp != null && mEmailTemp != null) {
            existing = true;
        }
        return existing;
    }

    /**
     * Back is shown when both fields are blank or both are exactly equal, and hidden otherwise:
     * "abc" with an empty second field hides it, while "abc"/"abc" shows it.
     */
    private void checkBackButtonVisibility() {
        if (mPasswordEdit.getText().toString().trim().equals("") && mPasswordRepeatEdit.getText().toString().trim().equals("")) {
            enableBackButton();
        } else if (mPasswordEdit.getText().toString().equals(mPasswordRepeatEdit.getText().toString())) {
            enableBackButton();
        } else if (!mPasswordEdit.getText().toString().trim().equals("") || !mPasswordRepeatEdit.getText().toString().trim().equals("")) {
            disableBackButton();
        }
    }

    /**
     * Idle toolbar: only the menu button enabled, with Back, Save and Close off.
     */
    private void disableSaveClose() {
        disableBackButton();
        disableMultiPurposeButton();
        disableCloseButton();
        enableMenuButton();
    }

    private void saveInputTemporary() {
        mTitleTemp = mTitle.getContent();
        mFirstNameTemp = mFirstName.getContent();
        mLastNameTemp = mLastName.getContent();
        mCompanyTemp = mCompany.getContent();
        mPositionInCompanyTemp = mPositionInCompany.getContent();
        mEmailTemp = mEmail.getContent();
    }

    /**
     * Refills the fields under mInitPending so the change listeners do not act on partial content;
     * with no stash yet, the fields keep their current text.
     */
    private void loadFromTemporarySavedInput() {
        if (checkTemporaryContentExisting()) {
            mInitPending = true;

            mTitle.setContent(mTitleTemp);
            mFirstName.setContent(mFirstNameTemp);
            mLastName.setContent(mLastNameTemp);
            mCompany.setContent(mCompanyTemp);
            mPositionInCompany.setContent(mPositionInCompanyTemp);
            mEmail.setContent(mEmailTemp);

            mInitPending = false;
        }
    }

    /**
     * Password fields only update Back visibility, while profile fields and checkboxes re-run
     * processInputs on every change.
     */
    private void setListener() {
        TextWatcher passwordEditListener = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkBackButtonVisibility();
            }
        };

        TextWatcher editListener = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                processInputs();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                processInputs();
            }
        };

        // Each profile field forwards key presses to onKeyEvent for whitespace cleanup.
        mTitle.addKeyEventListener((KeyEventListener) this);
        mFirstName.addKeyEventListener((KeyEventListener) this);
        mLastName.addKeyEventListener((KeyEventListener) this);
        mCompany.addKeyEventListener((KeyEventListener) this);
        mPositionInCompany.addKeyEventListener((KeyEventListener) this);
        mEmail.addKeyEventListener((KeyEventListener) this);
        mTitle.addTextChangeListener(editListener);
        mFirstName.addTextChangeListener(editListener);
        mLastName.addTextChangeListener(editListener);
        mCompany.addTextChangeListener(editListener);
        mPositionInCompany.addTextChangeListener(editListener);
        mEmail.addTextChangeListener(editListener);
        mPasswordEdit.addTextChangedListener(passwordEditListener);
        mPasswordRepeatEdit.addTextChangedListener(passwordEditListener);
        mChatCheckBox.setOnCheckedChangeListener(checkBoxListener);
        mEmailCheckBox.setOnCheckedChangeListener(checkBoxListener);
        mLoginCheckBox.setOnCheckedChangeListener(checkBoxListener);
    }

    /**
     * Any field holding only whitespace becomes empty, so validation and change detection see it
     * as empty.
     */
    private void removeWhiteSpaces() {
        if (Utils.containsOnlyWhiteSpaces(mTitle.getContent())) {
            mTitle.setContent("");
        }

        if (Utils.containsOnlyWhiteSpaces(mFirstName.getContent())) {
            mFirstName.setContent("");
        }

        if (Utils.containsOnlyWhiteSpaces(mLastName.getContent())) {
            mLastName.setContent("");
        }

        if (Utils.containsOnlyWhiteSpaces(mEmail.getContent())) {
            mEmail.setContent("");
        }

        if (Utils.containsOnlyWhiteSpaces(mCompany.getContent())) {
            mCompany.setContent("");
        }

        if (Utils.containsOnlyWhiteSpaces(mPositionInCompany.getContent())) {
            mPositionInCompany.setContent("");
        }
    }

    /**
     * Replace without a back-stack entry, so pressing back from the login screen does not return
     * here.
     */
    private void switchToLoginFragment(LoginFragment frag) {
        Utils.hideKeyboard(getView(), mActivity);
        disableCloseButton();
        enableMenuButton();

        getFragmentManager().beginTransaction().replace(R.id.mainView, frag).commit();
    }

    /**
     * Applies theme colours and hides features turned off in the global preferences.
     */
    private void configureSettingsLayout() {
        getView().findViewById(R.id.settingsLayout).setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        ((TextView) getView().findViewById(R.id.settingsTitle)).setTextColor(mGlobalPreferences.getContentTextColor());
        ((TextView) getView().findViewById(R.id.myProfilData)).setTextColor(mGlobalPreferences.getContentTextColor());

        MeaRegularTextView imageContentText  = (MeaRegularTextView) getView().findViewById(R.id.editImageText);
        imageContentText.setTextColor(mGlobalPreferences.getCorporateColor());

        if (!mGlobalPreferences.getUserProfilePictureEnabled()) {
            imageContentText.setVisibility(View.GONE);
        }

        if (!mGlobalPreferences.getMatchmakingEnabled()) {
            mTagsButton.setVisibility(View.GONE);
        }

        // Without the password button, the tags button gets border setting 3; the spacer goes only
        // when both buttons are hidden.
        if (mGlobalPreferences.getSkipPasswordEnabled()) {
            mPasswordButton.setVisibility(View.GONE);
            mTagsButton.setBorders(3);
        }

        if (mGlobalPreferences.getSkipPasswordEnabled() && !mGlobalPreferences.getMatchmakingEnabled()) {
            getView().findViewById(R.id.categorySpacer).setVisibility(View.GONE);
        }

        if (!mGlobalPreferences.getChatEnabled()) {
            mChatCheckBox.setVisibility(View.GONE);
        }

        if (!mGlobalPreferences.getUserProfileEmailEnabled()) {
            mEmailCheckBox.setVisibility(View.GONE);
        }

        // Company and position are hidden together when the company option is off.
        if (!mGlobalPreferences.getUserProfileCompanyEnabled()) {
            mCompany.setVisibility(View.GONE);
            mPositionInCompany.setVisibility(View.GONE);
        }
    }
}
