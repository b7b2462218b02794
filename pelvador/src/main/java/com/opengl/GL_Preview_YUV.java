/*
 * A GL ES 2.0 surface that shows YUV frames through VHYUVRenderer, redrawing only when a frame or
 * a new draw mode arrives. The renderer is set up once both preview sizes are positive. setdata
 * hands frames over only in planar format and only while the renderer is not waiting. After
 * setRelease drops the renderer, later frames, sizes, flips and draw modes are ignored.
 */
package com.opengl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pelvador.player.stream.play.impl.VHYUVRenderer;

/**
 * A GLSurfaceView that previews planar YUV 4:2:0 frames through VHYUVRenderer.
 */
public class GL_Preview_YUV extends GLSurfaceView {
    private VHYUVRenderer mRenderer;
    private int mPreviewW = 0;
    private int mPreviewH = 0;
    private int mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

    public GL_Preview_YUV(Context context) {
        super(context);
        init();
    }

    public GL_Preview_YUV(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mRenderer = new VHYUVRenderer();
        setEGLContextClientVersion(2);
        // 8 bits per RGBA channel, a 16-bit depth buffer and no stencil, matching the RGBA_8888
        // surface format set next.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        setRenderer(mRenderer);
        // Drawing happens only on requestRender, which setdata and setDrawMode call.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setPreviewW(int w) {
        mPreviewW = w;
        setUp();
    }

    public void setPreviewH(int h) {
        mPreviewH = h;
        setUp();
    }

    /**
     * Runs after either size changes, and does nothing until both are positive. For example,
     * setPreviewW(640) with a height of 0 does nothing; a following setPreviewH(480) calls
     * setUpRender(640, 480).
     */
    private void setUp() {
        if (mRenderer != null && mPreviewW > 0 && mPreviewH > 0) {
            mRenderer.setUpRender(mPreviewW, mPreviewH);
        }
    }

    public void setIsFlip(boolean flip) {
        if (mRenderer != null) mRenderer.setFlip(flip);
    }

    /**
     * Only planar frames (COLOR_FormatYUV420Planar, 19) are drawn.
     */
    public void setColorFormat(int colorFormat) {
        mColorFormat = colorFormat;
    }

    public void setDrawMode(int mode) {
        if (mRenderer != null) {
            mRenderer.setDrawMode(mode);
            requestRender();
        }
    }

    /**
     * Hands one frame of the preview size to the renderer, unless the last one is not drawn yet.
     */
    public void setdata(byte[] data) {
        // Frames are dropped, not queued, in three cases: the renderer is null after setRelease,
        // the format is not planar, or isWaiting reports the renderer still busy.
        if (mRenderer == null || mColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                || mRenderer.isWaiting()) {
            return;
        }
        // The bytes go out with the preview width and height set earlier.
        mRenderer.setYUVDataAll(data, mPreviewW, mPreviewH);
        requestRender();
    }

    /**
     * Frames after this are dropped.
     */
    public void setRelease() {
        // Later setdata, size, flip and draw-mode calls see null and return without effect.
        mRenderer = null;
    }
}
