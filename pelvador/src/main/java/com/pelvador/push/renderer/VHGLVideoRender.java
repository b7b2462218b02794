/*
 * Every EGL and GL call runs on one HandlerThread: prepare blocks until the context, a 1x1 pbuffer
 * and the input texture exist, while surface changes, draws and release are posted there and run
 * in call order. Each draw latches the camera image once, then draws it to the view surface and,
 * when pushing, to the encoder surface with the camera timestamp as presentation time. Rotation,
 * filter choice, beauty level and the push flag are set from other threads and take effect at the
 * next draw. After release, later surface changes and draws have no effect.
 */
package com.pelvador.push.renderer;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.pelvador.gpuimage.Rotation;
import com.pelvador.push.renderer.filter.VHBeautyFilter;
import com.pelvador.push.renderer.filter.VHImageFilter;
import com.pelvador.push.util.DropFrameUtil;

import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Renders camera frames with its own EGL context on its own thread: the camera writes into the
 * external texture of getInputSurfaceTexture(); each drawFrame draws the newest frame, turned and
 * mirrored as setRotation says and through the beauty filter when it is on, to the view surface
 * and, while pushing, to the encoder surface at no more than the video frame rate.
 */
public class VHGLVideoRender {
    private static final String TAG = "VHGLVideoRender";
    /**
     * Asks eglChooseConfig for a config whose surfaces can feed a video encoder's input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final int mWidth;
    private final int mHeight;
    private final HandlerThread mThread;
    private final Handler mHandler;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig mEGLConfig;
    /**
     * A 1x1 offscreen surface keeps the context current when no window surface exists, e.g. before
     * setViewSurface or while one is being replaced.
     */
    private EGLSurface mPbufferSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface mViewSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface mEncSurface = EGL14.EGL_NO_SURFACE;

    private int mTexture;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mTexMatrix = new float[16];
    private volatile FloatBuffer mTextureCoords = VHImageFilter.textureCoords(0, false, false);
    private final VHImageFilter mImageFilter = new VHImageFilter();
    private final VHBeautyFilter mBeautyFilter = new VHBeautyFilter();
    private volatile boolean mFilterEnable = true;
    private volatile boolean mPushing = false;
    private final DropFrameUtil mDropFrameUtil = new DropFrameUtil();
    /**
     * Only read and written on the handler thread.
     */
    private boolean mReleased = false;

