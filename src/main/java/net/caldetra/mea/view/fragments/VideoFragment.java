package net.caldetra.mea.view.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.bwllmu.R;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.view.customViews.MeaVideoView;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoFragment extends MeaFragment {
	
	/**
	 * This Fragment plays videos, either local resources, videos from a URI or YouTube videos.
	 */
	
	private static final String mTAG = "Mea VideoFragment";
	private static String mName;

	private int mSeekToInMilliseconds;
	private MeaVideoView mVideoView;
	private Uri mVideoURI;
	/**
	 * Starts true, so no reading can enter the landscape branch until a portrait reading has
	 * switched it off.
	 */
	private boolean mIsLandscape = true;
	private int mVideoResourceID;
	private String mVideoName;
	// used for accelerometer (landscape/portrait)
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private SensorEventListener mSensorEventListener;
	// when a YouTubeVideo should be played we need more data:
	private String mYoutubeID;
	private String mYoutubeUrl;

	/*
	 * we distinguish between four types of Videos:
	 *  * Type 0: YouTube video played in an embedded YoutubeFragment
	 *  * Type 1: a Local Resource
	 *  * Type 2: Video from a URI
	 *  * Type 3: YouTube video played from its extracted RTSP stream URL
	 */
	private int mVideoSetting = Const.SHOW_VIDEO_RAW; 

	public VideoFragment() {

	}

	public VideoFragment(int videoResourceID, String videoName, int seekToInMilliseconds) {
		mVideoResourceID = videoResourceID;
		mVideoName = videoName;
		mSeekToInMilliseconds = seekToInMilliseconds;
	}


	public VideoFragment(Uri videoURI, String videoName, int seekToInMilliseconds) {
		mVideoSetting = Const.SHOW_VIDEO_STREAM;
		mVideoURI = videoURI;
		mVideoName = videoName;
		mSeekToInMilliseconds = seekToInMilliseconds;
	}

	public VideoFragment(String youtubeID, String videoName, boolean useYoutubePlayer) {
		mVideoName = videoName;

		// decide whether to play youtube videos as an embedded Fragment or via
		// the extracted stream URL
		if (useYoutubePlayer) {
			mVideoSetting = Const.SHOW_YOUTUBE_VIDEO_IN_PLUGIN;
			mYoutubeID = youtubeID;
		} else {
			mVideoSetting = Const.SHOW_YOUTUBE_VIDEO_IN_MEDIAPLAYER;
			// Type 3 keeps only this watch link; extractYoutubeId later reads the id back from it.
			mYoutubeUrl = "http://www.youtube.com/watch?v="+youtubeID;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.d(mTAG, "onCreateView");
		
		final RelativeLayout video_fragment = (RelativeLayout) inflater.inflate(R.layout.video_fragment, container, false);

		
		// call for accelerometer
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Initialize the VideoView
		mVideoView = (MeaVideoView) video_fragment.findViewById(R.id.videoView);
		
		// handle Changes of the accelerometer
		mSensorEventListener = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Movement
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				
				//If it is turned on its side
				if ((Math.abs(x) > y) && (Math.abs(x) > Math.abs(z)) && !mIsLandscape) {
					mIsLandscape = true;
					
					video_fragment.findViewById(R.id.titlebarLayout).setVisibility(View.GONE); 
					
					// The outer test already holds here, so only the sign of x picks the side:
					// x=-9 gives reverse landscape, x=9 gives landscape.
					if ((Math.abs(x) > y) && (Math.abs(x) > Math.abs(z)) && x < 0) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}

					if ((Math.abs(x) > y) && (Math.abs(x) > Math.abs(z)) && x >= 0) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}

					DisplayMetrics dm2 = new DisplayMetrics();
					mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm2);

					mVideoView.setDimensions(dm2.widthPixels, dm2.heightPixels);
					mVideoView.getHolder().setFixedSize(dm2.widthPixels, dm2.heightPixels);

					// portrait
				} else if ((y > Math.abs(x)) && (y > Math.abs(z)) || (Math.abs(z)* 0.8 > y) && (Math.abs(z)* 0.8 > Math.abs(x)) && mIsLandscape) { //detection is twitchy by using z-achis - so we give it some threshold
					   //lock to portrait if z-achis is with full threshold bigger than x or y.
					 mIsLandscape = false;
					 
					 video_fragment.findViewById(R.id.titlebarLayout).setVisibility(View.VISIBLE);
					 mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					 
					 // set width and height
					 DisplayMetrics dm3 = new DisplayMetrics();
					 mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm3);
					 // Height is 0.588 of the width: 1080 px wide gives 635 px.
					 mVideoView.setDimensions(dm3.widthPixels, (int) (dm3.widthPixels * 0.588));
					 mVideoView.getHolder().setFixedSize(dm3.widthPixels,(int) (dm3.widthPixels * 0.588));
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		if (mVideoSetting == Const.SHOW_VIDEO_RAW) {

			mVideoView.setVisibility(View.VISIBLE);

			Uri videoURI = Uri.parse("android.resource://"+ mActivity.getPackageName()+ "/"+ mVideoResourceID);

			// Enable MediaController (pause, fast forward, etc.)
			mVideoView.setMediaController(new MediaController(getActivity()));

			// Start video
			mVideoView.setVideoURI(videoURI);
			mVideoView.seekTo(mSeekToInMilliseconds);
			mVideoView.start();

		}

		// youtube video via embedded fragment

		else if (mVideoSetting == Const.SHOW_YOUTUBE_VIDEO_IN_PLUGIN) {

			mVideoView.setVisibility(View.GONE);

			YoutubeFragment youtubeFragment = YoutubeFragment.newInstance(mYoutubeID);
			// The VideoView is hidden and the player fragment is added into innerVideoLayout; the
			// seek position is not used for YouTube.
			getFragmentManager().beginTransaction().add(R.id.innerVideoLayout, youtubeFragment).commit();
			
		} else if (mVideoSetting == Const.SHOW_YOUTUBE_VIDEO_IN_MEDIAPLAYER) {

			// extract the URL to play the Video in the VideoView			
			new YoutubeStreamTask().execute(mYoutubeUrl);
		}

		else if (mVideoSetting == Const.SHOW_VIDEO_STREAM) {

			mVideoView.setMediaController(new MediaController(getActivity()));

			// Start video
			mVideoView.setVideoURI(mVideoURI);
			mVideoView.seekTo(mSeekToInMilliseconds);
			mVideoView.start();
		}

		return video_fragment;
	}

	@Override
	public void onStart() {
		Log.d(mTAG, "onStart");
		mGoogleAnalytics.trackScreen("Video " + mVideoName, getActivity().getApplicationContext());
		setTitle(mVideoName);
		// activate the BackButton of the actionbar
		enableBackButton();
		// disable the paging feature of the viewpager
		mActivity.setPagingEnabled(false);
		disableMenuButton();
		super.onStart();
	}

	@Override
	public void onResume() {
		Log.d(mTAG, "onResume");
		 // The listener is active only between onResume and onPause, so orientation follows the
		 // device only while resumed.
		 mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(mTAG, "onPause");
		mSensorManager.unregisterListener(mSensorEventListener);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		Log.d(mTAG, "onDestroyView");
		// enable the paging feature of the viewpager
		mActivity.setPagingEnabled(true);
		// reset the orientation of the screen
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// re-enable the MenuButton
		enableMenuButton();
		super.onDestroyView();
	}
	
	private class YoutubeStreamTask extends AsyncTask<String, Void, Uri> {
		@Override
		protected Uri doInBackground(String... params) {
			// Reads the field mYoutubeUrl and ignores params; both hold the same link, because the
			// task is executed with it.
			return Uri.parse(getUrlVideoRTSP(mYoutubeUrl));
		}

		@Override
		protected void onPostExecute(Uri result) {
			super.onPostExecute(result);
			if (getActivity() == null || getView() == null) {
				return;
			}
			
			mVideoView.setMediaController(new MediaController(getActivity()));
			mVideoView.setVideoURI(result);
			mVideoView.start();
		}
	}
	
	/**
	 * Looks up the stream URL of a YouTube video in the YouTube GData feed.
	 * Returns the URL of the first entry with format 1 if there is one,
	 * otherwise the last URL found, or the given link if none was found.
	 * 
	 * @param url
	 *            - YoutubeLink
	 * @return stream URL of the video
	 */
	private String getUrlVideoRTSP(String url) {

		String urlString = url;

		try {
			String APIurl = "http://gdata.youtube.com/feeds/api/videos/";
			String videoId = extractYoutubeId(url);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			HttpURLConnection con = (HttpURLConnection) (new URL(APIurl + videoId)).openConnection();
			Document document;
			try {
				document = documentBuilder.parse(con.getInputStream());
			} finally {
				con.disconnect();
			}
			Element element = document.getDocumentElement();

			// The factory is not namespace-aware, so the tag is matched by its literal prefixed
			// name.
			NodeList nodeList = element.getElementsByTagName("media:content");

			for (int n = 0; n < nodeList.getLength(); n++) {
				Node node = nodeList.item(n);

				if (node != null) {
					NamedNodeMap nodeMap = node.getAttributes();
					HashMap<String, String> maps = new HashMap<String, String>();
					for (int m = 0; m < nodeMap.getLength(); m++) {
						Attr attribute = (Attr) nodeMap.item(m);
						maps.put(attribute.getName(), attribute.getValue());
					}

					// Entries without yt:format are skipped. Each url seen is kept, so formats 6
					// (url A) then 5 (url C) give C. A format "1" entry returns at once, with the
					// last kept url if it has none.
					if (maps.containsKey("yt:format")) {
						String format = maps.get("yt:format");
						if (maps.containsKey("url")) {
							urlString = maps.get("url");
						}
						if (format.equals("1"))
							return urlString;
					}

				}

			}
		} catch (Exception ex) {
			Log.e("Get Url Video RTSP Exception ", ex.toString());
			// Any failure in the lookup falls back to the watch link.
			urlString = url;
		}
		return urlString;
	}

	/**
	 * Returns the last "v" query value, or the part after the last "/" for an embed link without a
	 * query. "...watch?v=abc&t=10" gives "abc", "...embed/abc" gives "abc", anything else null. A
	 * "v" without "=" throws inside and is only logged.
	 */
	private String extractYoutubeId(String url) throws MalformedURLException {
		String id = null;
		try {
			String query = new URL(url).getQuery();
			if (query != null) {
				String[] param = query.split("&");
				for (String row : param) {
					String[] param1 = row.split("=");
					if (param1[0].equals("v")) {
						id = param1[1];
					}
				}
			} else {
				if (url.contains("embed")) {
					id = url.substring(url.lastIndexOf("/") + 1);
				}
			}
		} catch (Exception ex) {
			Log.e("Exception", ex.toString());
		}
		return id;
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
