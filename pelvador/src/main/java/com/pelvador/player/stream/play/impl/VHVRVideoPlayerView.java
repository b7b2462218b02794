/*
 * Adapts the GL_Preview_YUV view to the video-player interface. init sets the preview size,
 * vertical flip and planar YUV 420 colour format, then marks the view ready. play passes frame
 * bytes to the view only after that.
 */
package com.pelvador.player.stream.play.impl;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.util.AttributeSet;

import com.opengl.GL_Preview_YUV;
import com.pelvador.player.stream.play.IVHVideoPlayer;

public class VHVRVideoPlayerView extends GL_Preview_YUV implements IVHVideoPlayer {

    boolean mReady = false;


    public VHVRVideoPlayerView(Context context) {
        super(context);
    }

    public VHVRVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean init(int w, int h) {
        setPreviewW(w);
        setPreviewH(h);
        setIsFlip(true);
        setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // Readiness is set unconditionally, and nothing here validates the size.
        mReady = true;
        return mReady;
    }

    @Override
    public void play(byte[] bytes, int width, int height) {
        if (isReady()) {
            // width and height are not passed on; only the size given to init reaches the view.
            setdata(bytes);
        }
    }


    @Override
    public boolean isReady() {
        return mReady;
    }


    @Override
    public void release() {
        setRelease();
    }
}
