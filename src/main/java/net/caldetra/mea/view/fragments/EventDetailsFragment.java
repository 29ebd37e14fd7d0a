/*
 * Shows the details of one event, tied to a schedule block and its day, and lets the user act on
 * it: rate it, take a survey, ask a question, write a note, open documents, view speakers and add
 * or remove the block from their own schedule. The event, block and day are loaded from the
 * greenDAO session, either by the id constructor or by initDeepLinkParams, before the fragment
 * starts. onStart looks up the views, registers the fragment as a network listener, requests the
 * event survey and then runs each prepare method to fill the screen. When survey or offline data
 * arrives, onNetworkTaskFinished reloads the event from the database and runs the prepare methods
 * again, so each of them must tolerate being called repeatedly.
 */
package net.caldetra.mea.view.fragments;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.model.greenDao.DocumentDao;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakersDao;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.util.LetterTileProvider;
import net.caldetra.mea.util.LinkMovementToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.MyScheduleHelper;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.comparators.SpeakerComparator;
import net.caldetra.mea.util.manager.MeaUserManager;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.customViews.Button;
import net.caldetra.mea.view.customViews.MeaRegularTextView;
import net.caldetra.mea.view.customViews.RoundedImageView;

/**
 * Implements NetworkControllerListener so that survey, offline-data and rating replies from the
 * network controller come back to this fragment between onStart and onDestroyView.
 */
public class EventDetailsFragment extends MeaFragment implements NetworkControllerListener{

    private static final String TAG = "EventDetailsFragment";

    /**
     * Static, so the name set on one instance is the name returned by every instance of this
     * fragment.
     */
    private static String mName;

    /**
     * Kept apart from mEvent because reloads after network updates and the speaker query look the
     * event up by this id.
     */
    private long mEventID;

    private LinearLayout mSpeakersLayout;
    private TextView mBlockTimeTv;
    private TextView mBlockNameTv;
    private TextView mBlockDescriptionTv;
    private Button mMakeNoteButton;
    private Button mQuestionButton;
    private Resources mResources;
    private Button mShowDocumentsButton;
    private Button mVotingButton;
    private TextView mRatedEventText;
    private RatingBar mRatingBar;
    private RelativeLayout mRatingBarLayout;
    private View mButtonsTopDivider;

    private Block mBlock;
    private Day mDay;
    private Event mEvent;
    /**
     * Set through setComingFromListTrue before the fragment is shown; read in onCreateView to tell
     * the opening screen that the user is returning from event details.
     */
    private boolean mComingFromList = false;
    private boolean mComingFromMySchedule = false;

    public EventDetailsFragment() {}

    /**
     * Loads the event and block by id at construction, so mDaoSession must already be usable.
     * blockID must name a stored block, since its day is read straight away.
     */
    public EventDetailsFragment(long eventID, long blockID) {
        mEventID = eventID;
        mEvent = mDaoSession.getEventDao().load(eventID);
        mBlock = mDaoSession.getBlockDao().load(blockID);
        mDay = mBlock.getDay();
    }

