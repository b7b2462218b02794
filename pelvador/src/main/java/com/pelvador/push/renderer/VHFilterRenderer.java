/*
 * startPreview hands over a camera, and the next draw on the GL thread binds it to the external
 * texture. Each onDrawFrame latches the newest camera image and, when setFilter has changed the
 * filter, destroys the old one and initialises the new one on the GL thread. While pushing, with a
 * listener set and the drop counter allowing, the frame is first drawn with the read-back
 * coordinates and converted; the view is then cleared and the on-screen version drawn over it.
 */
package com.pelvador.push.renderer;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.push.listener.OnDataReceivedListener;
import com.pelvador.push.renderer.filter.VHImageFilter;
import com.pelvador.push.util.DropFrameUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The renderer of VHVideoCaptureOldView: draws the camera's frames through the filter and, while
 * pushing, reads each drawn frame back, turns it into YUV420SP and hands it with its timestamp to
 * the listener, at no more than the video frame rate.
 */
public class VHFilterRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "VHFilterRenderer";

    /**
     * Volatile because setFilter runs on other threads; the GL thread compares it with
     * mDrawnFilter and swaps them when they differ.
     */
    private volatile VHImageFilter mFilter;
    /**
     * The filter whose GL objects live in the current context; only touched on the GL thread.
     */
    private VHImageFilter mDrawnFilter;
    private int mTexture;
    private SurfaceTexture mSurfaceTexture;
    private final float[] mTexMatrix = new float[16];
    private Camera mCamera;
    /**
     * Guarded by this; cleared when a new camera or a new surface arrives, so the camera gets
     * bound again.
     */
    private boolean mCameraAttached = false;
    private FloatBuffer mTextureCoords = VHImageFilter.textureCoords(0, false, false);
    // read back upside down, since GL's rows start at the bottom
    private FloatBuffer mReadCoords = VHImageFilter.textureCoords(0, false, true);
    private int mWidth;
    private int mHeight;
    private ByteBuffer mPixels;
    private byte[] mRgba;
    private byte[] mYuv;
    private volatile boolean mPushing = false;
    private final DropFrameUtil mDropFrameUtil = new DropFrameUtil();
    private OnDataReceivedListener mListener;

    public VHFilterRenderer(VHImageFilter filter) {
        mFilter = filter == null ? new VHImageFilter() : filter;
    }

    public void setFilter(VHImageFilter filter) {
        mFilter = filter;
    }

    public VHImageFilter getFilter() {
        return mFilter;
    }

    public void setVideoFps(int fps) {
        mDropFrameUtil.setVideoFps(fps);
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mListener = listener;
    }

    public void startPush() {
        mDropFrameUtil.reset();
        mPushing = true;
    }

    public void stopPush() {
        mPushing = false;
    }

    /**
     * The camera to draw, turned clockwise by orientation and mirrored as asked; it is attached to
     * the texture on the GL thread.
     */
    public synchronized void startPreview(Camera camera, int orientation, boolean flipHorizontal, boolean flipVertical) {
        mCamera = camera;
        mCameraAttached = false;
        mTextureCoords = VHImageFilter.textureCoords(orientation, flipHorizontal, flipVertical);
        // The read coordinates differ only in the vertical flip: glReadPixels returns the bottom
        // row first, so flipping makes the buffer start at the top row.
        mReadCoords = VHImageFilter.textureCoords(orientation, flipHorizontal, !flipVertical);
    }

    public synchronized void release() {
        mCamera = null;
        mPushing = false;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mTexture = VHImageFilter.createExternalTexture();
        mSurfaceTexture = new SurfaceTexture(mTexture);
        // A new context holds none of the old filter's GL objects, so clearing this forces init on
        // the next draw.
        mDrawnFilter = null;
        synchronized (this) {
            mCameraAttached = false;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
        // Four bytes per RGBA pixel and 1.5 per YUV420SP pixel; e.g. 1280x720 gives 3686400 and
        // 1382400 bytes.
        mPixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        mRgba = new byte[width * height * 4];
        mYuv = new byte[width * height * 3 / 2];
        if (mDrawnFilter != null) {
            mDrawnFilter.onOutputSizeChanged(width, height);
        }
    }

    private synchronized void attachCamera() {
        if (mCamera == null || mCameraAttached) {
            return;
        }
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.startPreview();
            mCameraAttached = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "camera preview failed", e);
            // Dropping the camera stops a retry on every following draw.
            mCamera = null;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        attachCamera();
        // Latches the newest camera image into the texture; it must run on the thread whose
        // context owns that texture.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        VHImageFilter filter = mFilter;
        if (filter != mDrawnFilter) {
            if (mDrawnFilter != null) {
                mDrawnFilter.destroy();
            }
            filter.init();
            filter.onOutputSizeChanged(mWidth, mHeight);
            mDrawnFilter = filter;
        }
        GLES20.glViewport(0, 0, mWidth, mHeight);
        OnDataReceivedListener listener = mListener;
        // The read-back draw comes before the screen draw, so the clear below hides it from the
        // view.
        if (mPushing && listener != null && !mDropFrameUtil.isNeedDrop()) {
            filter.draw(mTexture, mTexMatrix, mReadCoords);
            mPixels.position(0);
            GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixels);
            mPixels.get(mRgba);
            PelvadorLiveApi.ConvertABGR8888ToYUV420SP(mRgba, mYuv, mWidth, mHeight);
            // The listener gets the same mYuv array each time, and it is overwritten by the next
            // pushed frame.
            listener.onData(mYuv, System.currentTimeMillis());
            mDropFrameUtil.addFrameData();
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.draw(mTexture, mTexMatrix, mTextureCoords);
    }
}
