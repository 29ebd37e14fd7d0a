/*
 * Lists news items through NewsListViewAdapter and switches between the list and a "no news" text
 * based on how many News rows the database holds. onStart builds the adapter and registers this
 * fragment as a network listener, and onDestroyView unregisters it. When an offline-data download
 * finishes with a result other than "-1", the adapter reloads and the visibility is computed
 * again.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.constants.EEventType;
import net.caldetra.mea.google.GA;
import net.caldetra.mea.interfaces.NetworkControllerListener;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.adapter.NewsListViewAdapter;
import net.caldetra.mea.view.customViews.MeaLightTextView;

public class NewsFragment extends MeaFragment implements NetworkControllerListener {
	private final static String mTAG = "Mea NewsFragment";
	/**
	 * Static, so every instance shares one name through getName and setName.
	 */
	private static String mName;

	private ListView mNewsListView;

    private NewsListViewAdapter mNewsAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(mTAG, "onCreateView");

		View layout = inflater.inflate(R.layout.news, container, false);
		layout.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		return layout;
	}

	@Override
	public void onStart() {
        Log.d(mTAG, "onStart");

        GA.getInstance().trackScreen("News List", getActivity().getApplicationContext());

		setTitle(getName());

		mNewsAdapter = new NewsListViewAdapter(mActivity, R.layout.item_news, getFragmentManager());
		mNewsListView = (ListView) getView().findViewById(R.id.newsListView);
		mNewsListView.setDivider(new ColorDrawable(mGlobalPreferences.getListItemDividerColor()));
		mNewsListView.setDividerHeight((int) mActivity.getResources().getDimension(R.dimen.listDeviderHeight));
		mNewsListView.setAdapter(mNewsAdapter);

		// Paired with removeNetworkListener in onDestroyView, so the fragment receives callbacks
		// only while its view exists.
		mNetworkController.addNetworkListener(this);

		updateView();
		super.onStart();
	}

	public void updateView() {
        Log.d(mTAG, "updateView");
        controlDisplayedElements();
	}

	@Override
	public void onDestroyView() {
        Log.d(mTAG, "onDestroyView");
		mNetworkController.removeNetworkListener(this);
		super.onDestroyView();
	}

	/**
	 * Expects a String in data[0]; a "-1" result or any other event type leaves the list as it is.
	 */
	public void onNetworkTaskFinished(EEventType type, Object... data) {
		String result = (String) data[0];
		if (type == EEventType.getOfflineData) {
			if (result.equals("-1") == false) {
                mNewsAdapter.refreshData();
                Log.d(mTAG, "News Data Refreshed");
				updateView();
			}
		}
	}

	private void controlDisplayedElements() {

        MeaLightTextView noNews = (MeaLightTextView) getView().findViewById(R.id.noNewsTextView);
		noNews.setTextColor(mGlobalPreferences.getLighterContentTextColor());

        // Counts by loading every News row. Zero rows show the placeholder text instead of the
        // list.
        int newsCount = mDaoSession.getNewsDao().queryBuilder().list().size();

        if(newsCount > 0){
            noNews.setVisibility(View.GONE);
            mNewsListView.setVisibility(View.VISIBLE);
        } else {
            mNewsListView.setVisibility(View.GONE);
            noNews.setVisibility(View.VISIBLE);
        }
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
