/*
 * Lets the user create a new custom event or view, edit and delete an existing one, storing it
 * through the greenDAO CustomEventDao. The constructor fixes the mode: EDIT loads the event by id,
 * CREATE starts empty. Each onStart looks up the views, wires the buttons, fills the fields only
 * on the first start (tracked by mFieldInitialized) and builds the DateDialog from the stored
 * days. Button clicks pass the field contents through updateEvent and, for creation and leaving,
 * through validInputs before touching the database. checkButtonClickable reads mDateDialog, so it
 * may only run after onStart has created the dialog.
 */
package net.caldetra.mea.view.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.Formats;
import net.caldetra.mea.controll.database.DatabaseController;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.model.greenDao.Day;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.customViews.DateDialog;
import net.caldetra.mea.view.customViews.TimeEdit;

public class CustomScheduleFragment extends MeaFragment{

    private final String mTAG = "CustomScheduleFragment";
    private TextView mHeaderText;
    private EditText mEditTitle;
    private EditText mEditNote;
    private TextView mEditDate;
    private TimeEdit mTimeEditStart;
    private TimeEdit mTimeEditEnd;
    private TextView mCreateButton;
    private RelativeLayout mEditDayLayout;

    private View mEditButtons;
    private TextView mSaveButton;
    private TextView mDeleteButton;

    private TextView mDayTextView;
    private TextView mStartTextView;
    private TextView mEndTextView;

    /**
     * Day handed over by the caller; passed on to MyScheduleFragment when this screen was opened
     * from the list.
     */
    private Day mSelectedDay;
    private static String mName;

    private DateDialog mDateDialog;

    private CustomEvent mCurrentEvent;
    /**
     * DAO taken from the shared session at construction; the create, save and delete handlers all
     * write through it.
     */
    private CustomEventDao mDao = DatabaseController.getDaoSession().getCustomEventDao();

    /**
     * Date string compared against Formats.DAY_FORMAT output; in EDIT mode it comes from the
     * loaded event, otherwise from setDefaultDate. It prefills the date field and restricts which
     * days the dialog offers.
     */
    private String mDefaultDate;

    public enum Mode {CREATE, EDIT};
    private Mode mCurrentMode;

    private boolean mComingFromList = false;
    /**
     * Set once the fields have been filled, so a later onStart does not overwrite what the user
     * has typed.
     */
    private boolean mFieldInitialized = false;

    private TextWatcher mTitleWatcher;


    /**
     * No-argument constructor opens CREATE mode with no selected day.
     */
    public CustomScheduleFragment(){
        this(null);
    }

    /**
     * Opens an existing event for editing
     */
    public CustomScheduleFragment(long eventID, Day selectedDay){

        // The event is loaded from the database right here, so its date is already known when
        // onStart builds the day list.
        mCurrentMode = Mode.EDIT;
        mCurrentEvent = DatabaseController.getDaoSession().getCustomEventDao().load(eventID);
        mDefaultDate = mCurrentEvent.getDate();

        mSelectedDay = selectedDay;

    }

