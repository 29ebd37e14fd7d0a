/*
 * Shows one web address in a WebView and keeps its own list of visited pages, so the back button
 * steps back through them before the activity handles it. The WebViewClient built in the
 * constructor records each finished page in mLastURL. onCreateView seeds the history with the
 * starting address, and touches and back presses append mLastURL when it differs from the newest
 * entry. While the view exists, the fragment turns off the slide-out menu and registers itself as
 * the back listener; onDestroyView undoes both.
 */
package net.caldetra.mea.view.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.interfaces.BackButtonListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.activities.BasicActivity;

public class WebViewFragment extends MeaFragment implements BackButtonListener{

    private final String TAG = "WebViewFragment";
    /**
     * Set by the constructor and then by every finished page load; the no-argument constructor
     * leaves both this and the client null.
     */
    private String mLastURL;
    /**
     * Static, so every instance shares one name; setName on any instance changes getName for all.
     */
    private static String mName;
    private boolean mBackButtonEnabled;
    private WebView mWebView;
    private WebViewClient mWebViewClient;
    /**
     * Newest entry is last; index 0 holds the address current when the view was created.
     */
    private List<String> mHistory;

    public WebViewFragment() {

    }

    public WebViewFragment(String url, boolean backButtonEnabled) {
        mLastURL = url;
        mBackButtonEnabled = backButtonEnabled;

        mWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mLastURL = url;
                super.onPageFinished(view, url);
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Rebuilt each time the view is created, so a recreated view starts with one entry, the
        // last finished page.
        mHistory = new ArrayList<>();
        mHistory.add(mLastURL);
        return inflater.inflate(R.layout.webview_fragment, container,
                false);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        mGoogleAnalytics.trackScreen("Web View " + mLastURL, getActivity().getApplicationContext());

        getView().setBackgroundColor(mGlobalPreferences.getBackgroundColor());
        mActivity.setSlideOutMenuEnabled(false);
        mActivity.setBackButtonListener(this);

        mWebView = (WebView) getView()
                .findViewById(R.id.meaWebView);

        // Without this client mLastURL would never update and no page after the first would reach
        // the history.
        mWebView.setWebViewClient(mWebViewClient);
        // A page enters history when the user touches the WebView after it finished, or on back.
        // Repeated touches on the same page add nothing.
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Check if last URL is in the history log or should be added
                if (!mHistory.get(mHistory.size() - 1).equals(mLastURL)) {
                    Log.d("mTAG", "AddToHistory " + mLastURL);
                    mHistory.add(mLastURL);
                    controlBackButtonVisibility();
                }

                // Returning false leaves the touch to the WebView, so scrolling and link clicks
                // still work.
                return false;
            }
        });

        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Loads mLastURL, so a recreated view reopens the last finished page rather than the first
        // address.
        mWebView.loadUrl(mLastURL);

        controlBackButtonVisibility();

        super.onStart();
    }

    @Override
    public void backButtonPressed() {
        Log.d(TAG, "backButtonPressed");
        // Pages are only walked back on the pager's first item; on any other item back moves the
        // pager one item left.
        if(BasicActivity.mPager.getCurrentItem() == 0) {
            // The page shown counts as the newest entry, even when no touch has added it yet.
            if (!mHistory.get(mHistory.size() - 1).equals(mLastURL)) {
                mHistory.add(mLastURL);
            }
            int historySize = mHistory.size();
            if (historySize > 1) {
                Log.d("mTAG", "RemovedFromHistory " + mHistory.get(historySize - 1));
                // Loads the entry before the newest, then drops the newest. Index 0 is never
                // removed, so with one entry left the activity handles back.
                mWebView.loadUrl(mHistory.get(historySize - 2));
                // Example: history [A, B] with C showing becomes [A, B, C]; B loads and C is
                // dropped, giving [A, B]. mLastURL stays C until B finishes.
                mHistory.remove(historySize - 1);

                controlBackButtonVisibility();
            } else {
                mActivity.handleBackButton();
            }
        }
        else {
            BasicActivity.mPager.setCurrentItem(BasicActivity.mPager.getCurrentItem()-1);
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        mActivity.setSlideOutMenuEnabled(true);
        mActivity.setBackButtonListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mWebViewClient = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Pauses the WebView itself after the fragment, stopping its page processing while hidden.
        mWebView.onPause();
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
     * Two or more entries always show the back button; with one entry the constructor flag
     * decides; with none nothing changes.
     */
    private void controlBackButtonVisibility(){
        if(mHistory.size() > 1){
            enableBackButton();
        }
        else if(mHistory.size() == 1 && mBackButtonEnabled){
            enableBackButton();
        }
        else if(mHistory.size() == 1 && mBackButtonEnabled == false){
            disableBackButton();
        }
    }

}
