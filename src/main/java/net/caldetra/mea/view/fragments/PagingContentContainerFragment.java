/*
 * Container that decides on each start what to show in the main view: a start page given through
 * setStartPageID, a deep link taken from the launching intent's extra, or the login screen.
 * onCreateView reads the deep-link query from the intent. The last handled intent action is kept
 * in the "customURI" shared preferences so the same link is not followed twice. A static flag lets
 * the login screen appear only once until setFragmentDisplayed resets it.
 */
package net.caldetra.mea.view.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.controll.FragmentController;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.activities.BasicActivity;

public class PagingContentContainerFragment extends MeaFragment {

    private static final String mTAG = "Mea Paging Container";
    private static String mName;

    /**
     * Static, so the flag outlives instances; once login has been shown, later containers skip it.
     */
    private static boolean mFragmentDisplayed = false;

    private final String ACTION_KEY = "net.caldetra.mea.actionID";

    private SharedPreferences mPreferences;

    private String mURLQuery = null;
    private String mStartPageID = null;

    private FragmentController mFragmentController;

    public PagingContentContainerFragment() {
        mFragmentController = FragmentController.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        // Read only when not already set. onStart clears it after every start, and by the next
        // read a handled extra has already been removed from the intent.
        if (mURLQuery == null) {
            mURLQuery = ((BasicActivity) getActivity()).getIntent().getStringExtra("net.caldetra.keyExtra");
        }
        return inflater.inflate(R.layout.paging_fragment_container, container, false);
    }


    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");

        mPreferences = getActivity().getSharedPreferences("customURI", Context.MODE_PRIVATE);
        // Defaults to an empty string when no action has been stored yet.
        String lastActionID = mPreferences.getString(ACTION_KEY, "");

        //Check if app was started from uri and if this page I want to see
        if (mStartPageID != null) {
            // A start page ID takes priority over a deep link and is used once, then cleared.
            mFragmentController.deepLinkNavigation(mStartPageID);
            mStartPageID = null;
        } else if (checkCustomPage(lastActionID)) {
            ((BasicActivity) getActivity()).getIntent().removeExtra("net.caldetra.keyExtra");
            // The extra was removed just before, and the action is saved just after, so a later
            // start does not follow the same link again.
            mFragmentController.deepLinkNavigation(mURLQuery);
            saveLastActionID(getActivity().getIntent().getAction());
        }

        else if (!mFragmentDisplayed) {
            // Login is shown only when there is no start page and no unhandled link.
            goToLoginFragment();
            mFragmentDisplayed = true;
        }

        mURLQuery = null;

        super.onStart();
    }

    public void setStartPageID(String startPageID) {
        this.mStartPageID = startPageID;
    }

    private void saveLastActionID(String actionID) {
        // commit writes the value synchronously before returning.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(ACTION_KEY, actionID);
        editor.commit(); // Hier werden die Daten in die XML Datei geschrieben
    }

    /**
     * Returns true only when a query exists and the intent's action differs from the one last
     * stored.
     */
    private boolean checkCustomPage(String lastActionID) {

        // If app was not opened from uri
        if (mURLQuery == null) {
            return false;
        }

        // If the intent action was already handled before
        if (lastActionID.equals(getActivity().getIntent().getAction())) {

            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        Log.d(mTAG, "onResume");
        super.onResume();
    }

    public static void setFragmentDisplayed(boolean fragmentDisplayed) {
        PagingContentContainerFragment.mFragmentDisplayed = fragmentDisplayed;
    }

    private void goToLoginFragment() {
        // replace swaps the current content of mainView for the login fragment without adding a
        // back stack entry.
        LoginFragment mLoginFragment = new LoginFragment();

        getFragmentManager().beginTransaction()
                .replace(R.id.mainView, mLoginFragment).commit();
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
