// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: plays nothing, reports
// success when its view is created and keeps the video it was told to load (readable by tests).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener mListener;
    private String mVideoId;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(getActivity());
        view.setBackgroundColor(0xFF000000);
        if (mListener != null) {
            mListener.onInitializationSuccess(this, new YouTubePlayer() {
                @Override
                public void setPlayerStyle(PlayerStyle style) {
                }

                @Override
                public void loadVideo(String videoId, int startTimeMillis) {
                    mVideoId = videoId;
                }
            }, false);
        }
        return view;
    }

    /** The id of the video the player was last told to load, or null. */
    public String getLoadedVideoId() {
        return mVideoId;
    }
}
