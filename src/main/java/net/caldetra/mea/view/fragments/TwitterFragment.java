/*
 * Shows a hashtag feed of tweets. Each onStart runs a LoadTask, which fetches "/twitter" off the
 * main thread and parses it with Jackson into a TwitterResponse. Back on the UI thread it fills
 * the list view, titles the screen with the hashtag and wires a footer button that opens a Twitter
 * search in a WebViewFragment. The inflater kept from onCreateView builds that footer in onStart,
 * and onDestroyView cancels the task.
 */
package net.caldetra.mea.view.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.entity.json.TwitterMessage;
import net.caldetra.mea.entity.json.TwitterResponse;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.view.adapter.TwitterFeedAdapter;
import net.caldetra.mea.view.customViews.MeaRegularTextView;

public class TwitterFragment extends MeaFragment{

	private static final String TAG = "TwitterFragment";
	/**
	 * Static, so every TwitterFragment instance shares one name through getName and setName.
	 */
	private static String mName;
	private TwitterResponse twitterResponse;
	private TwitterFeedAdapter feedAdapter;
	private LayoutInflater layoutInflater;
	private View twitterFoot;
	private LoadTask twitterLoadTask;
    private LinearLayout spinnerWrap;
    private ListView listview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		layoutInflater = inflater;
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.twitter, container, false);
		
		view.setBackgroundColor(mGlobalPreferences.getBackgroundColor());
		
		return view;
	}

	@Override
	public void onStart(){
		mGoogleAnalytics.trackScreen("Twitter Wall", getActivity().getApplicationContext());
		
		if (!MainMenuFragment.isMenuCreated()) {
			MainMenuFragment.setupMenu();
		}
		
		setTitle(getName());
		
		//set elements
		listview = (ListView) getView().findViewById(R.id.twitterFeeds);
		spinnerWrap = (LinearLayout) getView().findViewById(R.id.spinner);
		// Inflated anew on every onStart, but only attached in onPostExecute and only while the
		// list has no footer.
		twitterFoot = layoutInflater.inflate(R.layout.twitter_footer, listview , false);
		
		//load the feeds
		twitterLoadTask = new LoadTask();
		twitterLoadTask.execute();
		
		super.onStart();
	}
	
	private class LoadTask extends AsyncTask<Void,Void,Void>{
		
		/**
		 * Set only when the JSON parse throws; it makes onPostExecute show the no-network toast.
		 */
		private boolean loadFailed;
    	
    	@Override
		protected void onPreExecute() {
    		spinnerWrap.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
    	protected Void doInBackground(Void... params) {
			
    		StringBuilder response = new StringBuilder();
        	ObjectMapper mapper = new ObjectMapper();
        	RequestHelper.sendRequest("/twitter", response, null);
            
            try {
            	// On failure twitterResponse keeps the value it already had, so a response from an
            	// earlier load is still rendered alongside the toast.
            	twitterResponse = mapper.readValue(response.toString(), TwitterResponse.class);
			} catch (Exception e) {
				Log.e(TAG, "Can not parse twitter feeds.");
				loadFailed = true;
				e.printStackTrace();
			} 
   
    		return  null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void unused) {
    		
    		spinnerWrap.setVisibility(View.GONE);
    		
    		if(loadFailed){
    			Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_LONG).show();
    		}
    		
    		if(null!=twitterResponse){
    			TwitterFragment.this.setTitle(twitterResponse.getHashtag());
	    		
    			feedAdapter = new TwitterFeedAdapter(getActivity(), twitterResponse.getMessages().toArray(new TwitterMessage[twitterResponse.getMessages().size()]));
    			
    			//add the list-footer
    			if(listview.getFooterViewsCount()==0){
    				listview.addFooterView(twitterFoot);
    			}
    			//set the adapter for the listview
    			listview.setAdapter(feedAdapter);
    			
    			//button to twitter
    			MeaRegularTextView twitterButton = (MeaRegularTextView) listview.findViewById(R.id.twiterHomepage);

    			twitterButton.setTextColor(mGlobalPreferences.getBackgroundColor());
    			// The cast requires the button background to be a StateListDrawable; SRC_ATOP
    			// tints its drawn pixels with the corporate colour while keeping their shape.
    			StateListDrawable bgNormalShape = (StateListDrawable) twitterButton.getBackground();
    			bgNormalShape.setColorFilter(mGlobalPreferences.getCorporateColor(), PorterDuff.Mode.SRC_ATOP);
    			
    			twitterButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openTwitterWebView();						
					}
    			});
    		}
    	}
	}

	private void openTwitterWebView() {
		
		// Strips any '#' and prefixes %23, the URL-encoded '#', so a hashtag "#mea" becomes
		// search?q=%23mea; only reachable from the button, which is set up when twitterResponse is
		// non-null.
		String twitterUrl = "https://twitter.com/search?q=%23"+twitterResponse.getHashtag().replace("#", "");
		WebViewFragment webFragment = new WebViewFragment(twitterUrl, true);
        
        getFragmentManager().beginTransaction().replace(R.id.mainView, webFragment).addToBackStack("WEB_VIEW").commit();
		
	}
	
	@Override
	public void onDestroyView() {
		
		// A cancelled AsyncTask skips onPostExecute, which would otherwise touch listview and
		// spinnerWrap after the view is gone.
		twitterLoadTask.cancel(true);
		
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
}
