/*
 * Runs a step-by-step account setup wizard inside the main activity. A list of page kinds is built
 * from global preference flags, and a current-page marker walks forward and back through it. Each
 * step shows one of five content layouts and rebinds the shared next button to that page's save
 * action. Answers gathered on the pages (password, own and searched tag ids, a picked or cropped
 * picture, chat and email flags) collect in one Profile object. Finishing stores the password
 * locally, posts the profile with a setup request and opens the start page; stepping back onto the
 * first entry logs out and opens the login fragment.
 */
package net.caldetra.mea.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.login.Profile;
import net.caldetra.mea.entity.json.tag.Tag;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.network.request.RequestWithCallback;
import net.caldetra.mea.network.request.SetupRequest;
import net.caldetra.mea.network.request.TagsRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.GalleryAccess;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.customViews.FlowLayout;
import net.caldetra.mea.view.customViews.MeaLightTextView;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageView;

import org.apache.commons.codec.binary.Base64;

/**
 * Pages share one next button and one tag layout, so every page step first hides the other layouts
 * and sets the button's click handler again.
 */
public class SetupFragment extends MeaFragment implements BackButtonListener{

    private static final String TAG = "MEA SetupFragment";
    /**
     * The check listener unchecks any box that pushes the count above this value, and saveTags
     * separately rejects fewer than three, so both tag pages accept exactly three selections.
     */
    private static final int MAX_SELECTED_TAG_COUNT = 3;
    /**
     * Static, so every instance of this fragment shares the one name written by setName and read
     * by getName.
     */
    private static String mName;
    private MeaRegularTextView mNextButton;
    private LinearLayout mIntroLayout, mPasswordLayout, mTagsLayout, mImageContent, mSettingsLayout;
    private FlowLayout mTagsCheckBoxes;
    /**
     * Ordered wizard route, rebuilt on each onStart; LOGIN is always first and works as the
     * starting position, since goToPage has no layout for it.
     */
    private List<PageType> mUsedPages;
    /**
     * Navigation finds the current position with indexOf, which works because initUsedPages adds
     * each page kind at most once.
     */
    private PageType mActualPage;
    private List<Tag> mLoadedTags;
    private ScrollView mContentScrollView;
    private Profile mUserProfile;
    /**
     * Last layout a page made visible, restored by updateView; it stays null until the first page
     * is shown.
     */
    private LinearLayout mSaveCurrentLinear = null;
    private RoundedImageView mUserIcon;
    /**
     * Request code that onActivityResult uses to tell a picker result from a crop result.
     */
    private static final int IMAGE_PICKER_SELECT = 1;
    private Uri mUriImage = null;
    private static final int CROP_IMAGE = 2;
    /**
     * Static crop output file created by doCrop and deleted in finish once the bitmap has been
     * taken from it.
     */
    private static File sMemberPhotoTemp;
    /**
     * Picture that postSettings uploads; when it is still null, the profile's photo is sent as
     * null.
     */
    private Bitmap mBitImage = null;
    private final int MAXIMUM_IMAGE_SIZE_PX = 200;
    /**
     * Cast once when the instance is created from the static activity field; it throws
     * ClassCastException if that activity is not a MainActivity.
     */
    protected MainActivity mActivity = (MainActivity) BasicActivity.mActivity;

