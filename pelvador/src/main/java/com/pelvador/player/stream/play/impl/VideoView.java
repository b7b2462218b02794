/*
 * A GLSurfaceView that draws YUV frames through a VHYUVRenderer, using GL ES 2.0 and an RGBA8888
 * surface with a 16-bit depth buffer. It redraws only on request, so each new frame and each
 * draw-mode change calls requestRender. mReady reflects the renderer's setup result from
 * init(width, height), and release only clears that flag.
 */
package com.pelvador.player.stream.play.impl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pelvador.player.stream.play.IVHVideoPlayer;

public class VideoView extends GLSurfaceView implements IVHVideoPlayer {
    private VHYUVRenderer mRenderer;
    boolean mReady = false;

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        mRenderer = new VHYUVRenderer();
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(mRenderer);
        // In WHEN_DIRTY mode the GL thread draws only after requestRender, not continuously.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        requestRender();
    }

    @Override
    public void setDrawMode(int mode) {
        mRenderer.setDrawMode(mode);
        requestRender();
    }


    @Override
    public boolean init(int width, int height) {
        mReady = false;
        if (mRenderer == null) {
            init();
        }
        // Readiness is whatever the renderer's setup for this size returns.
        mReady = mRenderer.setUpRender(width, height);
        return mReady;
    }

    @Override
    public void play(byte[] bytes, int width, int height) {
        try {
            // Frames that arrive while the renderer reports waiting are dropped rather than
            // queued. Any exception from the copy is logged and that frame is skipped.
            if (!mRenderer.isWaiting()) {
                //写数据
                mRenderer.setYUVDataAll(bytes, width, height);
                requestRender();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isReady() {
        return mReady;
    }

    @Override
    public void release() {
        // The renderer stays: it is the one the GL thread draws with, and a view takes a renderer
        // only once. init(width, height) makes the view ready again.
        mReady = false;
    }

    public void setReady(boolean ready) {
        this.mReady = ready;
    }

}
