/*
 * Shows the participant list on top of ParticipantsBase, with a title bar that toggles between the
 * title and a search input. Each onStart resets the search bar, reopens the search field when the
 * adapter still holds a search term, and asks a new MeaUpdateManager whether member data needs
 * updating. The listener shows a status-bar notification as a spinner while members load. When
 * loading ends it refreshes the adapter and removes the spinner after a 500 ms timer. onPause
 * cancels the spinner and detaches the listener.
 */
package net.caldetra.mea.view.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.manager.MeaUpdateManager;
import net.caldetra.mea.view.customViews.MeaCondensedLightEditText;

public class ParticipantsFragment extends ParticipantsBase {
    private static final String TAG = "Mea ParticipantsFragment";
    /**
     * Static, shared by every instance through getName and setName.
     */
    private static String mName;
    private MeaUpdateManager mUpdateManager;
    /**
     * Reacts only to member updates; other event types pass through without effect.
     */
    private MeaUpdateManager.UpdateListener mUpdateListener = new MeaUpdateManager.UpdateListener() {
        @Override
        public void updateFinished(EEventType eEventType, String errorMessage) {
            if (eEventType == EEventType.getMembers) {
                mParticipantsAdapter.refreshData();

                Log.d(TAG, "onUpdate - eventType: " + eEventType);
                // One 500 ms interval with an empty onTick, used purely to delay hiding the
                // spinner after the refresh.
                CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // update status bar spinner
                        hideSpinner();
                    }
                };
                countDownTimer.start();
            }
        }

        @Override
        public void updateStarted(EEventType eEventType) {
            Log.d(TAG, "updateStarted - eventType: " + eEventType);
            // update status bar spinner
            if (eEventType == EEventType.getMembers){
                showSpinner();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");

        mGoogleAnalytics.trackScreen("Members List", getActivity().getApplicationContext());

        // Starts from the closed search state: title visible and input cleared.
        disableSearchButton();

        enableMenuButton();

        setTitle(getName());

        String searchTerm = mParticipantsAdapter.getSearchTerm();
        // A retained search term opens the search field at once, and the button then only closes
        // it; without a term, the button opens the search field on click.
        boolean isSearchInputVisible = (!(searchTerm == null || searchTerm.isEmpty()));
        if (isSearchInputVisible) {
            //show search input field
            enableMultiPurposeButton(R.drawable.search_icon, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disableSearchButton();
                    Utils.hideKeyboard(getView(), mActivity);

                }
            });
            enableSearchButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    disableSearchButton();
                    Utils.hideKeyboard(getView(), mActivity);

                }
            });
        } else {
            enableMultiPurposeButton(R.drawable.search_icon, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    enableSearchButton(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            disableSearchButton();
                            Utils.hideKeyboard(getView(), mActivity);

                        }
                    });
                }
            });
        }

        // check if network update must be initiated
        mUpdateManager = new MeaUpdateManager(mUpdateListener);
        mUpdateManager.checkUpdate(EEventType.getMembers);

    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // Cancels the notification before pausing so the spinner does not stay in the status bar
        // while the screen is away.
        hideSpinner();

        super.onPause();

        //removes listener from list of update listeners
        mUpdateManager.removeListener(mUpdateListener);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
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
     * Posts the spinner under the R.id.statusBarSpinner notification ID, which hideSpinner
     * cancels. It only logs an error while the fragment is detached.
     */
    private void showSpinner() {
        if (getActivity() == null) {
            Log.e(TAG, "showSpinner - getActivity() is null, spinner can not be displayed. ");
        } else {
            //only use dummy intent (intent just need to be != null)
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, new Intent("dummy intent"), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(
                    R.id.statusBarSpinner, new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.bar_spinner)
                            .setContentText(Utils.str(R.string.synchronisation, getActivity()))
                            .setContentIntent(pendingIntent)
                            .build());
        }
    }

    /**
     * Silently does nothing while detached.
     */
    private void hideSpinner() {
        if (getActivity() != null) {
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.statusBarSpinner);
        }
    }

    /**
     * Swaps the title bar for the search bar, wires the close icon, focuses the input and asks for
     * the soft keyboard with SHOW_IMPLICIT.
     */
    private void enableSearchButton(View.OnClickListener onClickListener) {
        View containerView = getView();
        containerView.findViewById(R.id.searchButtonLayout).setVisibility(View.VISIBLE);
        containerView.findViewById(R.id.titleLayout).setVisibility(View.GONE);
        containerView.findViewById(R.id.containerRight).setVisibility(View.GONE);
        containerView.findViewById(R.id.closeSearchIcon).setOnClickListener(onClickListener);
        MeaCondensedLightEditText editText = (MeaCondensedLightEditText) containerView.findViewById(R.id.participantsSearchInputField);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Restores the title bar, clears the input and removes the close-icon listener.
     */
    protected void disableSearchButton() {
        View containerView = getView();
        containerView.findViewById(R.id.searchButtonLayout).setVisibility(View.GONE);
        containerView.findViewById(R.id.titleLayout).setVisibility(View.VISIBLE);
        containerView.findViewById(R.id.containerRight).setVisibility(View.VISIBLE);

        MeaCondensedLightEditText editText = (MeaCondensedLightEditText) containerView.findViewById(R.id.participantsSearchInputField);
        // overwrite search text
        editText.setText("");

        containerView.findViewById(R.id.closeSearchIcon).setOnClickListener(null);
    }
}
