/*
 * Shows one exhibitor's name, description with links and optional picture. The picture opens the
 * exhibitor's web link when one is set. The exhibitor is loaded either by the ID passed to the
 * constructor or from a deep link, and onStart shows an error when none was found. Back falls back
 * to the exhibitor list when the back stack is empty.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.util.LinkMovementToWebView;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;
import net.caldetra.mea.view.customViews.CachedImageView;

public class ExhibitorDetailsFragment extends MeaFragment {

    private final static String mTAG = "Mea ExhibitorDetailsFragment";
    private Exhibitor mExhibitor;
    /**
     * Static, so every instance of this class shares whatever name was set last.
     */
    private static String mName;

    public ExhibitorDetailsFragment() {

    }

    /**
     * Loads through the inherited DAO session; a missing row leaves mExhibitor null, which onStart
     * turns into an error.
     */
    public ExhibitorDetailsFragment(long exhibitorID) {
        mExhibitor = mDaoSession.getExhibitorDao().load(exhibitorID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");
        View layout = inflater.inflate(R.layout.exhibitor_details, container, false);

        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());

        return layout;
    }


    @Override
    public void onStart() {
        Log.d(mTAG, "onStart");
        enableBackButton();

        if(!MainMenuFragment.isMenuCreated()){
            MainMenuFragment.setupMenu();
        }
        enableMenuButton();

        if (mExhibitor != null){

            mGoogleAnalytics.trackScreen("Exhibitor Detail " + mExhibitor.getName(), getActivity().getApplicationContext());

            setTitle(mExhibitor.getName());

            // The views are looked up through the activity, so they are only found once this
            // fragment's layout is attached.
            TextView name = (TextView) getActivity().findViewById(R.id.exhibitorName);
            name.setText(mExhibitor.getName());
            name.setTextColor(mGlobalPreferences.getContentTextColor());

            TextView description = (TextView) getActivity().findViewById(R.id.exhibitorDescription);
            description.setLinkTextColor(mGlobalPreferences.getCorporateColor());

            // The description is run through Utils.prepareContent, and its links are handled by
            // LinkMovementToWebView with this fragment manager.
            description.setText(Utils.prepareContent(mExhibitor.getDescription()));
            description.setMovementMethod(new LinkMovementToWebView(getFragmentManager()));

            description.setTextColor(mGlobalPreferences.getContentTextColor());

            // The picture is loaded only when its link is not the literal string "null"; otherwise
            // the image view is hidden.
            CachedImageView exhibitorImage = (CachedImageView)getActivity().findViewById(R.id.exhibitorImageView);
            //Picture via API existing
            if(!mExhibitor.getPicturelink().equals("null")){
                exhibitorImage.setCachedImagePlaceholder(R.drawable.imageplaceholder);
                exhibitorImage.setCachedImageUrl(mExhibitor.getPicturelink());
                exhibitorImage.commitCachedImage();
            }
            else {
                exhibitorImage.setVisibility(View.GONE);
            }

            //Web link
            if (!mExhibitor.getWeblink().isEmpty()){
                // The click handler goes on the picture, so an exhibitor with a web link but no
                // picture has no visible way to open it.
                exhibitorImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WebViewFragment webViewFragment = new WebViewFragment(mExhibitor.getWeblink(),true);

                        FragmentManager fragmentManager = getFragmentManager();
                        // Added to the back stack so that back returns to these details.
                        fragmentManager.beginTransaction()
                                .replace(R.id.mainView, webViewFragment)
                                .addToBackStack("EXHIBIOR_DETAILS")
                                .commit();
                    }
                });
            }
        } else {
            errorHandling(R.string.exhibitorNotExists);
        }

        super.onStart();
    }

    @Override
    protected void handleBackButton() {
        // With an empty back stack, for example when opened straight from a deep link, back goes
        // to the exhibitor list instead of the default handling.
        if (getFragmentManager().getBackStackEntryCount() == 0 ){
            BasicActivity basicActivity = (BasicActivity)getActivity();
            basicActivity.changeFragment(new ExhibitorsFragment(),false);
        } else {
            super.handleBackButton();
        }
    }

    @Override
    public boolean initDeepLinkParams(String params) {
        boolean result;

        String[] arrParam = params.split("/");
        // Needs at least two slash-separated parts and uses the second as the ID, so "a/17" loads
        // exhibitor 17.
        if (arrParam.length < 2) {
            result = false;
        } else {
            result = true;
            long exhibitorID = 0;
            try {
                // If parsing fails, the ID stays 0 and the method still returns true; the
                // exhibitor is then looked up with ID 0.
                exhibitorID = Long.parseLong(arrParam[1]);
            } catch (Exception e) {
                Log.e(mTAG,"initDeepLinkParams - Can not parse exhibitor id: "+arrParam[1]);
                e.printStackTrace();
            }
            mExhibitor = mDaoSession.getExhibitorDao().load(exhibitorID);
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
}
