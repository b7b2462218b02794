/*
 * Video output contract: init with frame size, play frames while ready, choose one of the draw
 * modes, release.
 */
package com.pelvador.player.stream.play;

public interface IVHVideoPlayer {
    int DRAW_MODE_NONE = 0;
    int DRAW_MODE_ASPECTFIT = 1;
    int DRAW_MODE_ASPECTFILL = 2;

    boolean isReady();

    boolean init(final int width,final int height);

    /**
     * 播放视频数据
     */
    void play(byte[] data, int width, int height);

    void setDrawMode(int mDrawMode);

    void release();
}
