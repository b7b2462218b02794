/*
 * Common interface that MPlayer implements and also uses for its inner player, so the same calls
 * reach the live and the VOD implementation. MPlayer restricts some calls, such as seekto,
 * getPosition, getDuration and setVideoPlayer, to one player type.
 */
package com.pelvador.player;

import android.view.SurfaceView;

import com.pelvador.player.stream.play.IVHAudioPlayer;
import com.pelvador.player.stream.play.IVHVideoPlayer;

/**
 * 点播直播的统一调用入口
 */
 public interface VHPlayer {

    Constants.State getState();

    void setDisplay(SurfaceView surfaceView);

    void startPlay(String playUrl);

    void stop(); // 手动停止时调用：用于暂停

    void pause();

    void resume();

    void release();

    void seekto(long milisecond);

    void setLogParam(String param);

    void setVideoPlayer(IVHVideoPlayer videoPlayer);

    void setAudioPlayer(IVHAudioPlayer audioPlayer);

    /**
     * MPlayer returns whatever value the inner player returns here, after clamping the input speed
     * for VOD.
     */
    float setSpeed(float speed);

    long getPosition();

    long getDuration();

    boolean isPlaying();

    void setListener(VHPlayerListener listener);

    void setDrawMode(int mode);

 }