    /**
     * Only inflates the layout here; filling it waits for onStart, once getView() returns the
     * inflated tree.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG , "onCreateView");
        mResources = getResources();

        // Hands the day to the list screen that opened this one, so that screen knows it is being
        // returned to from details and which day to show.
        if (mComingFromList) {
            ScheduleFragment.setBackFromEventDetailsTrue(mDay);
        }

        if (mComingFromMySchedule) {
            MyScheduleFragment.setBackFromEventDetailsTrue(mDay);
        }
        return inflater.inflate(R.layout.event_details,container, false);
        
    }

    // handling the backbuttons behaviour
    @Override
    protected void handleBackButton () {
        // When details were opened with nothing beneath them on the back stack, as after a deep
        // link, back goes to the schedule instead of leaving the screen.
        if (getFragmentManager().getBackStackEntryCount() == 0) { // no other screens on back stack
            ((BasicActivity) getActivity()).changeFragment(new ScheduleFragment(), false);
        }
        else { // others are on the stack
            super.handleBackButton();
        }
    }


    /**
     * The order matters: every view field is looked up before the prepare methods run, because
     * they write to those fields without checking. The listener is registered before the survey
     * request, so a fast reply still reaches onNetworkTaskFinished.
     */
    @Override
    public void onStart() {
        // only show the event if its event, block and day could be loaded
        if(mEvent != null && mBlock != null && mDay != null) {
            // fill the event fragment with content
            mGoogleAnalytics.trackScreen("Event Detail " + mEvent.getName(), getActivity().getApplicationContext());

            // The background and all colors below come from the global preferences, not from the
            // layout, so the screen follows the configured theme.
            getView().setBackgroundColor(mGlobalPreferences.getBackgroundColor());

            setTitle(mEvent.getName());
            enableMenuButton();
            enableBackButton();

            final LinearLayout eventDetailsLayout = (LinearLayout) getView().findViewById(R.id.eventDetailContent);

            // need to save the rating bar layout as a member to make it not clickable after doing a rating
            mRatingBarLayout = (RelativeLayout) getView().findViewById(R.id.ratingBarLayout);

            // the layout containing all speakers of the event
            mSpeakersLayout = (LinearLayout) getView().findViewById(R.id.speakerList);

            mButtonsTopDivider = getView().findViewById(R.id.buttonsTopBorder);
            mButtonsTopDivider.setBackgroundColor(mGlobalPreferences.getListItemDividerColor());

            mBlockTimeTv = (TextView) eventDetailsLayout.findViewById(R.id.eventDetailsTime);
            mBlockTimeTv.setTextColor(mGlobalPreferences.getCorporateColor());

            mBlockNameTv = (TextView) eventDetailsLayout.findViewById(R.id.eventDetailsName);
            mBlockNameTv.setTextColor(mGlobalPreferences.getContentTextColor());

            mBlockDescriptionTv = (TextView) eventDetailsLayout.findViewById(R.id.eventDetailsDescription);
            mBlockDescriptionTv.setLinkTextColor(mGlobalPreferences.getCorporateColor());
            mBlockDescriptionTv.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));
            mBlockDescriptionTv.setTextColor(mGlobalPreferences.getContentTextColor());

            mMakeNoteButton = (Button) getView().findViewById(R.id.makeNoteButton);
            mShowDocumentsButton = (Button) getView().findViewById(R.id.showDocumentButton);
            mQuestionButton = (Button) getView().findViewById(R.id.questionButton);

            // The voting button, rating bar and rating text are found through the activity rather
            // than the fragment view; they still have to exist in the current window when onStart
            // runs.
            mVotingButton = (Button) mActivity.findViewById(R.id.votingButton);
            mVotingButton.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

            mRatingBar = (RatingBar) getActivity().findViewById(R.id.eventRatingBar);
            // Sizes the bar to the star drawable before prepareRatingBar decides whether it is
            // shown.
            adjustRatingbarHeight(mRatingBar);

            mRatedEventText = (TextView) mActivity.findViewById(R.id.ratingBarText);
            mRatedEventText.setTextColor(mGlobalPreferences.getCorporateColor());

            // observing in case of returning survey data
            mNetworkController.addNetworkListener(this);
            // The reply comes back as EEventType.getEventSurvey and makes onNetworkTaskFinished
            // reload the event and rebuild the screen with the survey data.
            mNetworkController.handleRequest(EEventType.getEventSurvey, Long.toString(mEvent.getId()));

            // setting up rating bar
            prepareRatingBar();

            // preparing the content of the event
            prepareContent();

            // insert the speakers the list
            prepareSpeakerList();


            // do mMakeNoteButton functionality & visibility
            prepareNoteButton();

            // do mShowDocumentsButton functionality
            prepareDocumentButton();

            // do the questionbutton behaviour
            prepareQuestionButton();

            // handling the "add to my schedule" button
            createMyScheduleButton();


