package io.vov.vitamio;

/**
 * Stand-in for the Vitamio video player, which no registry serves (see README): only what the app calls. It decodes nothing: the player of one prepared path, which keeps its playback speed; the
 * length of what it plays is unknown (-1).
 */
public class MediaPlayer {
    private final String path;
    private float speed = 1.0f;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mediaPlayer);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mediaPlayer, int what, int extra);
    }

    public MediaPlayer(String path) {
        this.path = path;
    }

    public void setPlaybackSpeed(float speed) {
        this.speed = speed;
    }

    public long getDuration() {
        return -1;
    }

    @Override
    public String toString() {
        return path + " x" + speed;
    }
}
