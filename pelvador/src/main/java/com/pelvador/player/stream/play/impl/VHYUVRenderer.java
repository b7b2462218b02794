/*
 * Takes planar YUV frames from a caller thread and draws them on the GL thread. setUpRender fixes
 * the frame size and allocates one direct buffer per plane, setYUVDataAll copies a matching frame
 * in and raises mWaiting, and onDrawFrame, under the same lock, uploads the planes into three
 * luminance textures, clears the flag and draws a quad into the rectangle chosen by the draw mode.
 * The uploaded frame stays in the textures, so later draws repeat it until a new one arrives.
 */
package com.pelvador.player.stream.play.impl;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.pelvador.player.stream.play.IVHVideoPlayer;
import com.pelvador.push.renderer.filter.VHImageFilter;
import com.pelvador.push.util.CGRectUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws planar YUV 4:2:0 frames (Y, then V, then U) with GLES 2: the three planes are uploaded as
 * luminance textures and turned into RGB in the fragment shader.
 */
public class VHYUVRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = aTexCoord;\n"
                    + "}\n";

    // BT.601 limited range
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D yTexture;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "uniform sampler2D vTexture;\n"
                    + "void main() {\n"
                    + "  float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n"
                    + "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n"
                    + "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n"
                    + "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
                    + "}\n";

    /**
     * A quad covering the whole viewport as a triangle strip: bottom-left, bottom-right, top-left,
     * top-right in clip space.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    // the first row of a frame is its top, while a GL texture starts at the bottom
    private static final float[] TEXTURE_UPRIGHT = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
    /**
     * Same corner order with v growing upward, so the frame's first row lands at the bottom of the
     * quad; used when flip is false.
     */
    private static final float[] TEXTURE_GL = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    private ByteBuffer mY;
    private ByteBuffer mU;
    private ByteBuffer mV;
    /**
     * Written under the lock but read without it by isWaiting, hence volatile; cleared on the GL
     * thread once the planes are uploaded.
     */
    private volatile boolean mWaiting = false;
    /**
     * False until the first upload after setUpRender or a new surface, so until then a draw only
     * clears the view to black.
     */
    private boolean mHasFrame = false;
    /**
     * Any mode other than fit or fill, this default included, draws into the whole view.
     */
    private int mDrawMode = IVHVideoPlayer.DRAW_MODE_NONE;
    private boolean mFlip = true;

    private int mProgram = 0;
    private final int[] mTextures = new int[3];
    private final FloatBuffer mVertices = VHImageFilter.floats(VERTICES);

    /**
     * Prepares for frames of this size; false when the size cannot be drawn.
     */
    public synchronized boolean setUpRender(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        mFrameWidth = width;
        mFrameHeight = height;
        // Luma takes one byte per pixel and each chroma plane a quarter of that; e.g. 640x480
        // gives 307200 bytes for Y and 76800 each for U and V.
        mY = ByteBuffer.allocateDirect(width * height);
        mU = ByteBuffer.allocateDirect(width * height / 4);
        mV = ByteBuffer.allocateDirect(width * height / 4);
        // A frame taken for the old size is discarded, since its buffers have just been replaced.
        mWaiting = false;
        mHasFrame = false;
        return true;
    }

    /**
     * Takes a frame for the next draw; frames of another size than setUpRender's are dropped.
     */
    public synchronized void setYUVDataAll(byte[] data, int width, int height) {
        // mY stays null until a setUpRender succeeds, so frames before that are ignored too.
        if (width != mFrameWidth || height != mFrameHeight || mY == null) {
            return;
        }
        int ySize = width * height;
        int cSize = ySize / 4;
        mY.clear();
        mY.put(data, 0, ySize).position(0);
        mV.clear();
        // The array holds V before U: e.g. for 640x480, bytes 307200 to 383999 go to mV and 384000
        // to 460799 to mU.
        mV.put(data, ySize, cSize).position(0);
        mU.clear();
        mU.put(data, ySize + cSize, cSize).position(0);
        mWaiting = true;
    }

    /**
     * True while a taken frame has not been drawn yet.
     */
    public boolean isWaiting() {
        return mWaiting;
    }

    public void setDrawMode(int mode) {
        mDrawMode = mode;
    }

    /**
     * True (the default) shows frames upright; false draws them in GL's bottom-up row order.
     */
    public void setFlip(boolean flip) {
        mFlip = flip;
    }

    /**
     * The part of the view the frame is drawn into, by the draw mode: the whole view, the frame
     * fitted inside it, or the frame filling it.
     */
    CGRectUtil.CGRect viewport() {
        CGRectUtil.CGRect view = new CGRectUtil.CGRect(0, 0, mViewWidth, mViewHeight);
        CGRectUtil.CGRect frame = new CGRectUtil.CGRect(0, 0, mFrameWidth, mFrameHeight);
        if (mDrawMode == IVHVideoPlayer.DRAW_MODE_ASPECTFIT) {
            return CGRectUtil.adjustFitScreenFrame(frame, view);
        } else if (mDrawMode == IVHVideoPlayer.DRAW_MODE_ASPECTFILL) {
            return CGRectUtil.adjustFullScreenFrame(frame, view);
        }
        return view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // onSurfaceCreated runs again whenever the GL context is recreated, so the program and
        // textures are built here rather than in the constructor.
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, VHImageFilter.shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, VHImageFilter.shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamp-to-edge stops linear filtering from pulling texels from the opposite edge, and
            // GLES 2 needs it for textures whose sizes are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // Plane rows are tightly packed; with the default 4-byte alignment a plane whose width is
        // not a multiple of 4, e.g. chroma width 90 for a 180-wide frame, would be read with wrong
        // row strides.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Textures of a new context hold no image, so the old frame cannot be redrawn until a new
        // one is uploaded.
        mHasFrame = false;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The full view is cleared first, so the bars outside the frame's rectangle are black as
        // well.
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            // Holding the lock keeps setYUVDataAll from rewriting a plane during the upload.
            if (mWaiting) {
                upload(0, mY, mFrameWidth, mFrameHeight);
                // Chroma planes are half size in each direction; U goes to unit 1 and V to unit 2,
                // matching the samplers bound below.
                upload(1, mU, mFrameWidth / 2, mFrameHeight / 2);
                upload(2, mV, mFrameWidth / 2, mFrameHeight / 2);
                mHasFrame = true;
                mWaiting = false;
            }
        }
        if (!mHasFrame) {
            return;
        }
        CGRectUtil.CGRect rect = viewport();
        GLES20.glViewport((int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height);
        GLES20.glUseProgram(mProgram);
        String[] samplers = {"yTexture", "uTexture", "vTexture"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
            // Each sampler is pointed at the unit its plane was uploaded to: 0 for Y, 1 for U, 2
            // for V.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, samplers[i]), i);
        }
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, VHImageFilter.floats(mFlip ? TEXTURE_UPRIGHT : TEXTURE_GL));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private void upload(int index, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[index]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
    }
}
