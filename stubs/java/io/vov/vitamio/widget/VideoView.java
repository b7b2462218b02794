package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for the Vitamio video player, which no registry serves (see README): only what the app calls. A SurfaceView that draws nothing: setVideoPath
 * keeps the path, prepares a player for it (the prepared listener is called at once) and plays it
 * until stopPlayback. It has no decoder, so it gives no info events and shows no controls.
 */
public class VideoView extends SurfaceView {
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private String path;
    private boolean playing;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(MediaController controller) {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
    }

    public void setVideoPath(String path) {
        this.path = path;
        MediaPlayer player = new MediaPlayer(path);
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(player);
        }
        playing = true;
    }

    public String getVideoPath() {
        return path;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlayback() {
        playing = false;
        path = null;
    }
}
