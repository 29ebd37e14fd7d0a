/*
 * Shows one nominee loaded from the DAO session by id, either through the id constructor or from a
 * deep-link query parsed in initDeepLinkParams. onStart fills the layout inflated in onCreateView
 * with the name, the linked description and an optional cached image. If no nominee was loaded, it
 * reports the problem through errorHandling instead. Back navigation falls back to the nominee
 * list when the back stack is empty, which is the case when the screen was opened directly.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.model.greenDao.Nominee;
import net.caldetra.mea.util.LinkMovementToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.customViews.CachedImageView;

public class NomineeDetailsFragment extends MeaFragment {

    private static final String mTAG = "Mea NomineeDetailsFragment";

    /**
     * Null when the id matched no row or no id was given; onStart checks this before touching any
     * view.
     */
    private Nominee mNominee;

    /**
     * Static, so every instance of this class shares one name through getName and setName.
     */
    private static String mName;

    public NomineeDetailsFragment(long nomineeId) {
        super();

        mNominee = mDaoSession.getNomineeDao().load(nomineeId);
    }

    public NomineeDetailsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveIstanceState) {
        Log.d(mTAG, "onCreateView");
        View view = inflater.inflate(R.layout.nominee_details, container, false);
        view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        return view;
    }

    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");

        if (!MainMenuFragment.isMenuCreated()) {
            MainMenuFragment.setupMenu();
        }
        enableBackButton();

        if (mNominee != null) {
            mGoogleAnalytics.trackScreen("Nominee Detail " + mNominee.getName(), getActivity().getApplicationContext());
            setTitle(mNominee.getName());

            TextView nomineeNameTv = (TextView) getView().findViewById(R.id.nomineeNameText);
            nomineeNameTv.setText(mNominee.getName());
            nomineeNameTv.setTextColor(mGlobalPreferences.getContentTextColor());

            TextView nomineeDescTv = (TextView) getView().findViewById(R.id.nomineeDescriptionText);
            nomineeDescTv.setLinkTextColor(mGlobalPreferences.getCorporateColor());
            nomineeDescTv.setText(Utils.prepareContent(mNominee.getDescription()));
            // Link taps in the description go through LinkMovementToWebView, which is given this
            // fragment manager.
            nomineeDescTv.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));
            nomineeDescTv.setTextColor(mGlobalPreferences.getContentTextColor());

            CachedImageView nomineeImage = (CachedImageView) getView().findViewById(R.id.nomineeImageView);
            // The image is hidden when the stored URL is the literal text "null". Otherwise the
            // placeholder is set before the URL, and commitCachedImage runs last.
            if (!mNominee.getUrl().equals("null")) {
                nomineeImage.setCachedImagePlaceholder(R.drawable.imageplaceholder);
                nomineeImage.setCachedImageUrl(mNominee.getUrl());
                nomineeImage.commitCachedImage();
            } else {
                nomineeImage.setVisibility(View.GONE);
            }
        } else {
            errorHandling(R.string.nomineeNotExists);
        }
        super.onStart();
    }

    @Override
    protected void handleBackButton() {
        // An empty back stack means nothing can be popped, so back replaces this screen with a new
        // NomineesFragment instead.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            ((BasicActivity) getActivity()).changeFragment(new NomineesFragment(), false);
        } else {
            super.handleBackButton();
        }
    }

    @Override
    public boolean initDeepLinkParams(String urlQuery) {
        // The second "/"-separated segment is the nominee id: "nominee/42" loads id 42 and returns
        // true, "nominee/abc" fails to parse, is logged and returns false, and "nominee" alone
        // returns false. True is returned even when no row has that id, and onStart then reports
        // the missing nominee.
        String[] parameters = urlQuery.split("/");
        if (parameters.length > 1) {
            try {
                long id = Long.parseLong(parameters[1]);
                mNominee = mDaoSession.getNomineeDao().load(id);
                return true;
            } catch (Exception e) {
                Log.w(mTAG, "initDeepLinkParams - Can not parse long values.");
            }
        }
        return false;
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