            //preparing voting button
            prepareVotingButton();

        }else {
            // Reached when a deep link named no stored block or the constructor's ids found
            // nothing; no views are touched in that case.
            errorHandling(R.string.eventNotExists);
        }

        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Unregisters here so that replies arriving after the views are gone are not applied to
        // them.
        mNetworkController.removeNetworkListener(this);
        super.onDestroyView();
    }

    public void setComingFromListTrue (){
        mComingFromList = true;
    }

    public void setComingFromMySchedule (){
        mComingFromMySchedule = true;
    }

    /**
     * Two kinds of reply are handled. A rating reply is a status string, and "0" counts as
     * success. A survey or offline-data reply means the database has changed.
     */
    @Override
    public void onNetworkTaskFinished(EEventType eventType, Object... data) {
        Log.d(TAG, "onNetworkTaskFinished - type: " + eventType);

        if (eventType == EEventType.postRating) {

            Log.d(TAG, (String) data[0]);

            // got return from server
            if(((String) data[0]).equals("0")) {

                // post to server was successfull, so set rating in db
                mEvent.setIsRated(true);
                EventDao eventDao = mDaoSession.getEventDao();
                // insertOrReplace stores the changed isRated flag so the rating bar stays locked
                // when the screen is opened again.
                eventDao.insertOrReplace(mEvent);
            }else {
                // post to server was NOT successfull, so dont set anything
                // INFORM USER
                displayStatusMessage("Network error. The event was not rated.");
            }
        }
        else if(eventType == EEventType.getOfflineData || eventType == EEventType.getEventSurvey) {
            // Reloads by id because the network update may have written a new Event row; the old
            // mEvent object would still hold the stale flags.
            mEvent = mDaoSession.getEventDao().load(mEventID);

            // createMyScheduleButton is not rerun here: its state does not depend on the server
            // data, and its click listener reads the schedule state live.
            prepareContent();
            prepareSpeakerList();
            prepareDocumentButton();
            prepareNoteButton();
            prepareQuestionButton();
            prepareVotingButton();
            prepareRatingBar();

            // Tells the schedule list that event data has changed, presumably so it can refresh
            // when the user goes back.
            ScheduleFragment.setEventHasChanged();
        }
    }

    /*
    * handling deep links
    * */
    @Override
    public boolean initDeepLinkParams(String sessionDetails){
        // Expects exactly two slash-separated parts, the second being the block id; for example
        // "session/42" loads block 42. The first part is not read.
        String[] sessionInfo = sessionDetails.split("/");

        // Any other number of parts sets nothing and still returns true, so onStart then reports
        // that the event does not exist.
        if (sessionInfo.length == 2){
            long blockID;
            try{
                blockID = Long.parseLong(sessionInfo[1]);
            }catch(Exception e) {
                Log.w(TAG, "initDeepLinkParams - Can not parse long values.");
                return false;
            }

            // An id of no stored block leaves the event unset; otherwise its event and day are
            // dereferenced right after.
            mBlock = mDaoSession.getBlockDao().load(blockID);
            if (mBlock == null) return true;
            mEvent = mBlock.getEvent();
            // Keeps mEventID in step with the linked event, because network reloads and the
            // speaker query use the id rather than mEvent.
            mEventID = mEvent.getId(); // safety first!
            Log.d(TAG, "initDeepLinkParams - mEvent - " + mEvent);
            mDay = mBlock.getDay();
        }
        return true;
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
     * The layout is shown only when the event allows rating. An unrated event gets a clickable
     * layout that opens the rating dialog. A rated event hides the stars and shows the performed
     * text instead.
     */
    private void prepareRatingBar(){

        if (mEvent.getEventrating()) { // rating allowed

            mRatingBarLayout.setVisibility(View.VISIBLE);

            if (!mEvent.getIsRated()) { // not rated yet
                mRatedEventText.setText(Utils.str(R.string.rate,getActivity()));
                setRatingBarColor(mRatingBar);

                mRatingBarLayout.setOnClickListener(new View.OnClickListener() { // handling Click on whole layout
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onClick");
                        showRatingDialog();
                    }
                });
            }
            else  { // dont show anything
                mRatingBar.setVisibility(View.GONE);
                // Turning off clicks matters when this runs again after a reload: a listener set
                // on an earlier pass would otherwise still open the dialog.
                mRatingBarLayout.setClickable(false); // not changable anymore
                mRatedEventText.setText(Utils.str(R.string.ratingPerformed,getActivity()));
            }
        }else {
            mRatingBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a title-less, cancelable dialog with its own rating bar, styled like the one on the
     * screen. Only the send button posts a rating; cancel and back just dismiss the dialog.
     */
    private void showRatingDialog() {
        final Dialog rankDialog = new Dialog(getActivity());
        rankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rankDialog.setContentView(R.layout.rating_dialog);
        rankDialog.setCancelable(true);
        final RatingBar ratingBar = (RatingBar) rankDialog.findViewById(R.id.dialog_ratingbar);

        adjustRatingbarHeight(ratingBar);
        setRatingBarColor(ratingBar);

        TextView cancelButton = (TextView) rankDialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankDialog.dismiss();
            }
        });

        TextView sendButton = (TextView) rankDialog.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog value is cast to int before posting, so 3.5 stars are sent as 3.
                // setRatingValue then sets the screen bar back to the full 3.5 after postRating
                // has set it to 3.
                postRating((int) ratingBar.getRating());
                rankDialog.dismiss();
                setRatingValue(ratingBar.getRating());
                // Locks the layout at once without waiting for the server's answer. The stored
                // isRated flag is set only on a "0" reply.
                mRatingBarLayout.setClickable(false);
                mRatedEventText.setText(Utils.str(R.string.ratingPerformed,getActivity()));
            }
        });

        rankDialog.show();
    }

    private void setRatingValue(float value) {
        mRatingBar.setRating(value);
    }

    /**
     * A RatingBar's progress drawable holds three layers: background, secondary progress and
     * progress. Tinting all three with SRC_ATOP keeps the star shapes and gives them the corporate
     * color. The drawable must be a LayerDrawable with at least three layers.
     */
    private void setRatingBarColor(RatingBar bar) {
        LayerDrawable stars = (LayerDrawable) bar.getProgressDrawable();
        stars.getDrawable(0).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(2).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Decodes the star drawable at the baseline density of 160 dpi, where one dp is one pixel, so
     * the bitmap height is the star's height in dp. Utils.convertDpToPixel turns that into pixels
     * for this device.
     */
    private void adjustRatingbarHeight(RatingBar bar) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inTargetDensity = 160;
        Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.star, o);
        int height = bmp.getHeight();

        // The cast requires the bar to sit directly in a RelativeLayout, both on the screen and in
        // the rating dialog layout.
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)bar.getLayoutParams();
        params.height = (int) Utils.convertDpToPixel(height);
        bar.setLayoutParams(params);
    }

    private void prepareVotingButton() {

        Log.d(TAG, "mEvent.getEventsurvey(): " + mEvent.getEventsurvey());

        // Resets greenDAO's cached to-many list so the next getEventVotingList call reads the
        // questions again; this matters after a survey reply has stored new ones.
        mEvent.resetEventVotingList();

        // The button is hidden when surveys are off or the event has no voting questions.
        // Otherwise it shows the top divider too, because the divider is shown only by code.
        if (!mEvent.getEventsurvey() || mEvent.getEventVotingList().isEmpty()) {
            mVotingButton.setVisibility(View.GONE);
        }else {
            mButtonsTopDivider.setVisibility(View.VISIBLE);
            mVotingButton.setVisibility(View.VISIBLE);
            mVotingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    MeaUserManager.UserPreferences userpref = MeaUserManager.getInstance().getCurrentUserPreferences();

                    // Whether the survey was answered is stored in the current user's preferences
                    // by event id, so each user can take each survey once.
                    if (userpref.getEventVotingAnswered(mEvent.getId())) {
                        Toast.makeText(getActivity(), Utils.str(R.string.alreadyParicipatedSurvey,getActivity()) , Toast.LENGTH_SHORT).show();
                    }else {
                        EventSurveyFragment backupFragment = new EventSurveyFragment(mEvent.getId());

                        getFragmentManager().beginTransaction()
                                .replace(R.id.mainView, backupFragment)
                                .addToBackStack("EVENT_SURVEY")
                                .commit();
                    }
                }
            });
        }
    }

    /**
     * Colors the schedule button and sets its label from whether the block is already in the
     * user's schedule. Remove is shown in opaque red 0xffff0000 and add in the corporate color.
     */
    private void createMyScheduleButton(){
        // handling myschedulebutton layout
        LinearLayout addToScheduleLayout = (LinearLayout) getView().findViewById(R.id.myScheduleButtonLayout);

        View scheduleButtonBorder = addToScheduleLayout.findViewById(R.id.scheduleButtonBorder);
        scheduleButtonBorder.setBackgroundColor(mGlobalPreferences.getListItemDividerColor());
        final TextView btAddToMySchedule = (TextView) getView().findViewById(R.id.addToMyScheduleButton);
        btAddToMySchedule.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

        // Only the layout is hidden when planning is off; the label and listener below are still
        // set on the hidden button.
        if(!mEvent.getPlanner()){
            // if planner is set to false, then hide the "addToSchedule" button from the event detail screen
            addToScheduleLayout.setVisibility(View.GONE);
        }

        // checking type of scheduledata and setting the proper buttontext and stuff
        if(!MyScheduleHelper.isInPlaner(mBlock)) {
            // adjust button
            btAddToMySchedule.setText(mResources.getString(R.string.addToMySchedule));
            btAddToMySchedule.setTextColor(mGlobalPreferences.getCorporateColor());
        }else {
            btAddToMySchedule.setText(mResources.getString(R.string.removeFromMySchedule));
            btAddToMySchedule.setTextColor(0xffff0000);
        }

        // handle click
        btAddToMySchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads the schedule state again on every click instead of caching it, so the
                // toggle stays right even if another screen changed the schedule meanwhile.
                if (!MyScheduleHelper.isInPlaner(mBlock)) { // not yet in my schedule
                    MyScheduleHelper.addToSchedule(mBlock);// add
                    // change button behaviour & text
                    btAddToMySchedule.setText(mResources.getString(R.string.removeFromMySchedule));
                    btAddToMySchedule.setTextColor(0xffff0000);
                } else { // in my schedule already
                    MyScheduleHelper.removeFromSchedule(mBlock);// remove
                    // change button behaviour & text
                    btAddToMySchedule.setText(mResources.getString(R.string.addToMySchedule));
                    btAddToMySchedule.setTextColor(mGlobalPreferences.getCorporateColor());
                }

                // updating the menu number info
                MainMenuFragment.updateMenuCounter();
            }
        });
    }

    /**
     * The question button appears only for events flagged as taking questions and opens the
     * question screen for this event, placed on the back stack.
     */
    private void prepareQuestionButton() {
        if (!mEvent.getQuestion()){
            mQuestionButton.setVisibility(View.GONE);
        }else{
            mButtonsTopDivider.setVisibility(View.VISIBLE);
            mQuestionButton.setVisibility(View.VISIBLE);
            mQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AskQuestionFragment backupFragment = new AskQuestionFragment(mEvent.getId());

                    getFragmentManager().beginTransaction()
                            .replace(R.id.mainView, backupFragment)
                            .addToBackStack("ASK_QUESTION")
                            .commit();
                }
            });
        }
    }

    /**
     * Each shown button also reveals the shared top divider, so the divider is visible only when
     * at least one action button is.
     */
    private void prepareNoteButton() {
        if (!mEvent.getNotes()){ // event has no notes
            mMakeNoteButton.setVisibility(View.GONE);
        }else{
            mButtonsTopDivider.setVisibility(View.VISIBLE);
            mMakeNoteButton.setVisibility(View.VISIBLE);

            // An existing note changes the label to edit. The label is not set back here, so it
            // keeps edit across later reloads.
            if (mEvent.getNote() != null) { // had a note already
                mMakeNoteButton.setText(mResources.getString(R.string.editNote));
            }
            mMakeNoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoteFragment backupFragment = new NoteFragment(mEvent.getId());

                    getFragmentManager().beginTransaction()
                            .replace(R.id.mainView, backupFragment)
                            .addToBackStack("MAKE_NOTE")
                            .commit();

                }
            });
        }
    }

    /**
     * The block end is stored as the literal string "null" for open-ended blocks. Those show "date
     * | <from> start"; the others show "date | start - end".
     */
    private void prepareContent() {
        // adjust textviews
        if(mBlock.getEnd().equals("null")){
            mBlockTimeTv.setText(Utils.formatScheduleDate(mDay.getDay_date())+ " | " + getResources().getString(R.string.eventFrom) + " " + Utils.parseScheduleTime(mBlock.getStart()));
        }else{
            mBlockTimeTv.setText(Utils.formatScheduleDate(mDay.getDay_date()) + " | " + Utils.parseScheduleTime(mBlock.getStart()) + " - " + Utils.parseScheduleTime(mBlock.getEnd()));
        }

       Log.d(TAG, "prepareContent - mEvent: " + mEvent);
       Log.d(TAG, "prepareContent - mEvent.getName(): " + mEvent.getName());

        mBlockNameTv.setText(mEvent.getName());
        // Utils.prepareContent formats the description; links in it are opened through the
        // LinkMovementToWebView set in onStart.
        mBlockDescriptionTv.setText(Utils.prepareContent(mEvent.getDesc()));

    }

    /**
     * The event's documents flag only lets the button show; the visible state then depends on how
     * many Document rows carry this event's id. Zero rows hide it, one row opens that file
     * directly and more rows open the document list.
     */
    private void prepareDocumentButton() {
        if (!mEvent.getDocuments()){ // if there are no Documents let button disapear
            mShowDocumentsButton.setVisibility(View.GONE);
        }else{
            final DocumentDao documentDao = mDaoSession.getDocumentDao();
            mShowDocumentsButton.setVisibility(View.VISIBLE);

            // get Files
            QueryBuilder<Document> qbDocument = documentDao.queryBuilder();
            qbDocument.where(DocumentDao.Properties.EventId.eq(mEvent.getId()));

            // The list is fetched once here and captured by the click listener, so a click uses
            // the documents found at the last prepare call.
            final List<Document> documents = qbDocument.list();

            if (documents.size() != 0) {
                mButtonsTopDivider.setVisibility(View.VISIBLE);
                // if there is just one document, change the button text to "Open A Document" instead of "Documents"
                if (documents.size() == 1 ){
                    // Finds the same view as mShowDocumentsButton, since both use
                    // R.id.showDocumentButton.
                    Button btOpenADocument = (Button) getView().findViewById(R.id.showDocumentButton);
                    btOpenADocument.setText(mResources.getString(R.string.openADocument));
                }

                mShowDocumentsButton.setVisibility(View.VISIBLE);
                mShowDocumentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if there is just on file, then open it
                        if ( documents.size() == 1 ) {
                            CachedPdfFragment cachedPdfFragment = new CachedPdfFragment(documents.get(0).getId());
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.mainView, cachedPdfFragment)
                                    .addToBackStack("DOCUMENT")
                                    .commit();
                        }else { // there is a list or nothing
                            DocumentsFragment backupFragment = new DocumentsFragment(mEvent.getId());
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.mainView, backupFragment)
                                    .addToBackStack("DOCUMENTS")
                                    .commit();
                        }
                    }
                });
            }else {
                mShowDocumentsButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Rebuilds the speaker rows from scratch: the earlier views are removed first because this
     * runs again after each network reload, and keeping them would duplicate every speaker.
     */
    private void prepareSpeakerList() {


        mSpeakersLayout.removeAllViews();

        final List<Person> speakersList = new ArrayList<Person>();
        final EventsHaveSpeakersDao eventsHaveSpeakersDao = mDaoSession.getEventsHaveSpeakersDao();

        QueryBuilder<EventsHaveSpeakers> qb = eventsHaveSpeakersDao.queryBuilder();

        // Speakers are linked through the EventsHaveSpeakers join rows, queried by mEventID and
        // turned into Person objects.
        qb.where(EventsHaveSpeakersDao.Properties.Event_id.eq(mEventID));
        List<EventsHaveSpeakers> eventsHaveSpeakersList = qb.list();


        for (int i = 0; i < eventsHaveSpeakersList.size(); i++){
            speakersList.add(eventsHaveSpeakersList.get(i).getPerson());
            SpeakerComparator speakerComp = new SpeakerComparator();
            // Sorting with SpeakerComparator on each pass leaves the whole list in comparator
            // order once the last speaker is added.
            Collections.sort(speakersList, speakerComp);
        }

        for (int i = 0; i < speakersList.size(); i++) {

            RelativeLayout speakerItemLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.item_speaker_details, mSpeakersLayout, false);

            speakerItemLayout.setBackgroundColor(mGlobalPreferences.getListItemBackgroundColor());

            // draw upper border line above the first speaker
            if (i == 0){
                final View upperBorder = speakerItemLayout.findViewById(R.id.upperBorder);
                upperBorder.setBackgroundColor(mGlobalPreferences.getListItemDividerColor());
                upperBorder.setVisibility(View.VISIBLE);
            }

            // drawing bottom border lines
            final View bottomBorder =  speakerItemLayout.findViewById(R.id.bottomBorder);
            bottomBorder.setBackgroundColor(mGlobalPreferences.getListItemDividerColor());


            final MeaRegularTextView speakerName = (MeaRegularTextView) speakerItemLayout.findViewById(R.id.speakerName);
            speakerName.setText(speakersList.get(i).getFirstname() + " " + speakersList.get(i).getLastname());
            speakerName.setTextColor(mGlobalPreferences.getCorporateColor());

            // insert the picture
            RoundedImageView speakerImage = (RoundedImageView) speakerItemLayout.findViewById(R.id.speakerImage);

            LetterTileProvider tileProvider = new LetterTileProvider(mActivity);
            // A letter tile built from the speaker's first and last names is shown until the
            // cached thumbnail loads, or if it never does.
            Bitmap placeHolder = tileProvider.getLetterTile(speakersList.get(i).getFirstname(),  speakersList.get(i).getLastname());

            speakerImage.setBorderColor(mGlobalPreferences.getCorporateColor());
            speakerImage.setCachedImagePlaceholder(placeHolder);
            speakerImage.setCachedImageUrl(speakersList.get(i).getThumbnailPath());

            // Called after the placeholder and URL are set, so the image view starts loading with
            // both values in place.
            speakerImage.commitCachedImage();

            ImageView arrowIcon = (ImageView) speakerItemLayout.findViewById(R.id.arrowIcon);
            arrowIcon.setColorFilter(mGlobalPreferences.getCorporateColor());

            // A final copy of the speaker is captured so each row's listener opens that row's
            // speaker details.
            final Person finalSpeaker = speakersList.get(i);

            speakerItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpeakerDetailsFragment speakerDetailsFragment = new SpeakerDetailsFragment(finalSpeaker.getID());
                    getFragmentManager().beginTransaction()
                            .replace(R.id.mainView, speakerDetailsFragment)
                            .addToBackStack("SPEAKER_DETAILS")
                            .commit();
                }
            });

            mSpeakersLayout.addView(speakerItemLayout);
        }
    }

    /**
     * Posts a rating of 0 to the number of stars under rating id 1, with the event id narrowed to
     * int. The server's answer comes back to onNetworkTaskFinished as EEventType.postRating.
     */
    private void postRating(int ratingValue) {

        mRatingBar.setRating(ratingValue);

        // get parameters
        int evenId = (int) mEvent.getId();
        int ratingId = 1;

        // "ALL" event post scheme
        mNetworkController.handleRequest(EEventType.postRating, ratingId, evenId, ratingValue);
    }
}