    /**
     * The profile is created here and not in onStart, so answers survive onStart running again
     * after the picker or crop activity returns.
     */
    public SetupFragment(){
        mUsedPages = new ArrayList<PageType>();
        mUserProfile = new Profile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.setup_fragment, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        mNextButton = (MeaRegularTextView) layout.findViewById(R.id.nextButton);
        // Assumes the button's background is a StateListDrawable; SRC_ATOP tints it with the
        // corporate color while keeping the drawable's own shape and alpha.
        StateListDrawable drawable = (StateListDrawable) mNextButton.getBackground();
        drawable.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        mNextButton.setTextColor(mGlobalPreferences.getBackgroundColor());
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });

        mIntroLayout = (LinearLayout) layout.findViewById(R.id.setupIntro);
        mPasswordLayout = (LinearLayout) layout.findViewById(R.id.setupPassword);

        mTagsLayout = (LinearLayout) layout.findViewById(R.id.tags);
        mImageContent = (LinearLayout) layout.findViewById(R.id.imageContent);
        mSettingsLayout = (LinearLayout) layout.findViewById(R.id.settings);
        mContentScrollView = (ScrollView) layout.findViewById(R.id.setupScrollView);

        // Paired with onPause, which clears the listener again.
        mActivity.setBackButtonListener(this);

        TagsRequest tr = new TagsRequest();

        try {
            // get() blocks the calling thread until the tag request returns; any exception is only
            // printed and leaves mLoadedTags null, which the next check handles.
            mLoadedTags = tr.execute().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty list makes the tag pages show no checkboxes, so saveTags can never reach three
        // and keeps showing its alert.
        if (mLoadedTags == null) {
            mLoadedTags = new ArrayList<Tag>();
        }

        return layout;
    }

    @Override
    public void onStart() {
        mGoogleAnalytics.trackScreen("Setup", getActivity().getApplicationContext());
        // Start with first page if setup mode is enabled
        setTitle(R.string.configurationHeader);
        disableMenuButton();
        enableBackButton();

        // The route is rebuilt on every start, so preference changes made between starts take
        // effect.
        mUsedPages.clear();
        mUsedPages.add(PageType.LOGIN);
        initUsedPages();


        // Returning from the image picker or crop activity runs onStart again; without this check
        // the wizard would jump back to its first visible page instead of staying on the picture
        // page.
        if(mActualPage != PageType.PICTURES){
            mActualPage = PageType.LOGIN;
            // Example: with intro disabled and password enabled, the route starts LOGIN, PASSWORD,
            // so this step moves from LOGIN to the password page.
            showNextPage();
        }

        super.onStart();
    }

    /**
     * Example: with every flag on, the route is LOGIN, INTRO, PASSWORD, MY_TAGS, SEARCHED_TAGS,
     * PICTURES, SETTINGS; with every page off it is just LOGIN, and the showNextPage call in
     * onStart finishes at once.
     */
    protected void initUsedPages(){
        if(mGlobalPreferences.getSetupInfoTextEnabled()){
            mUsedPages.add(PageType.INTRO);
        }

        if(!mGlobalPreferences.getSkipPasswordEnabled()){
            mUsedPages.add(PageType.PASSWORD);
        }

        // Both tag pages are added as a pair; the MY_TAGS handler jumps straight to the next entry
        // and expects it to be SEARCHED_TAGS.
        if(mGlobalPreferences.getMatchmakingEnabled()){
            mUsedPages.add(PageType.MY_TAGS);
            mUsedPages.add(PageType.SEARCHED_TAGS);
        }

        if(mGlobalPreferences.getUserProfilePictureEnabled()){
            mUsedPages.add(PageType.PICTURES);
        }

        // One settings page covers both options; showSettings hides whichever row is disabled.
        if(mGlobalPreferences.getChatEnabled() || mGlobalPreferences.getUserProfileEmailEnabled()){
            mUsedPages.add(PageType.SETTINGS);
        }

    }

    @Override
    protected void handleBackButton() {
        showPreviousPage();
    }

    /**
     * Advances while the marker is before the last entry; on the last entry the next press
     * finishes the wizard instead of showing a page.
     */
    private void showNextPage() {
        if(mUsedPages.indexOf(mActualPage) < (mUsedPages.size() -1)){
            PageType nextPage = mUsedPages.get(mUsedPages.indexOf(mActualPage) + 1);
            mActualPage = nextPage;
            setNextButtonLabel();
            goToPage(nextPage);
        }else{
            finish();
        }
    }

    /**
     * Moves back one entry and binds the plain next handler again, because the page being left may
     * have replaced it, for example with savePassword.
     */
    private void showPreviousPage() {
        if(mUsedPages.indexOf(mActualPage) > 0){
            PageType nextPage = mUsedPages.get(mUsedPages.indexOf(mActualPage) - 1);
            mActualPage = nextPage;
            setNextButtonLabel();
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNextPage();
                }
            });
            goToPage(nextPage);
        }

        // Reaching LOGIN, or pressing back while already on it (index 0 skips the move above),
        // ends the wizard by logging out.
        if(mActualPage == PageType.LOGIN){
            goToLoginPage();
        }
    }

    private void setNextButtonLabel() {
        // Example: with a four-entry route, index 3 is the last, so the button reads finish; any
        // lower index reads next.
        if(mUsedPages.indexOf(mActualPage) == (mUsedPages.size() -1)){
            mNextButton.setText(R.string.finish);
        }else{
            mNextButton.setText(R.string.setup_next);
        }
    }

    /**
     * LOGIN falls to the default branch and changes nothing on screen.
     */
    protected void goToPage(PageType nextPage) {
        switch (nextPage) {
            case INTRO:
                showIntro();
                break;
            case PASSWORD:
                showPassword();
                break;
            case MY_TAGS:
                showMyTags();
                break;
            case SEARCHED_TAGS:
                showSearchedTags();
                break;
            case PICTURES:
                showProfilePicture();
                break;
            case SETTINGS:
                showSettings();
                break;
            default:
                break;
        }
    }

    private void showIntro() {
        // Records the intro layout as current so updateView can bring it back.
        setVisibleLayout(mIntroLayout);
        mSaveCurrentLinear = mIntroLayout;

        MeaLightTextView setupInfoText = (MeaLightTextView) mIntroLayout.findViewById(R.id.setupInfoText);
        setupInfoText.setTextColor(mGlobalPreferences.getContentTextColor());

        setupInfoText.setText(Utils.prepareContent(mGlobalPreferences.getSetupInfotext()));
    }

    private void showPassword() {
        // The next button now runs savePassword, so the wizard cannot advance until the two fields
        // pass validation.
        setVisibleLayout(mPasswordLayout);
        mSaveCurrentLinear = mPasswordLayout;

        TextView passwordHeader = (TextView) mPasswordLayout.findViewById(R.id.passwordHeader);
        passwordHeader.setTextColor(mGlobalPreferences.getContentTextColor());

        final EditText password = (EditText) mPasswordLayout.findViewById(R.id.passwordInput);
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        final EditText repeatPassword = (EditText) mPasswordLayout.findViewById(R.id.repeatPasswordInput);
        repeatPassword.setTypeface(Typeface.DEFAULT);
        repeatPassword.setTransformationMethod(new PasswordTransformationMethod());
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePassword();
            }
        });
    }

    private void savePassword() {
        EditText password = (EditText) mPasswordLayout.findViewById(R.id.passwordInput);
        EditText repeatPassword = (EditText) mPasswordLayout.findViewById(R.id.repeatPasswordInput);
        repeatPassword.setTypeface(Typeface.DEFAULT);
        repeatPassword.setTransformationMethod(new PasswordTransformationMethod());
        // Only the first field is checked for being blank after trimming; the equality check below
        // compares untrimmed text, so "abc " and "abc" do not match.
        if(password.getText().toString().trim().equals("")){
            Utils.alert(Utils.str(R.string.registrationMissingFields, getActivity()), Utils.str(R.string.backToInput, getActivity()), null, getActivity());
        }else{
            if(password.getText().toString().equals(repeatPassword.getText().toString())){
                // Stores the untrimmed text in both the password and the confirmation field of the
                // profile.
                mUserProfile.setPassword(password.getText().toString());
                mUserProfile.setPasswordConfirm(password.getText().toString());
                // The plain handler is restored before advancing, so a next page that binds its
                // own handler (the tag or settings pages) replaces it, while other pages keep it.
                mNextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNextPage();
                    }
                });
                Utils.hideKeyboard(getView(), getActivity());
                showNextPage();
            }else{
                Utils.alert(Utils.str(R.string.passwordsNotMatch, getActivity()), Utils.str(R.string.backToInput, getActivity()), null, getActivity());
            }

        }

    }

    private void showMyTags() {
        setVisibleLayout(mTagsLayout);
        mSaveCurrentLinear = mTagsLayout;
        // Scrolls to the top because both tag pages reuse this scroll content and may open after
        // scrolling down.
        mContentScrollView.scrollTo(0, 0);

        TextView headerText = (TextView) mTagsLayout.findViewById(R.id.title);
        headerText.setTextColor(mGlobalPreferences.getContentTextColor());
        headerText.setText(R.string.myTagsTitle);
        mTagsCheckBoxes = (FlowLayout) mTagsLayout.findViewById(R.id.checkBoxes);

        // Pre-checks the tags this profile already holds, so going back to this page restores its
        // earlier selection.
        fillCheckBoxes(mUserProfile.getHasTags());

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a valid save, moves the marker by one and shows the searched tags page
                // directly instead of calling showNextPage.
                if(saveTags(true)){
                    PageType nextPage = mUsedPages.get(mUsedPages.indexOf(mActualPage) + 1);
                    mActualPage = nextPage;
                    showSearchedTags();
                }
            }
        });

    }

    /**
     * Collects the Tag objects attached to checked boxes, then stores their ids as decimal
     * strings; hasTags chooses between own and searched tags. Example: checked ids 4, 7 and 12 in
     * display order give ["4", "7", "12"].
     */
    private boolean saveTags(boolean hasTags) {
        List<Tag> tags = new ArrayList<Tag>();
        for(int i = 0; i < mTagsCheckBoxes.getChildCount(); i++){
            CheckBox child = (CheckBox) mTagsCheckBoxes.getChildAt(i);
            if(child.isChecked()){
                tags.add((Tag) child.getTag());
            }
        }
        // A fixed minimum of three, which together with MAX_SELECTED_TAG_COUNT means exactly three
        // selections.
        if(tags.size() < 3){
            Utils.alert(Utils.str(R.string.selectThreeTags, getActivity()), Utils.str(R.string.ok, getActivity()), null, getActivity());
            return false;
        }
        List<String> tagsIds = new ArrayList<String>();
        for (Tag tag : tags){
            tagsIds.add(String.valueOf(tag.getId()));
        }
        if(hasTags){
            mUserProfile.setHasTags(tagsIds);
        }else{
            mUserProfile.setSearchTags(tagsIds);
        }
        return true;
    }

    private void fillCheckBoxes(List<String> userTags) {
        // The same FlowLayout serves both tag pages, so old boxes are removed before the list is
        // rebuilt.
        mTagsCheckBoxes.removeAllViews();

        // Sorts the shared tag list in place by ascending id, so both pages show tags in the same
        // order.
        Collections.sort(mLoadedTags, new Comparator<Tag>() {
            @Override
            public int compare(Tag tag1, Tag tag2) {
                // Three-way comparison instead of subtraction, which cannot overflow; for example,
                // ids 5 and 9 give -1.
                return (tag1.getId() == tag2.getId() ? 0 : (tag1.getId() < tag2.getId() ? -1 : 1));
            }
        });

        for(final Tag tag : mLoadedTags){
            final CheckBox checkBox = new CheckBox(getActivity());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            StateListDrawable states = new StateListDrawable();
            GradientDrawable checked = (GradientDrawable) loadCheckboxResource(R.xml.checked_checkbox);
            GradientDrawable unchecked = (GradientDrawable) loadCheckboxResource(R.xml.unchecked_checkbox);
            checked.setColor(mGlobalPreferences.getCorporateColor());
            unchecked.setColor(mGlobalPreferences.getBackgroundColor());
            // A negative attribute marks the not-checked state, so checked boxes fill with the
            // corporate color and unchecked ones with the background color.
            states.addState( new int[] { android.R.attr.state_checked }, checked );
            states.addState( new int[] { -android.R.attr.state_checked }, unchecked );
            checkBox.setLayoutParams(params);
            checkBox.setTextColor(mGlobalPreferences.getCorporateColor());
            checkBox.setButtonDrawable(android.R.color.transparent);
            checkBox.setText(tag.getName());
            checkBox.setTag(tag);
            // With no button image, the background state list alone shows whether a box is
            // checked.
            checkBox.setButtonDrawable(null);
            checkBox.setBackgroundDrawable(states);
            // The box is checked before its listener is attached, so restoring a saved selection
            // never triggers the limit alert.
            if(containsTag(userTags, tag.getId())){
                checkBox.setChecked(true);
            }
            setCheckboxTextColor(checkBox);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean status) {
                    // The listener runs after the change, so the count already includes this box.
                    // Example: with three checked, checking a fourth gives 4 > 3, shows the alert
                    // and unchecks it; that uncheck fires the listener again with status false,
                    // which only recolors the text.
                    if(status == true && getSelectedTagsCount() > MAX_SELECTED_TAG_COUNT){
                        Utils.alert(Utils.str(R.string.selectOnlyThreeTags, getActivity()), Utils.str(R.string.ok, getActivity()), null, getActivity());
                        btn.setChecked(false);
                    }
                    setCheckboxTextColor(checkBox);
                }
            });

            mTagsCheckBoxes.addView(checkBox);
        }
    }

    /**
     * A null list means nothing is preselected; parseInt would throw on non-numeric text, but
     * stored ids come from String.valueOf of int ids.
     */
    private boolean containsTag(List<String> tags, int tagId) {
        if(tags != null){
            for(String tag : tags){
                if(Integer.parseInt(tag) == tagId){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every child is a CheckBox because fillCheckBoxes adds nothing else to this layout.
     */
    private int getSelectedTagsCount() {
        int ret = 0;
        for(int i = 0; i < mTagsCheckBoxes.getChildCount(); i++){
            CheckBox child = (CheckBox) mTagsCheckBoxes.getChildAt(i);
            if(child.isChecked()){
                ret++;
            }
        }
        return ret;
    }

    private void showSearchedTags() {
        // Reuses the my-tags layout and only swaps the header text and the preselected ids.
        setVisibleLayout(mTagsLayout);
        mSaveCurrentLinear = mTagsLayout;
        mContentScrollView.scrollTo(0, 0);

        TextView headerText = (TextView) mTagsLayout.findViewById(R.id.title);
        headerText.setText(R.string.searchedTagsTitle);
        mTagsCheckBoxes = (FlowLayout) mTagsLayout.findViewById(R.id.checkBoxes);

        fillCheckBoxes(mUserProfile.getSearchTags());

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a valid selection it advances with showNextPage and then binds the plain next
                // handler.
                if(saveTags(false)){
                    showNextPage();
                    mNextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showNextPage();
                        }
                    });
                }
            }
        });

    }

    private void showProfilePicture() {
        setVisibleLayout(mImageContent);
        mSaveCurrentLinear = mImageContent;
        // Looks up the image layout again from the fragment's current view and replaces the field.
        mImageContent = (LinearLayout) getView().findViewById(R.id.imageContent);
        TextView header = (TextView) mImageContent.findViewById(R.id.profilImageHeader);
        header.setTextColor(mGlobalPreferences.getContentTextColor());

        TextView edit = (TextView) mImageContent.findViewById(R.id.editImageText);
        edit.setTextColor(mGlobalPreferences.getCorporateColor());

        Profile currentProfile = mSession.getLoginData().getProfile();
        mUserIcon = ((RoundedImageView) getView().findViewById(R.id.userIcon));

        mUserIcon.setBorderColor(mGlobalPreferences.getCorporateColor());

        LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
        // A tile built from the logged-in profile's names is the placeholder until the cached
        // photo URL loads.
        Bitmap letterTile = tileProvider.getLetterTile(currentProfile.getFirstName(), currentProfile.getLastName());

        mUserIcon.setCachedImagePlaceholder(letterTile);
        mUserIcon.setCachedImageUrl(currentProfile.getPhoto());
        mUserIcon.commitCachedImage();

        View imageContent = getView().findViewById(R.id.imageWrapper);
        imageContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = null;
                // ACTION_OPEN_DOCUMENT exists from API 19; older systems use ACTION_PICK on
                // MediaStore images. Both results come back under IMAGE_PICKER_SELECT.
                if (Build.VERSION.SDK_INT < 19) {
                    i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    i.setType("image/*");
                    startActivityForResult(i, IMAGE_PICKER_SELECT);
                } else {
                    i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.setType("image/*");
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(i, IMAGE_PICKER_SELECT);
                }
            }
        });
    }

    // This method converts uri to real path. It uses only on Android >= 4.4
    private String realFile(Uri uri) {
        // Document ids have the form type:number, so everything after the first colon is kept, for
        // example "image:42" gives "42"; with no colon, indexOf returns -1 and the whole id is
        // kept.
        String documentId = DocumentsContract.getDocumentId(uri);
        String id = documentId.substring(documentId.indexOf(':') + 1);
        String[] column = { MediaStore.Images.Media.DATA };
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = getActivity().getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{ id }, null);

        // An empty result means no matching MediaStore row; the caller checks for it and keeps the
        // original URI.
        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }

        cursor.close();

        return filePath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String fp;
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, leaving the icon and mBitImage unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IMAGE_PICKER_SELECT:
                    // Processing the picked image
                    GalleryAccess gallery = new GalleryAccess(getActivity());
                    mUriImage = gallery.getUriImage(data);

                    // On API 19 and up, the picked content URI is swapped for a file URI built
                    // from the real path, which is what the crop intent receives; if the lookup
                    // finds nothing, the content URI is kept.
                    if (Build.VERSION.SDK_INT >= 19 && mUriImage != null) {
                        // mUriImage variable converts to path and then to uri again.
                        fp = realFile(mUriImage);
                        if (fp != null && !fp.isEmpty()) {
                            mUriImage = Uri.fromFile(new File(fp));
                        }
                    }

                    if (mUriImage == null) {
                        Log.e(TAG, "Can't not open image path.");
                    } else {
                        // If no crop activity was started, the picked image is loaded directly and
                        // becomes both the icon and the upload bitmap.
                        if (!doCrop()) {
                            mBitImage = gallery.loadBitmap(data, -1);
                            mUserIcon.setImageBitmap(mBitImage);
                        }
                    }

                    break;
                case CROP_IMAGE:
                    // Reads the same path that doCrop passed as EXTRA_OUTPUT; if no file is there,
                    // the earlier picture stays.
                    File file = new File(Environment.getExternalStorageDirectory()
                            + "/mea_temporary_cropped_member_photo.png");
                    if (file.exists()) {
                        fp = file.getAbsolutePath();
                        mBitImage = BitmapFactory.decodeFile(fp);
                        mUserIcon.setImageBitmap(mBitImage);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts the activities able to handle the intent; zero means no crop app is installed.
     */
    private int checkCrop(Intent cropIntent) {
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(cropIntent, 0);
        return list.size();
    }

    /**
     * Returns true once a crop activity has been started and its result will arrive under
     * CROP_IMAGE; false sends the caller to its uncropped fallback.
     */
    private boolean doCrop() {

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(mUriImage, "image/*");

        if (checkCrop(cropIntent) == 0) {
            Log.d(TAG, "no service for crop on device");
            return false;
        }

        if (checkCrop(cropIntent) >= 1) {
            cropIntent.putExtra("crop", true);
            // aspect ratio of x and y, here 1:1
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            // With return-data false, the crop app writes a PNG to the EXTRA_OUTPUT file instead
            // of putting the image in the result intent.
            cropIntent.putExtra("outputFormat", "PNG");
            cropIntent.putExtra("scale", false);
            cropIntent.putExtra("return-data", false);

            sMemberPhotoTemp = new File(Environment.getExternalStorageDirectory(),
                    "/mea_temporary_cropped_member_photo.png");

            try {
                // createNewFile returns false when the file already exists, which is not treated
                // as an error, so a leftover file is simply overwritten.
                sMemberPhotoTemp.createNewFile();
            } catch (IOException ex) {
                Log.e("Can't write File", ex.getMessage());
                return false;
            }

            Uri uri = Uri.fromFile(sMemberPhotoTemp);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(cropIntent, CROP_IMAGE);
        }

        return true;
    }

    private void showSettings() {
        // Only the settings layout is left visible.
        setVisibleLayout(mSettingsLayout);
        mSaveCurrentLinear = mSettingsLayout;
        ((TextView) mTagsLayout.findViewById(R.id.title)).setText("");

        // Setup text/header color
        TextView chatTitle = (TextView) getView().findViewById(R.id.chatTitle);
        chatTitle.setTextColor(mGlobalPreferences.getContentTextColor());

        TextView emailTitle = (TextView) getView().findViewById(R.id.emailTitle);
        emailTitle.setTextColor(mGlobalPreferences.getContentTextColor());

        // Get layouts
        View chatLayout = getView().findViewById(R.id.chatLayout);
        View emailLayout = getView().findViewById(R.id.emailLayout);

        TextView note = (TextView) getView().findViewById(R.id.settingsNote);
        note.setTextColor(mGlobalPreferences.getContentTextColor());

        // Add check mark to each checkbox
        CheckBox chatCheckbox = (CheckBox) getView().findViewById(R.id.chatCheckbox);
        setupCheck(chatCheckbox);

        CheckBox emailCheckbox = (CheckBox) getView().findViewById(R.id.emailCheckbox);
        setupCheck(emailCheckbox);

        // Add border color to top/bottom layout
        setupBorderColor(R.id.chatTopBorder);
        setupBorderColor(R.id.chatBottomBorder);
        setupBorderColor(R.id.emailTopBorder);
        setupBorderColor(R.id.emailBottomBorder);

        // Show/hide layouts
        if(!mGlobalPreferences.getChatEnabled()){
            chatLayout.setVisibility(View.GONE);
        }

        if(!mGlobalPreferences.getUserProfileEmailEnabled()){
            emailLayout.setVisibility(View.GONE);
        }else if(mGlobalPreferences.getChatEnabled()){
            View emailBorderTop = getView().findViewById(R.id.emailTopBorder);
            emailBorderTop.setVisibility(View.GONE);
        }

        // SETTINGS is always added last in the route, so this handler ends the wizard directly
        // after copying the two checkbox values into the profile.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    loadRadioButtonValues();
                    finish();
            }
        });
    }

    private void setupBorderColor(int resID) {
        View view = getView().findViewById(resID);
        // Reads the divider color from the GlobalPreferences singleton and not from the
        // mGlobalPreferences field.
        view.setBackgroundColor(GlobalPreferences.getInstance().getListItemDividerColor());
    }

    private void setupCheck(CheckBox v){
        v.setCompoundDrawablesWithIntrinsicBounds(Utils.checkboxStyle(getActivity(), mGlobalPreferences.getCorporateColor()), null, null, null);
        v.setTextColor(mGlobalPreferences.getContentTextColor());
    }

    private void postSettings() {

        // PNG is lossless, so the quality value 100 has no effect; the bytes are sent as a Base64
        // string in the profile's photo field.
        if (mBitImage != null){
            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            mBitImage.compress(Bitmap.CompressFormat.PNG, 100, bao);

            byte[] ba = bao.toByteArray();
            mUserProfile.setPhoto(new String(Base64.encodeBase64(ba)));

        } else {
            mUserProfile.setPhoto(null);
        }

        final SetupRequest sr = new SetupRequest();
        sr.setCallback(new RequestWithCallback.Callback() {
            @Override
            public void callback() {
                try {
                    // login() logs out on a failed response, so the user is asked to log in again.
                    if (!Session.getInstance().login(sr.get())) {
                        // A false result from login only shows a status message here.
                        displayStatusMessage(mResources.getString(R.string.setupSaveError));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Can not save user settings: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
        // The profile sent here holds every answer collected during the wizard; finish opens the
        // start page as soon as this method returns.
        sr.execute(mUserProfile);
    }

    private void loadRadioButtonValues() {
        mUserProfile.setChat(loadRadioButtonValue(R.id.chatCheckbox));
        mUserProfile.setEmailFlag(loadRadioButtonValue(R.id.emailCheckbox));
    }

    private String loadRadioButtonValue(int radioId) {
        CheckBox cb = ((CheckBox) getView().findViewById(radioId));
        // A checkbox is stored as the yesTag or noTag resource string, not as a boolean.
        return cb.isChecked() ? getActivity().getString(R.string.yesTag) : getActivity().getString(R.string.noTag);
    }

    /**
     * Declaration order is not used for navigation; only the order of mUsedPages matters.
     */
    private enum PageType {
        LOGIN, INTRO, PASSWORD, MY_TAGS, SEARCHED_TAGS, PICTURES, SETTINGS
    }

    /**
     * Hides all five layouts and then shows one; the argument must be non-null, so updateView
     * works only after some page has been shown.
     */
    private void setVisibleLayout(LinearLayout layout) {
        mIntroLayout.setVisibility(View.GONE);
        mPasswordLayout.setVisibility(View.GONE);
        mTagsLayout.setVisibility(View.GONE);
        mImageContent.setVisibility(View.GONE);
        mSettingsLayout.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
    }

    public void updateView() {
        setVisibleLayout(mSaveCurrentLinear);
    }

    private void finish() {

        // The password is stored locally only when the password page was part of the route.
        if(!mGlobalPreferences.getSkipPasswordEnabled()){
            MeaUserManager.getInstance().getCurrentUserPreferences().setUserPassword(mUserProfile.getPassword());
        }
        postSettings();
        // The temporary crop file is deleted after postSettings, since by then the picture is held
        // in mBitImage.
        if (sMemberPhotoTemp != null && sMemberPhotoTemp.exists()){
            sMemberPhotoTemp.delete();
        }
        goToStartPageFragment();
    }

    private void goToStartPageFragment() {
        MainMenuFragment.setupMenu();
        StartPageFragment startPageFragment = new StartPageFragment();
       getFragmentManager().beginTransaction().replace(R.id.mainView, startPageFragment).commit();
    }

    private void goToLoginPage() {
        // Logs out before the login fragment replaces this one, so the user starts again from a
        // fresh login.
        mSession.logout();
        LoginFragment loginFragment = new LoginFragment();
       getFragmentManager().beginTransaction().replace(R.id.mainView, loginFragment).commit();
    }

    @Override
    public void onPause() {
        // Clears the listener while paused, so back presses no longer reach this wizard.
        mActivity.setBackButtonListener(null);
        super.onPause();
    }

    @Override
    public void backButtonPressed() {
        // The activity's back listener and handleBackButton both lead to the same step back.
        showPreviousPage();
    }

    @Override
    public String getName() {
        return SetupFragment.mName;
    }

    @Override
    public void setName(String name) {
        SetupFragment.mName = name;
    }
}