    public CustomScheduleFragment(Day selectedDay){
        mCurrentMode = Mode.CREATE;
        mSelectedDay = selectedDay;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.custom_schedule, container, false);

        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        return layout;
    }

    @Override
    public void onResume() {
        // The menu button stays disabled while this form is in the foreground and is enabled again
        // in onPause.
        disableMenuButton();
        super.onResume();
    }

    @Override
    public void onPause() {
        enableMenuButton();
        super.onPause();
    }

    @Override
    public void onStart() {
        // Create title by default; the EDIT branch below replaces it.
        setTitle(R.string.createEventTitle);

        mHeaderText = (TextView) getView().findViewById(R.id.headerText);
        mEditTitle = (EditText) getView().findViewById(R.id.editTitle);
        mEditNote = (EditText) getView().findViewById(R.id.editNote);
        mEditDate = (TextView) getView().findViewById(R.id.editDate);
        mDayTextView = (TextView) getView().findViewById(R.id.dayTextView);
        mStartTextView = (TextView) getView().findViewById(R.id.startTextView);
        mEndTextView = (TextView) getView().findViewById(R.id.endTextView);

        mCreateButton = (TextView) getView().findViewById(R.id.addEventButton);
        mEditButtons = getView().findViewById(R.id.editButtons);
        mSaveButton = (TextView) mEditButtons.findViewById(R.id.saveButton);
        mDeleteButton = (TextView) mEditButtons.findViewById(R.id.deleteButton);

        mEditDayLayout = (RelativeLayout) getView().findViewById(R.id.editDayLayout);
        // Each TimeEdit wraps a time TextView together with the layout that receives its clicks.
        mTimeEditStart = new TimeEdit(getActivity(), (TextView) getView().findViewById(R.id.editStart), (RelativeLayout) getView().findViewById(R.id.editStartLayout));
        mTimeEditEnd = new TimeEdit(getActivity(), (TextView) getView().findViewById(R.id.editEnd), (RelativeLayout) getView().findViewById(R.id.editEndLayout));

        mTimeEditStart.setTextColor(mGlobalPreferences.getContentTextColor());
        mTimeEditEnd.setTextColor(mGlobalPreferences.getContentTextColor());
        mTimeEditEnd.setHintTextColor(mGlobalPreferences.getContentTextColor());
        mEditDate.setTextColor(mGlobalPreferences.getContentTextColor());
        mEditDayLayout.setBackgroundColor(mGlobalPreferences.getInputBackgroundColor());
        mHeaderText.setTextColor(mGlobalPreferences.getContentTextColor());
        mCreateButton.setTextColor(mGlobalPreferences.getBackgroundColor());
        ((StateListDrawable) mCreateButton.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);

        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh event is filled from the fields and inserted only when its date is
                // valid; afterwards the form is closed and the menu counter refreshed.
                CustomEvent newEvent = updateEvent(new CustomEvent());

                if(validInputs(newEvent)){
                    mDao.insert(newEvent);
                    mActivity.getSupportFragmentManager().popBackStack();
                    MainMenuFragment.updateMenuCounter();
                }
            }
        });

        mSaveButton.setTextColor(mGlobalPreferences.getBackgroundColor());
        ((StateListDrawable) mSaveButton.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the field values into the loaded event; insertOrReplace overwrites the
                // row that has the same key.
                mCurrentEvent = updateEvent(mCurrentEvent);
                mDao.insertOrReplace(mCurrentEvent);
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });

        mDeleteButton.setTextColor(mGlobalPreferences.getBackgroundColor());
        ((StateListDrawable) mDeleteButton.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteClick();
            }
        });

        mEditDayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mDateDialog is assigned further down in onStart, so it exists before any click
                // can arrive.
                mDateDialog.show();
            }
        });


        if(mCurrentMode.equals(Mode.CREATE)){

            enableMultiPurposeButton(Utils.str(R.string.cancel, getActivity()), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the form and also hides the soft keyboard, which would
                    // otherwise stay open over the previous screen.
                    mActivity.getSupportFragmentManager().popBackStack();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
            });

            // In CREATE mode the fields get defaults (current time, optional date) only on the
            // first start.
            if(!mFieldInitialized){
                defaultInputFields();
            }

        }else{
            setTitle(R.string.eventDetailTitle);
            enableBackButton();

            mCreateButton.setVisibility(View.GONE);
            mEditButtons.setVisibility(View.VISIBLE);

            if(!mFieldInitialized){
                initInputFields();
            }

            mHeaderText.setVisibility(View.GONE);
        }

        // The loop runs backwards so remove(i) never shifts entries that are still to be visited.
        // Filtering only happens when mDefaultDate is set; then each day whose date string
        // compares lower than mDefaultDate or than today is dropped, using String.compareTo on the
        // formatted values.
        List<Day> days = mDaoSession.getDayDao().loadAll();
        String now = Formats.DAY_FORMAT.format(new Date());

        for(int i = days.size() - 1 ; i >= 0; i--){
            if(mDefaultDate != null){
                if(days.get(i).getDay_date().compareTo(mDefaultDate) < 0 || days.get(i).getDay_date().compareTo(now) < 0){
                    days.remove(i);
                }
            }
        }

        // With no selectable day left, the create button is disabled and drawn at half opacity.
        if(days.size() == 0){
            mCreateButton.setEnabled(false);
            mCreateButton.setAlpha(0.5f);

        }else{
            mCreateButton.setEnabled(true);
            mCreateButton.setAlpha(1f);
        }


        // The dialog receives the filtered days and writes the chosen date into mEditDate.
        mDateDialog = new DateDialog(mActivity, days, mEditDate);

        // setTextSize(float) takes scaled pixels, so the pixel size returned by getTextSize is
        // converted first so that title and note match the date field.
        mEditTitle.setTextSize(Utils.convertPixelsToDp(mEditDate.getTextSize()));
        mEditNote.setTextSize(Utils.convertPixelsToDp(mEditDate.getTextSize()));

        mDayTextView.setTextColor(mGlobalPreferences.getCorporateColor());
        mStartTextView.setTextColor(mGlobalPreferences.getCorporateColor());
        mEndTextView.setTextColor(GlobalPreferences.getInstance().getCorporateColor());

        View textInputsLayout = getView().findViewById(R.id.textInputsLayout);
        textInputsLayout.setBackgroundColor(mGlobalPreferences.getInputBackgroundColor());
        View dateWrapper = getView().findViewById(R.id.dateWrapper);
        dateWrapper.setBackgroundColor(mGlobalPreferences.getInputBackgroundColor());

        // Tells MyScheduleFragment that it is being returned to from event details, along with the
        // selected day.
        if(mComingFromList){
            MyScheduleFragment.setBackFromEventDetailsTrue(mSelectedDay);
        }

        // The watcher is replaced on each onStart. Every title change re-evaluates whether the action
        // button can be clicked.
        if(mTitleWatcher != null){
            mEditTitle.removeTextChangedListener(mTitleWatcher);
        }
        mTitleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(charSequence.toString().trim().equals("")){
                    checkButtonClickable();
                }else{
                    checkButtonClickable();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        mEditTitle.addTextChangedListener(mTitleWatcher);

        disableMenuButton();
        // Evaluates the button state once for the freshly filled fields; the watcher only reacts
        // to later edits.
        checkButtonClickable();

        super.onStart();
    }

    /**
     * Picks the create button in CREATE mode and the save button in EDIT mode, then allows clicks
     * only when the trimmed title is non-empty and the date dialog reports itself enabled. For
     * example, a title of "   " trims to "", so the button becomes unclickable and its background
     * alpha drops to 100 of 255.
     */
    private void checkButtonClickable(){
        TextView button = mCreateButton;

        if(mCurrentMode.equals(Mode.EDIT)){
            button = mSaveButton;
        }

        boolean clickable = true;

        if(mEditTitle.getText().toString().trim().equals("")){
            clickable = false;
        }
        if(!mDateDialog.enabled()){
            clickable = false;
        }

        button.setClickable(clickable);

        if(clickable){
            button.getBackground().setAlpha(255);
        }else{
            button.getBackground().setAlpha(100);
        }
    }

    /**
     * Asks for confirmation first; "yes" deletes mCurrentEvent, closes the form and refreshes the
     * menu counter, while "no" just dismisses the dialog.
     */
    private void deleteClick(){
        AlertDialog.Builder builder = new AlertDialog.Builder(BasicActivity.mActivity);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDao.delete(mCurrentEvent);
                mActivity.getSupportFragmentManager().popBackStack();
                MainMenuFragment.updateMenuCounter();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });

        builder.setMessage(R.string.confirmDelete);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Back asks before leaving: OK goes through confirmLeaveClicked, and the back button of the
     * dialog only closes it.
     */
    @Override
    protected void handleBackButton() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BasicActivity.mActivity);
        builder.setTitle(R.string.hint);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmLeaveClicked();
            }
        });

        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {}
        });

        builder.setMessage(R.string.confirmLeave);
        builder.show();
    }

    /**
     * Leaves only when mCurrentEvent holds a non-empty date; otherwise validInputs shows a toast
     * and the user stays on the form.
     */
    private void confirmLeaveClicked(){
        if(validInputs(mCurrentEvent)){
            super.handleBackButton();
        }
    }

    /**
     * Returns the same object it receives, so it serves both a new event and the loaded one. The
     * displayed date is converted back to DAY_FORMAT before it is stored.
     */
    private CustomEvent updateEvent(CustomEvent event){
        event.setTitle(mEditTitle.getText().toString());
        event.setDescription(mEditNote.getText().toString());
        event.setDate(convertInputFormat(mEditDate.getText().toString()));
        event.setStart(mTimeEditStart.getText());
        event.setEnd(mTimeEditEnd.getText());

        return event;
    }

    /**
     * Checks only the date; the title requirement is handled separately in checkButtonClickable.
     */
    private boolean validInputs(CustomEvent event){

        boolean valid = false;

        if(event.getDate()!= null && !event.getDate().equals("")){
            valid = true;
        }else{
            Toast.makeText(mActivity, R.string.invalidDate, Toast.LENGTH_SHORT).show();
        }

        return valid;
    }

    /**
     * Fills the form from the loaded event, turning the stored date into its display form via
     * Formats.convertDayFormat.
     */
    private void initInputFields(){
        mEditTitle.setText(mCurrentEvent.getTitle());
        mEditNote.setText(mCurrentEvent.getDescription());
        mTimeEditStart.setText(mCurrentEvent.getStart());
        mTimeEditEnd.setText(mCurrentEvent.getEnd());
        mEditDate.setText(Formats.convertDayFormat(mCurrentEvent.getDate()));
        mEditDate.setTextColor(mGlobalPreferences.getContentTextColor());

        mFieldInitialized = true;
    }

    /**
     * Parses with DATE_FORMAT and reformats with DAY_FORMAT. If parsing fails, date keeps its
     * initial new Date(), so the current day is returned; for example, an empty date field yields
     * today's DAY_FORMAT string.
     */
    private String convertInputFormat(String dateString){
        Date date = new Date();

        try {
            date = Formats.DATE_FORMAT.parse(dateString);
        } catch (ParseException e) {
            Log.e(mTAG, "converDate - Can not parse date: " + dateString);
            e.printStackTrace();
        }

        return  Formats.DAY_FORMAT.format(date);
    }

    /**
     * Start time is set to the current "HH:mm", and the end time is left as it is. The date is
     * prefilled only when mDefaultDate compares strictly later than today's DAY_FORMAT string.
     */
    private void defaultInputFields(){
        Date now = new Date();
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        mTimeEditStart.setText(hourFormat.format(now));

        String today = Formats.DAY_FORMAT.format(now);

        if(mDefaultDate != null && mDefaultDate.compareTo(today) > 0){
            mEditDate.setText(Formats.convertDayFormat(mDefaultDate));
        }

        mFieldInitialized = true;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String mName) {
    }

    public void setComingFromList(boolean comingFromList) {
        this.mComingFromList = comingFromList;
    }

    /**
     * Must be called before onStart to affect the day filter and the prefilled date.
     */
    public void setDefaultDate(String date){
        mDefaultDate = date;
    }
}
