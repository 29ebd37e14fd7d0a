/*
 * Edits the note attached to one event, which the constructor loads by id. onStart shows the event
 * name and any existing note text, tints the save and delete buttons with the corporate colour and
 * wires their click handlers. saveNote and deleteNote write through the DAO session and write the
 * event row back as well. A blank field never saves or deletes anything; it is cleared instead. A
 * missing event shows an error in place of the editor.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;

public class NoteFragment extends MeaFragment {

    private static final String mTAG = "Mea CreateNoteFragment";
    /**
     * Null when no event has the id or the no-argument constructor was used; onStart then only
     * calls errorHandling.
     */
    private Event mEvent;

    /**
     * Static and shared by every instance through getName and setName.
     */
    private static String mName;

    public NoteFragment() {

    }

    public NoteFragment(long event) {
        super();

        Log.d(mTAG, "CreateNoteFragment Constructor");

        mEvent = mDaoSession.getEventDao().load(event);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        return inflater.inflate(R.layout.note, container, false);
    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        if (mEvent != null) {
            GA.getInstance().trackScreen("Note Detail " + mEvent.getName(), getActivity().getApplicationContext());

            getView().findViewById(R.id.createANoteRelativeLaylout).setBackgroundColor(mGlobalPreferences.getBackgroundColor());

            setTitle(mEvent.getName());

            enableBackButton();

            TextView eventName = (TextView) getView().findViewById(R.id.noteEventName);
            eventName.setText(mEvent.getName());
            eventName.setTextColor(mGlobalPreferences.getContentTextColor());

            final MeaCondensedLightEditText noteEditText = (MeaCondensedLightEditText) getView().findViewById(R.id.noteEditText);
            noteEditText.setTextColor(mGlobalPreferences.getContentTextColor());
            noteEditText.setHintTextColor(mGlobalPreferences.getInputPlaceholderColor());
            // An event without a note leaves the field empty, so the placeholder hint shows.
            if (mEvent.getNote() != null) {
                noteEditText.setText(mEvent.getNote().getText());
            }
            // The background cast below requires a StateListDrawable, and the SRC_ATOP filter
            // tints every state with the corporate colour.
            TextView saveButton = (TextView) getView().findViewById(R.id.saveNoteButton);
            ((StateListDrawable) saveButton.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            saveButton.setTextColor(mGlobalPreferences.getBackgroundColor());

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Non-blank text is saved, the menu counter is refreshed and the screen is
                    // left. Whitespace-only text such as "   " counts as blank: it is cleared, the
                    // field loses focus and the keyboard is hidden.
                    if (!(noteEditText.getText().toString().trim().length() == 0)) {
                        saveNote(noteEditText.getText().toString());
                        MainMenuFragment.updateMenuCounter();
                        handleBackButton();
                    } else {
                        noteEditText.getText().clear();
                        noteEditText.clearFocus();
                        Utils.hideKeyboard(getView(), mActivity);
                    }
                    // Reached after either branch. After a save the text is still non-blank, so
                    // only the cleared blank case can navigate back here, and only if the field
                    // reports no focus.
                    if (noteEditText.getText().toString().trim().length() < 1 && !noteEditText.isFocused()) {
                        handleBackButton();
                    }
                }
            });

            TextView deleteButton = (TextView) getView().findViewById(R.id.deleteNoteButton);
            ((StateListDrawable) deleteButton.getBackground()).setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
            deleteButton.setTextColor(mGlobalPreferences.getBackgroundColor());
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A stored note is deleted only when the field holds text. With non-blank text
                    // but no stored note, the screen just navigates back. A blank field is cleared
                    // without deleting anything.
                    if (!(noteEditText.getText().toString().trim().length() == 0)) {
                        if (mEvent.getNote() != null) {
                            deleteNote();
                            MainMenuFragment.updateMenuCounter();
                        }
                        handleBackButton();
                    } else {
                        noteEditText.getText().clear();
                        noteEditText.clearFocus();
                        Utils.hideKeyboard(getView(), mActivity);
                    }
                    if (noteEditText.getText().toString().trim().length() < 1 && !noteEditText.isFocused()) {
                        handleBackButton();
                    }
                }
            });
        } else {
            errorHandling(R.string.eventNotExists);
        }
        super.onStart();
    }

    private void saveNote(String text) {
        // The pattern is day, month, four-digit year, hour and minute joined by colons, using the
        // default locale and time zone.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("dd:MM:yyyy:HH:mm");
        String timeStampString = timestampFormat.format(new Date());

        // An existing note is updated in place. Otherwise the new note is inserted first, then
        // linked to the event, and the event is written back with insertOrReplace so the link is
        // stored.
        if (mEvent.getNote() != null) {
            mEvent.getNote().setText(text);
            mEvent.getNote().setTime(timeStampString);
            mDaoSession.getNoteDao().update(mEvent.getNote());
        } else {
            Note newNote = new Note();
            newNote.setEvent(mEvent);
            newNote.setText(text);
            newNote.setTime(timeStampString);
            mDaoSession.getNoteDao().insert(newNote);
            mEvent.setNote(newNote);
            mDaoSession.getEventDao().insertOrReplace(mEvent);
        }
    }

    private void deleteNote() {
        // The note is read before setNote(null) clears the link, so it can still be deleted; the
        // event is then saved without it.
        Note mNote = mEvent.getNote();
        mEvent.setNote(null);
        mDaoSession.getNoteDao().delete(mNote);
        mDaoSession.getEventDao().insertOrReplace(mEvent);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String mName) {
        this.mName = mName;
    }
}
