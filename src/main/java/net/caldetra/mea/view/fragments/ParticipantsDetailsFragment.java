/*
 * Shows the profile of one stored person. The constructor or initDeepLinkParams loads the Person
 * by ID and prepares the data the screen needs: the tag catalogue, the logged-in user's search
 * tags, whether the person is the logged-in user, and the display density. onStart then fills the
 * inflated layout with the header images, title, name, tags, text fields and check-in location. It
 * also shows chat, email and lead buttons only when preferences, session state and the self check
 * all allow them. When no person was found, onStart reports an error instead, and back navigation
 * falls back to the participant list when the back stack is empty.
 */
package net.caldetra.mea.view.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.entity.json.login.Profile;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.model.greenDao.Tag;
import net.caldetra.mea.model.greenDao.TagDao;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.LinkMovementToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.CachedImageView;
import net.caldetra.mea.view.customViews.FlowLayout;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageView;

public class ParticipantsDetailsFragment extends MeaFragment {
    private static final String TAG = "ParticipantsDetailsFragment";
    /**
     * When true, onCreateView tells ParticipantsFragment through its static setter; only
     * setComingFromParticipantsListTrue sets it, while the constructors and initDeepLinkParams
     * reset it to false.
     */
    private boolean mComingFromParticipantsList;
    /**
     * Static, so every instance of this class reads and writes the same name through getName and
     * setName.
     */
    private static String mName;
    /**
     * Null when no person with the requested ID is stored; onStart then takes the error branch.
     */
    private Person mDisplayedParticipant;
    /**
     * True when the displayed person's ID equals the logged-in member ID; it hides the chat, email
     * and lead buttons.
     */
    private boolean mIsMyself;
    /**
     * All stored tags ordered by ID; getTagName maps an ID to its name from here, and the tag
     * section is shown only when this is non-null.
     */
    private List<Tag> mTagList;
    /**
     * The logged-in user's search tags as strings, or null when logged out; tag IDs are converted
     * to strings before being looked up here.
     */
    private List<String> mOwnSearchTags;
    /**
     * Display density used to turn the 10-unit tag padding into pixels, e.g. density 2.0 gives 20
     * px.
     */
    private float mDensity;
    /**
     * Assigned in onStart only when the tag section is visible; addTag writes into it.
     */
    private FlowLayout mTagLayout;

    /**
     * Leaves the participant null, so initDeepLinkParams must load one before onStart or the error
     * message is shown.
     */
    public ParticipantsDetailsFragment() {
        mComingFromParticipantsList = false;
    }

    /**
     * Loads the person and the data derived from it; it relies on the inherited mDaoSession and
     * mActivity already being usable at construction time.
     */
    public ParticipantsDetailsFragment(String participantID) {
        mComingFromParticipantsList = false;
        mDisplayedParticipant = mDaoSession.getPersonDao().load(participantID);
        mTagList = initTagList();
        mOwnSearchTags = initSearchedTags();
        // The null check comes first because checkMyself reads the participant's ID.
        mIsMyself = mDisplayedParticipant != null && checkMyself();
        mDensity = mActivity
                .getResources()
                .getDisplayMetrics()
                .density;
    }

