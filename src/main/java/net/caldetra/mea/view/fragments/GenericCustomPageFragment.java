/*
 * Renders a stored custom page into a container with GenericContentGenerator while a progress
 * dialog is shown. The page comes from a constructor that loads it by key, a constructor that
 * receives it directly, or initDeepLinkParams, which looks it up by page key or page id. onResume
 * clears the container, makes a new generator and starts GenerateContentTask, or reports an error
 * if no page is set. onPause cancels a running task, frees the generator and dismisses the dialog.
 * The dialog is made in onCreateView and the generator in onResume, so onPause relies on both
 * already being set.
 */
package net.caldetra.mea.view.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.model.greenDao.CustomPage;
import net.caldetra.mea.model.greenDao.CustomPageDao;
import net.caldetra.mea.util.GenericContentGenerator;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

public class GenericCustomPageFragment extends MeaFragment {
    private static String TAG = "MeaCustomPage";

    //This is the CustomPage Data
    private CustomPage mCustomPage;
    /**
     * Only the constructor taking a CustomPage sets this, so only that path shows a back button.
     */
    private boolean mEnableBackButton = false;
    private ProgressDialog mProgress;
    private GenerateContentTask mGenerateContentTask;
    private GenericContentGenerator mContentCreator;

    /**
     * Static, so every instance shares one name.
     */
    private static String mName;

    public GenericCustomPageFragment() {
    }

    public GenericCustomPageFragment(String key) {
        // greenDAO's load returns null when no row has this key, which onResume reports as a
        // missing page.
        mCustomPage = mDaoSession.getCustomPageDao().load(key);
    }

    public GenericCustomPageFragment(CustomPage customPage) {
        super();
        this.mCustomPage = customPage;
        mEnableBackButton = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.generic_custom_page, container, false);
        layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        mProgress = new ProgressDialog(mActivity);
        mProgress.setMessage(Utils.str(R.string.loadingPage, mActivity));
        return layout;
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        if(!MainMenuFragment.isMenuCreated()){
            MainMenuFragment.setupMenu();
        }
        enableMenuButton();

        if(mEnableBackButton){
            enableBackButton();
        }

        super.onStart();
    }

    @Override
    public void onResume() {
        LinearLayout genericContentContainer = (LinearLayout) getView().findViewById(R.id.genericContentContainer);
        // Clears views left from an earlier resume so content is not added twice.
        genericContentContainer.removeAllViews();

        mContentCreator = new GenericContentGenerator(genericContentContainer, mActivity, getFragmentManager());

        if (mCustomPage != null) {
            mGoogleAnalytics.trackScreen("Generic " + mCustomPage.getPage_name(), mActivity.getApplicationContext());
            setTitle(mCustomPage.getPage_name());

            mProgress.show();

            mGenerateContentTask = new GenerateContentTask();
            mGenerateContentTask.execute();

        } else {
            // Without a page, the dialog is dismissed and customPageNotExists is reported instead
            // of generating content.
            mProgress.dismiss();
            errorHandling(R.string.customPageNotExists);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Only a task that is still running and not already cancelled gets cancelled.
        boolean taskIsRunning = mGenerateContentTask != null && mGenerateContentTask.getStatus().equals(AsyncTask.Status.RUNNING) && !mGenerateContentTask.isCancelled();
        if (taskIsRunning) {
            mGenerateContentTask.cancel(true);
        }

        mContentCreator.freeMemoryOfGenerator();
        mProgress.dismiss();
        super.onPause();
    }

    @Override
    public boolean initDeepLinkParams(String query) {
        boolean validLink = false;
        //e.g.: custom_page/<custom_page_key>
        String [] deepLinkPath = query.split("/");
        // Example: "custom_page/about" splits into two parts and uses "about" as the key;
        // "custom_page" alone has one part and returns false.
        if(deepLinkPath.length >= 2){
            validLink = true;
            String customPageKey = deepLinkPath[1];

            List<CustomPage> customPages = mDaoSession.getCustomPageDao().queryBuilder().where(CustomPageDao.Properties.Page_key.eq(customPageKey)).list();
            if (!customPages.isEmpty()){
                mCustomPage = customPages.get(0);
            }
            else{
                //fall back to looking the page up by its Page-Id
                customPages = mDaoSession.getCustomPageDao().queryBuilder().where(CustomPageDao.Properties.Page_id.eq(customPageKey)).list();
                if (!customPages.isEmpty()){
                    mCustomPage = customPages.get(0);
                }
            }
            Log.d(TAG, "initDeepLinkParams - mCustomPage: " + mCustomPage);
        }
        // True once the path has a key, even if neither lookup found a page; mCustomPage then
        // keeps its earlier value.
        return validLink;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    private class GenerateContentTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Waits 100 ms on the background thread before posting the generation.
            SystemClock.sleep(100);

            // generateContent runs on the UI thread; the background thread only posts it there.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContentCreator.generateContent(mCustomPage.getData());
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after doInBackground returns; AsyncTask skips it for a
            // cancelled task, in which case onPause dismisses the dialog.
            mProgress.dismiss();
        }
    }
}
