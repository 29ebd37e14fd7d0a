/*
 * Plays one YouTube video in an embedded player fragment. newInstance stores the video ID in the
 * arguments under "url" and starts player initialization with the fragment as listener. On success
 * the player gets the default style and loads the video from the start unless its state was
 * restored; on failure the library's error dialog is shown if it supplies one.
 */
package net.caldetra.mea.view.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class YoutubeFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnInitializedListener{

    private YouTubePlayer mActivePlayer;

    public static YoutubeFragment newInstance(String youtubeID){
        YoutubeFragment youtubeFragment = new YoutubeFragment();

        Bundle bundle = new Bundle();
        bundle.putString("url", youtubeID);

        youtubeFragment.setArguments(bundle);
        youtubeFragment.init();

        return youtubeFragment;
    }

    public YoutubeFragment(){}

    private void init(){
        this.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorResult) {
        // Request code passed to the error dialog; 0 is used for every failure.
        int resultInt = 0;

        Dialog errorDialod = errorResult.getErrorDialog(getActivity(), resultInt);

        if (errorDialod != null) {
            errorDialod.show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        mActivePlayer = youTubePlayer;
        mActivePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

        // A restored player resumes its earlier state, so loading here would restart the video at
        // 0 ms.
        if(!wasRestored){
            mActivePlayer.loadVideo(getArguments().getString("url"), 0);
        }
    }
}