    /**
     * Must be called before the view is created, because onCreateView reads the flag.
     */
    public void setComingFromParticipantsListTrue() {
        mComingFromParticipantsList = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // set flag in participants fragment to be able to do the back navigation properly
        if (mComingFromParticipantsList) {
            ParticipantsFragment.setBackFromEventDetailsTrue();
        }

        // Inflated without attaching to the container; the background is colored from preferences.
        View view = inflater.inflate(R.layout.participants_detail, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        return view;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        // if menu is not available yet. initialize it. this is necessary when the user is coming via deep link from browser to e.g. an event detail screen
        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }
        enableBackButton();

        // Every view fill below needs a loaded person; otherwise only the error at the end is
        // shown.
        if (mDisplayedParticipant != null) {
            // load data
            String name = mDisplayedParticipant.getFirstname()
                    + " "
                    + mDisplayedParticipant.getLastname();
            // The screen name carries the full name, e.g. "Member Detail " followed by first name,
            // a space and last name.
            mGoogleAnalytics.trackScreen("Member Detail " + name, mActivity.getApplicationContext());
            setTitle(name);

            // user picture
            RoundedImageView ivParticipantIcon = (RoundedImageView) getView().findViewById(R.id.participantIcon);
            // set border color
            ivParticipantIcon.setBorderColor(mGlobalPreferences.getCorporateColor());

            // The letter tile built from first and last name is the placeholder, and it stays
            // visible when profile pictures are disabled because no URL is set then;
            // commitCachedImage applies placeholder and URL together.
            LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
            Bitmap bmpLetterTile = tileProvider.getLetterTile(mDisplayedParticipant.getFirstname(), mDisplayedParticipant.getLastname());
            ivParticipantIcon.setCachedImagePlaceholder(bmpLetterTile);
            if (mGlobalPreferences.getUserProfilePictureEnabled()) {
                ivParticipantIcon.setCachedImageUrl(mDisplayedParticipant.getThumbnailPath());
            }
            ivParticipantIcon.commitCachedImage();

            // get imageview from xml
            CachedImageView ivBlurImage = (CachedImageView) getView().findViewById(R.id.blurImage);
            // set placeholder drawable
            Bitmap bmpBlurImage = tileProvider.getLetterTile(mDisplayedParticipant.getFirstname(), mDisplayedParticipant.getLastname(), Color.GRAY);
            ivBlurImage.setCachedImagePlaceholder(bmpBlurImage);
            if (mGlobalPreferences.getUserProfilePictureEnabled()) {
                ivBlurImage.setBrightness(true);
                ivBlurImage.setBlur(25.0F);
                ivBlurImage.setCachedImageUrl(mDisplayedParticipant.getFotoPath());
            }
            ivBlurImage.commitCachedImage();

            // title
            String title = mDisplayedParticipant.getTitle();
            // A title stored as the literal text "null" or as an empty string counts as absent and
            // the view is hidden.
            boolean isTitleVisible = !(title.equals("null") || title.equals(""));
            TextView tvTitle = ((TextView) getView().findViewById(R.id.participantTitle));
            if (isTitleVisible) {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(title);
                // Title and name use the background color as their text color.
                tvTitle.setTextColor(mGlobalPreferences.getBackgroundColor());
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            // name
            TextView tvName = ((TextView) getView().findViewById(R.id.participantName));
            tvName.setText(name);
            tvName.setTextColor(mGlobalPreferences.getBackgroundColor());

            // display tags if they are available
            boolean isTagLayoutVisible = mGlobalPreferences.getMatchmakingEnabled() && mSession.isLoggedIn();
            isTagLayoutVisible = isTagLayoutVisible && mTagList != null;
            if (isTagLayoutVisible) {
                // get tag container from layout xml
                mTagLayout = (FlowLayout) getView().findViewById(R.id.tagView);
                mTagLayout.setVisibility(View.VISIBLE);
                // add tags
                if (mDisplayedParticipant.getOwnTag1() != -1) {
                    addTag(mDisplayedParticipant.getOwnTag1());
                }
                if (mDisplayedParticipant.getOwnTag2() != -1) {
                    addTag(mDisplayedParticipant.getOwnTag2());
                }
                if (mDisplayedParticipant.getOwnTag3() != -1) {
                    addTag(mDisplayedParticipant.getOwnTag3());
                }
            }

            // position
            fillText(mDisplayedParticipant.getCompanyPosition(), R.id.positionTitle, R.id.participantCompanyPosition);

            // city
            fillText(mDisplayedParticipant.getCity(), R.id.cityTitle, R.id.city);

            // description
            fillDescription(mDisplayedParticipant.getDesc(), R.id.descriptionTitle, R.id.description);

            // location icon, title and text
            fillLocation();

            // send chat message
            displayChatButton();

            // send email
            displayEmailButton();

            // save lead (if active)
            displayLeadButton();

            // company
            if (mGlobalPreferences.getUserProfileCompanyEnabled()) {
                fillText(mDisplayedParticipant.getCompany(), R.id.companyTitle, R.id.participantCompany);
            }
        } else {
            // The person ID was not found in the database.
            errorHandling(R.string.participantNotExists);
        }


        // The parent onStart runs only after all views are filled.
        super.onStart();
    }

    /**
     * Works like fillText but formats the text with Utils.prepareContent and makes links clickable
     * through LinkMovementToWebView with this fragment's manager; empty or "null" text leaves the
     * views untouched.
     */
    private void fillDescription(String desc, int titleResId, int textViewResId) {
        boolean isVisible = !(desc.equals("null") || desc.equals(""));
        if (isVisible) {
            TextView tvCompanyDesc = (TextView) getView().findViewById(titleResId);
            tvCompanyDesc.setVisibility(View.VISIBLE);
            tvCompanyDesc.setTextColor(mGlobalPreferences.getLighterContentTextColor());

            TextView tvCompanyDescContent = (TextView) getView().findViewById(textViewResId);
            tvCompanyDescContent.setVisibility(View.VISIBLE);
            tvCompanyDescContent.setText(Utils.prepareContent(desc));
            tvCompanyDescContent.setTextColor(mGlobalPreferences.getContentTextColor());
            tvCompanyDescContent.setLinkTextColor(mGlobalPreferences.getCorporateColor());
            tvCompanyDescContent.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));

        }
    }

    /**
     * Reveals the caption and the value only when the text is neither "null" nor empty, coloring
     * the caption lighter than the value.
     */
    private void fillText(String text, int titleResId, int textViewResId) {
        boolean isVisible = !(text.equals("null") || text.equals(""));
        if (isVisible) {
            TextView tvTitle = (TextView) getView().findViewById(titleResId);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setTextColor(mGlobalPreferences.getLighterContentTextColor());

            TextView tvDesc = (TextView) getView().findViewById(textViewResId);
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(text);
            tvDesc.setTextColor(mGlobalPreferences.getContentTextColor());
        }
    }

    /**
     * A check-in value of "0" means the person is not checked in; any other value reveals icon,
     * caption and text in the lighter color, and the icon drawable is tinted with MULTIPLY.
     */
    private void fillLocation() {
        ImageView ivLocationIcon = (ImageView) getView().findViewById(R.id.locationIcon);
        TextView tvLocationTitle = (TextView) getView().findViewById(R.id.inLocationTitle);
        TextView tvLocation = (TextView) getView().findViewById(R.id.inLocationText);
        // check if person has checked in in a marker
        if (!mDisplayedParticipant.getCheckin().equals("0")) {
            tvLocationTitle.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            tvLocation.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            ivLocationIcon.setVisibility(View.VISIBLE);
            tvLocationTitle.setVisibility(View.VISIBLE);
            tvLocation.setVisibility(View.VISIBLE);
            ivLocationIcon.getDrawable().setColorFilter(mGlobalPreferences.getLighterContentTextColor(), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    protected void handleBackButton() {
        // if back stack is equal to 0 that means we have not changed fragment. Else we came
        // from another fragment.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // we came from outside of the app.
            mActivity.changeFragment(new ParticipantsFragment(), false);
        } else {
            // call super
            super.handleBackButton();
        }
    }

    /**
     * Visible only for members of the lead group looking at someone else; a click opens the lead
     * survey for this person.
     */
    private void displayLeadButton() {
        boolean isVisible = mSession.isInLeadGroup() && !mIsMyself;

        LinearLayout llLeadButton = (LinearLayout) getView().findViewById(R.id.leadButton);
        if (isVisible) {
            llLeadButton.setVisibility(View.VISIBLE);

            // set on click listener
            llLeadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSurvey();
                }
            });

            // evaluate font color
            MeaRegularTextView tvLeadButton = (MeaRegularTextView) getView().findViewById(R.id.leadText);
            tvLeadButton.setTextColor(mGlobalPreferences.getCorporateColor());
        } else {
            llLeadButton.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the main view and pushes the transaction under the survey's class name, so back
     * returns to this profile.
     */
    private void goToSurvey() {
        // create leadsurvey fragment with instance of a person object
        LeadSurveyFragment leadSurvey = new LeadSurveyFragment(mDisplayedParticipant);
        getFragmentManager().beginTransaction().replace(R.id.mainView, leadSurvey).addToBackStack(LeadSurveyFragment.class.getName()).commit();
    }

    /**
     * The email button needs four things: email enabled in preferences, a logged-in session,
     * another person, and an email flag equal to the emailActiveTag string resource.
     */
    private void displayEmailButton() {
        boolean isEmailVisible = mGlobalPreferences.getUserProfileEmailEnabled();
        isEmailVisible = isEmailVisible && mSession.isLoggedIn();
        isEmailVisible = isEmailVisible && !mIsMyself;
        isEmailVisible = isEmailVisible && mDisplayedParticipant.getEmailAllowed().contentEquals(getString(R.string.emailActiveTag));

        View emailButton = getView().findViewById(R.id.emailButton);

        if (isEmailVisible) {
            emailButton.setVisibility(View.VISIBLE);

            // send mail intent on click
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_SENDTO with a mailto URI limits the chooser to apps that can send
                    // mail to the person's address.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.fromParts("mailto", mDisplayedParticipant.getEmail(), null));
                    startActivity(Intent.createChooser(intent, "Mail"));
                }
            });

            // set colors dynamically
            TextView tvEmailText = (TextView) getView().findViewById(R.id.emailButtonText);
            tvEmailText.setTextColor(mGlobalPreferences.getCorporateColor());

            ImageView tvEmailIcon = (ImageView) getView().findViewById(R.id.emailButtonIcon);
            tvEmailIcon.getDrawable().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.MULTIPLY);

            // The contacts caption is shared with the chat button; either button being shown makes
            // it visible, and neither hides it.
            TextView tvContactsTitle = (TextView) getView().findViewById(R.id.contactsTitle);
            tvContactsTitle.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            tvContactsTitle.setVisibility(View.VISIBLE);
        } else {
            emailButton.setVisibility(View.GONE);
        }
    }

    /**
     * The chat button needs five things: chat allowed by the person, chat enabled globally, a
     * logged-in session, another person, and a login profile whose chat flag is "yes".
     */
    private void displayChatButton() {
        Profile profile = null;
        if (mSession.getLoginData() != null && mSession.getLoginData().getProfile() != null) {
            profile = mSession.getLoginData().getProfile();
        }
        boolean isChatVisible = mDisplayedParticipant.getChatAllowed().equals(getString(R.string.yesTag));
        isChatVisible = isChatVisible && mGlobalPreferences.getChatEnabled();
        isChatVisible = isChatVisible && mSession.isLoggedIn();
        isChatVisible = isChatVisible && !mIsMyself;
        // The profile null check comes before getChat, so a missing profile just hides the button.
        isChatVisible = isChatVisible && profile != null && profile.getChat().equals("yes");

        View chatButton = getView().findViewById(R.id.chatButton);
        if (isChatVisible) {
            chatButton.setVisibility(View.VISIBLE);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the chat with this person's ID and full name, pushed under "chat
                    // overview" so back returns here.
                    ChatDetailFragment chatDetail = new ChatDetailFragment();
                    chatDetail.setReceiverID(mDisplayedParticipant.getID());
                    chatDetail.setReceiverName(mDisplayedParticipant.getFirstname() + " " + mDisplayedParticipant.getLastname());

                    getFragmentManager().beginTransaction().replace(R.id.mainView, chatDetail).addToBackStack("chat overview").commit();
                }
            });

            // evaluate color for chat text and icon
            TextView tvContactsIcon = (TextView) getView().findViewById(R.id.chatButtonText);
            tvContactsIcon.setTextColor(mGlobalPreferences.getCorporateColor());

            ImageView iconImage = (ImageView) getView().findViewById(R.id.chatButtonIcon);
            iconImage.getDrawable().setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.MULTIPLY);

            TextView tvContactsTitle = (TextView) getView().findViewById(R.id.contactsTitle);
            tvContactsTitle.setTextColor(mGlobalPreferences.getLighterContentTextColor());
            tvContactsTitle.setVisibility(View.VISIBLE);
        } else {
            chatButton.setVisibility(View.GONE);
        }
    }

    /**
     * Short-circuits on the login check, so the login profile is read only while logged in.
     */
    private boolean checkMyself() {
        return mSession.isLoggedIn() && mDisplayedParticipant.getID().equals(mSession.getLoginData().getProfile().getMemberId());
    }

    /**
     * Splits the link data on "/" and treats the second segment as the person ID, e.g. "member/42"
     * loads "42". The method returns false only when there is no second segment. An unknown ID
     * still returns true with a null person, so onStart shows the error.
     */
    @Override
    public boolean initDeepLinkParams(String data) {
        boolean result = false;
        String[] segments = data.split("/");
        if (segments.length > 1) {
            mComingFromParticipantsList = false;
            mDisplayedParticipant = mDaoSession.getPersonDao().load(segments[1]);
            if (mDisplayedParticipant == null) {
                result = true;
            } else {
                mTagList = initTagList();
                mOwnSearchTags = initSearchedTags();
                mIsMyself = checkMyself();
                mDensity = mActivity
                        .getResources()
                        .getDisplayMetrics()
                        .density;
                result = true;
            }
        }
        return result;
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
     * Adds one tag chip with 10 × density horizontal padding, e.g. 30 px at density 3. The tag ID
     * doubles as the view ID, so a tag already in the layout is not added twice.
     */
    private void addTag(int id) {
        // horizontal padding of the tag
        int paddingLeft = (int) (10 * mDensity);
        // tag is already present?
        if (mTagLayout.findViewById(id) == null) {
            // create tag view
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            TextView tvTag = new TextView(mActivity);
            tvTag.setLayoutParams(layoutParams);
            tvTag.setPadding(paddingLeft, 0, paddingLeft, 0);
            // getDimension already returns pixels, so the size is set in pixel units to avoid
            // scaling it a second time.
            tvTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.participantDetailTagTextSize));
            tvTag.setText(getTagName(id));
            tvTag.setGravity(Gravity.CENTER);
            tvTag.setSingleLine(true);
            tvTag.setEllipsize(TextUtils.TruncateAt.END);
            tvTag.setTextColor(Color.WHITE);
            tvTag.setBackgroundResource(R.drawable.tag_background);
            tvTag.setId(id);

            // The cast requires tag_background to be a shape drawable; its fill color marks the
            // tag state.
            GradientDrawable drawable = ((GradientDrawable) tvTag.getBackground());

            // if user have searched for this tag
            if (isTagSearchedFor(id)) {
                tvTag.setTextColor(Color.BLACK);
                drawable.setColor(Color.WHITE);
            } else {
                drawable.setColor(Color.TRANSPARENT);
            }

            // add tag to tag layout
            mTagLayout.addView(tvTag);
        }
    }

    /**
     * Linear scan over the catalogue; it returns an empty string when the ID is unknown.
     */
    private String getTagName(int id) {
        String result = "";
        for (Tag tag : mTagList) {
            if (tag.getId() == id) {
                result = tag.getName();
                break;
            }
        }
        return result;
    }

    private boolean isTagSearchedFor(int id) {
        // Search tags are stored as strings, so ID 7 is looked up as "7"; the result is false when
        // logged out and the list is null.
        return (mOwnSearchTags != null && mOwnSearchTags.contains(Integer.toString(id)));
    }

    private List<Tag> initTagList() {
        // load tags from database
        TagDao tagDao = mDaoSession.getTagDao();
        // Ascending ID order.
        return tagDao.queryBuilder().orderAsc(TagDao.Properties.Id).list();
    }

    /**
     * Null when logged out, which isTagSearchedFor treats as no searched tags.
     */
    private List<String> initSearchedTags() {
        List<String> result = null;
        if (mSession.isLoggedIn()) {
            result = mSession.getLoginData().getProfile().getSearchTags();
        }
        return result;
    }
}