    public VHGLVideoRender(int width, int height) {
        mWidth = width;
        mHeight = height;
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Blocks the caller until task has run on the handler thread; countDown sits in finally, so an
     * exception in task does not leave the caller waiting. An interrupt ends the wait early and
     * sets the flag again, and the task may then not have run yet.
     */
    private void runAndWait(final Runnable task) {
        final CountDownLatch done = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes the EGL context and the input texture; getInputSurfaceTexture() is ready after it.
     */
    public void prepare() {
        runAndWait(new Runnable() {
            @Override
            public void run() {
                mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                // Major and minor versions go into slots 0 and 1 of the same array.
                EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1);
                int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                EGL14.eglChooseConfig(mEGLDisplay, attributes, 0, configs, 0, 1, count, 0);
                mEGLConfig = configs[0];
                mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                mPbufferSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig,
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                // The context must be current before the texture is created and the filters are
                // sized below.
                EGL14.eglMakeCurrent(mEGLDisplay, mPbufferSurface, mPbufferSurface, mEGLContext);
                mTexture = VHImageFilter.createExternalTexture();
                mSurfaceTexture = new SurfaceTexture(mTexture);
                mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
                mImageFilter.onOutputSizeChanged(mWidth, mHeight);
                mBeautyFilter.onOutputSizeChanged(mWidth, mHeight);
            }
        });
    }

    public SurfaceTexture getInputSurfaceTexture() {
        return mSurfaceTexture;
    }

    private EGLSurface windowSurface(EGLSurface old, Surface surface) {
        if (old != EGL14.EGL_NO_SURFACE) {
            // The pbuffer is made current before old is destroyed, so the context is never left
            // bound to a destroyed surface.
            EGL14.eglMakeCurrent(mEGLDisplay, mPbufferSurface, mPbufferSurface, mEGLContext);
            EGL14.eglDestroySurface(mEGLDisplay, old);
        }
        // A null or invalid surface leaves no window surface, which draw checks and skips.
        if (surface == null || !surface.isValid()) {
            return EGL14.EGL_NO_SURFACE;
        }
        return EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    /**
     * The preview's surface; null when it is gone.
     */
    public void setViewSurface(final Surface surface) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Surfaces set after release are ignored, since the EGL display is already
                // terminated.
                if (!mReleased) mViewSurface = windowSurface(mViewSurface, surface);
            }
        });
    }

    /**
     * The encoder's input surface; null when there is none.
     */
    public void setEncSurface(final Surface surface) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mReleased) mEncSurface = windowSurface(mEncSurface, surface);
            }
        });
    }

    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        mTextureCoords = VHImageFilter.textureCoords(rotation.asInt(), flipHorizontal, flipVertical);
    }

    public void setFilterEnable(boolean enable) {
        mFilterEnable = enable;
    }

    public void setBeautifyLevel(int level) {
        mBeautyFilter.setBeautyLevel(level);
    }

    public void setVideoFps(int fps) {
        mDropFrameUtil.setVideoFps(fps);
    }

    public void resetDropBuffer() {
        mDropFrameUtil.reset();
    }

    public void startPush() {
        mDropFrameUtil.reset();
        mPushing = true;
    }

    public void stopPush() {
        mPushing = false;
    }

    public void drawFrame() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                draw();
            }
        });
    }

    private VHImageFilter filter() {
        // The beauty filter is used only while filtering is enabled and its level is above 0;
        // level 0 falls back to the plain filter.
        return mFilterEnable && mBeautyFilter.getStrength() > 0 ? mBeautyFilter : mImageFilter;
    }

    private void draw() {
        if (mReleased || mSurfaceTexture == null) {
            return;
        }
        // updateTexImage needs the context current, and the pbuffer serves when no window surface
        // exists.
        EGL14.eglMakeCurrent(mEGLDisplay, mPbufferSurface, mPbufferSurface, mEGLContext);
        // Latched once per draw, so the view and the encoder get the same image and matrix.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        VHImageFilter filter = filter();
        if (mViewSurface != EGL14.EGL_NO_SURFACE) {
            drawTo(mViewSurface, filter);
        }
        // The drop counter sees only pushed frames; frames over the rate still reach the view.
        if (mPushing && mEncSurface != EGL14.EGL_NO_SURFACE && !mDropFrameUtil.isNeedDrop()) {
            // Gives the next swap on the encoder surface the camera's timestamp, in nanoseconds,
            // as its presentation time.
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEncSurface, mSurfaceTexture.getTimestamp());
            drawTo(mEncSurface, filter);
            mDropFrameUtil.addFrameData();
        }
    }

    private void drawTo(EGLSurface surface, VHImageFilter filter) {
        EGL14.eglMakeCurrent(mEGLDisplay, surface, surface, mEGLContext);
        // Both surfaces use the render size for the viewport, whatever size the window has.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.draw(mTexture, mTexMatrix, mTextureCoords);
        if (!EGL14.eglSwapBuffers(mEGLDisplay, surface)) {
            Log.w(TAG, "eglSwapBuffers failed: " + EGL14.eglGetError());
        }
    }

    public void release() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReleased) {
                    return;
                }
                // Set first, so draws and surface changes queued behind this task do nothing.
                mReleased = true;
                // With null, windowSurface only destroys the old surface.
                mViewSurface = windowSurface(mViewSurface, null);
                mEncSurface = windowSurface(mEncSurface, null);
                mImageFilter.destroy();
                mBeautyFilter.destroy();
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                }
                // GL objects are deleted while the context is still current, before it is unbound
                // below.
                GLES20.glDeleteTextures(1, new int[]{mTexture}, 0);
                EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(mEGLDisplay, mPbufferSurface);
                EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
                EGL14.eglTerminate(mEGLDisplay);
                // quitSafely lets messages already due run first, then ends the looper, so the
                // Handler cannot be used again.
                mThread.quitSafely();
            }
        });
    }
}
