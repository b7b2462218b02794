/*
 * Wraps the Vitamio VideoView from the given activity's layout: the constructor attaches a
 * MediaController, takes focus and installs the prepared and info listeners, and play swaps in a
 * new source.
 */
package com.obsalin.media;

import android.app.Activity;

import com.obsalin.R;
import com.obsalin.core.JsAdapterHelper;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class VitamioPlayer {

    VideoView mVideoView;
    Activity activity;
    JsAdapterHelper jsAdapter;

    public VitamioPlayer(Activity activity, JsAdapterHelper jsAdapter) {
        this.activity = activity;
        this.jsAdapter = jsAdapter;
        mVideoView = activity.findViewById(R.id.vitamio_surface_view);
        mVideoView.setMediaController(new MediaController(activity));
        mVideoView.requestFocus();
        // Every prepared media is set to normal playback speed 1.0.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setPlaybackSpeed(1.0f);
            }
        });
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                // The duration read here is discarded, and returning false reports each info event
                // as unhandled.
                mediaPlayer.getDuration();
                return false;
            }
        });
    }

    public void play(String url) {
        // A video that is still playing is stopped before the new path is set.
        if (mVideoView.isPlaying())
            mVideoView.stopPlayback();
        mVideoView.setVideoPath(url);
    }

}
