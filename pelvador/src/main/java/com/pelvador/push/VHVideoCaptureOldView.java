/*
 * Shows a camera preview through an OpenGL ES 2.0 surface whose filter renderer draws each frame
 * and, once pushing starts, hands data to the listener passed to setOnDataReceivedListener. The
 * camera is opened in startPreview when the surface is created and released when the surface is
 * destroyed, and changeCamera or switchCamera reopen it on another id. A status field moves from
 * IDLE through START and STOP to END, and startCapture refuses to start after END or when the last
 * preview setup failed. Touches drive tap-to-focus and pinch zoom, and setCameraDrawMode resizes
 * the view inside its parent to fit or fill the preview's aspect ratio.
 */
package com.pelvador.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvador.player.Constants;
import com.pelvador.push.listener.OnDataReceivedListener;
import com.pelvador.push.renderer.VHFilterRenderer;
import com.pelvador.push.renderer.filter.VHBeautyFilter;
import com.pelvador.push.renderer.filter.VHImageFilter;
import com.pelvador.push.util.CGRectUtil;
import com.pelvador.push.util.CameraHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头封装类
 */
public class VHVideoCaptureOldView extends GLSurfaceView implements IVHVideoCapture {
    private static final String TAG = "VHVideoCaptureView";
    /**
     * Codes returned by startCapture when it cannot start; a successful start returns -1.
     */
    public static final int ERROR_STATE                 = 1;
    public static final int ERROR_RECORDER_START_FAILED = 2;
    private int mVideoFps = 15;
    private Activity                mActivity;
    private ViewGroup               mParentViewGroup;
    private VHFilterRenderer mRenderer;
    private CameraHelper            mCameraHelper;        // 相机助手
    /**
     * Defaults until init(config) replaces them; startPreview passes them to setPreviewSize as
     * landscape width and height.
     */
    protected int                   mPreviewWidth = 640;  // 相机预览分辨率
    protected int                   mPreviewHeight = 480; //  相机预览分辨率

    private int                     mDrawMode = 0;
    private Constants.State         mStatus = Constants.State.IDLE;
    private boolean                 mGestureEnable = true;          // 默认开启手势识别
    private GestureDetector         mGestureDetector = null;        // 手势识别器
    private ScaleGestureDetector    mScaleGestureDetector = null;   // 缩放支持

    /**
     * Outside the layout editor the context must be an Activity, or the cast throws
     * ClassCastException; in edit mode mActivity stays null.
     */
    public VHVideoCaptureOldView(Context context) {
        super(context);
        if(!isInEditMode()) mActivity = (Activity) context;

        init();
    }
    public VHVideoCaptureOldView(Context context,AttributeSet attrs) {
        super(context,attrs);
        if (!isInEditMode()) mActivity = (Activity) context;
        init();
    }

    /**
     * The EGL version and config chooser are set before setRenderer, because GLSurfaceView does
     * not accept them once a renderer is attached.
     */
    private void init() {
        mRenderer = new VHFilterRenderer(null);
        setEGLContextClientVersion(2);
        // 8 bits for each of red, green, blue and alpha, a 16-bit depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888 );
        setRenderer(mRenderer);
        requestRender();
        mCameraHelper = new CameraHelper();
        mParentViewGroup = (ViewGroup) this.getParent();

        // Ties the camera's lifetime to the surface: the camera is opened when the surface appears
        // and freed when it goes away, so a hidden view does not keep holding it.
        getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "surfaceCreated...");
                startPreview();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged:width=" + width + ",height:" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(TAG, "surfaceDestoryed...");
                releaseCamera();
            }
        });
        // 手势识别设置
        mGestureDetector = new GestureDetector(mActivity, new VHGestureDetector());
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, new VHScaleGestureDetector());
    }
    @Override
    public void init(VHLivePushConfig config) {
        // Size and fps can only be changed before the first start.
        if (mStatus != Constants.State.IDLE) return;
        mPreviewWidth = config.getVideoWidth();
        mPreviewHeight = config.getVideoHeight();
        mVideoFps = config.videoFrameRate;
        // The renderer gets the frame rate directly, since it is the part that produces the pushed
        // frames.
        mRenderer.setVideoFps(config.videoFrameRate);
        // Only an explicit SCREEN_ORIENTATION_LANDSCAPE counts as landscape; sensor, unspecified
        // and portrait requests all take the swapped branch.
        if(mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            getHolder().setFixedSize(mPreviewWidth,mPreviewHeight);
        }else {
            // The configured size is landscape, so portrait swaps it, e.g. 640x480 becomes
            // 480x640.
            getHolder().setFixedSize(mPreviewHeight,mPreviewWidth);
        }
    }

    @Override
    public void setEncSurface(Surface surface) {

    }

    /**
     * Releases only the renderer; the camera is freed separately by releaseCamera when the surface
     * is destroyed.
     */
    @Override
    public void release() {
        if (mRenderer != null) mRenderer.release();
    }

    @Override
    public int startCapture() {
        int code = -1;
        // A call while already in START matches no case, so nothing changes and -1 is returned.
        switch (mStatus) {
            case IDLE:
            case STOP:
                // mCameraEnable holds the result of the most recent startPreview; it starts as
                // true, so this check passes even before the surface exists.
                if (mCameraEnable) {
                    mStatus = Constants.State.START;
                    mRenderer.startPush();
                } else {
                    code = ERROR_RECORDER_START_FAILED;
                    Log.e(TAG, "video capture start failed,please check camera permission");
                }
                break;
            case END:
                code = ERROR_STATE;
                Log.e(TAG, "status error:videoCapture already released");
                break;
        }
        return code;
    }

    @Override
    public int stopCapture() {
        // Only a running push is stopped; in IDLE, STOP or END this returns -1 without touching
        // the renderer.
        if (mStatus == Constants.State.START) {
            mRenderer.stopPush();
            mStatus = Constants.State.STOP;
        }
        return -1;
    }

    @Override
    public int releaseCapture() {
        // Only the push is stopped here; the camera and renderer stay open until the surface is
        // destroyed or release is called.
        stopCapture();
        // After END, startCapture returns ERROR_STATE.
        mStatus = Constants.State.END;
        return -1;
    }


    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        // The listener is not stored in this class; the renderer delivers the frames.
        mRenderer.setOnDataReceivedListener(listener);
    }


    @Override
    public boolean setEnable(boolean enable) {
        return false;
    }

    /**
     * preTS starts at 0, so the first change is always allowed, because the current time minus 0
     * is far above 2000.
     */
    private int mCameraId = 0;
    private long preTS = 0;
    @Override
    public int changeCamera(int cameraId) {
        long curTS = System.currentTimeMillis();
        // Camera changes are ignored within 2 seconds of the previous one, and this timestamp is
        // shared with switchCamera. A negative difference, from the clock moving backwards, also
        // allows the change.
        if ((curTS - preTS > 2000) || (curTS - preTS) < 0) {
            // The open camera is released first because startPreview stores the new one in
            // mCamera, which would otherwise drop the reference to the old one while it stays
            // open.
            releaseCamera();
            mCameraId = cameraId;
            startPreview();
            preTS = curTS;
        }
        // When the call is ignored inside the 2 second window, the unchanged id is returned.
        return mCameraId;
    }

    @Override
    public int switchCamera() {
        long curTS = System.currentTimeMillis();
        if ((curTS - preTS > 2000) || (curTS - preTS) < 0) {
            releaseCamera();
            // Cycles through all cameras and wraps back to 0 after the last one.
            mCameraId = (mCameraId + 1) % mCameraHelper.getNumberOfCameras();
            startPreview();
            preTS = curTS;
        }
        return mCameraId;
    }


    /**
     * Takes view pixel coordinates; focusOnTouch converts them to the camera's focus area space.
     */
    @Override
    public void focus(int x, int y) {
        focusOnTouch(x, y);
    }

    @Override
    public void setFilter(VHImageFilter filter) {
        // A null filter becomes a plain VHImageFilter, so the renderer always has one.
        if(filter == null) filter = new VHImageFilter();
        mRenderer.setFilter(filter);
    }

    @Override
    public void setFilterEnable(boolean enable) {

    }

    @Override
    public void setBeautyLevel(int level) {
        // The level is applied only while the current filter is a VHBeautyFilter.
        if (mRenderer.getFilter() instanceof VHBeautyFilter) {
            VHBeautyFilter f = (VHBeautyFilter) mRenderer.getFilter();
            f.setBeautyLevel(level);
        }
    }

    /**
     * Requires an open camera. The level is written through a full Parameters read-modify-write,
     * and the pinch handler keeps it within 0..getMaxZoom().
     */
    @Override
    public void setZoom(int level) {
        if (mCamera.getParameters().isZoomSupported()) {
            Log.i(TAG,"setZoom:"+level);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setZoom(level);
            mCamera.setParameters(parameters);
        }
    }
    @Override
    public boolean changeFlash(boolean open) {
        // The torch request reuses whatever camera is open, so mCameraId 0 is assumed to be the
        // one with a flash.
        if (open) {
            // Only camera 0 is allowed the torch. Turning the torch off always returns false.
            if (mCameraId == 0) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                return true;
            } else {
                Log.w(TAG, "前置摄像头，无闪光灯！");
                return false;
            }
        } else {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            return false;
        }
    }


    @Override
    public void setGestureEnable(boolean enable) {
        // Read in onTouchEvent. When false, touches fall through to the default view handling.
        mGestureEnable = enable;
    }

    @Override
    public void setCameraDrawMode(final int mode) {
        // getParent() may have returned null when init() ran before attach, so it is read again
        // here.
        if(mParentViewGroup==null){
            mParentViewGroup = (ViewGroup) VHVideoCaptureOldView.this.getParent();
        }
        if (mParentViewGroup==null){
            return;
        }
        // Posted to the parent so its measured size is available when the layout is computed.
        mParentViewGroup.post(new Runnable() {
            @Override
            public void run() {
                // Measured sizes are read inside the posted runnable because they are only valid
                // once the parent has been laid out.
                int pWidth = mParentViewGroup.getMeasuredWidth();
                int pHeight = mParentViewGroup.getMeasuredHeight();
                mDrawMode = mode;
                int sWidth = 0;
                int sHeight = 0;
                // Same orientation swap as init: the configured landscape size is turned to
                // portrait unless the activity explicitly requests landscape.
                if(mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    sWidth = mPreviewWidth;
                    sHeight = mPreviewHeight;
                }else {
                    sWidth = mPreviewHeight;
                    sHeight = mPreviewWidth;
                }
                CGRectUtil.CGRect rect = null;
                // Mode 1 fits the whole frame inside the parent, and mode 2 fills the parent. Any
                // other mode uses the parent's full size.
                if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFIT) { // 正常模式
                    rect = CGRectUtil.adjustFitScreenFrame(new CGRectUtil.CGRect(0, 0, sWidth, sHeight), //原始
                            new CGRectUtil.CGRect(0, 0, pWidth, pHeight));
                } else if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFILL) { // 全铺模式
                    rect = CGRectUtil.adjustFullScreenFrame(new CGRectUtil.CGRect(0, 0, sWidth, sHeight),
                            new CGRectUtil.CGRect(0, 0, pWidth, pHeight));
                } else {
                    rect = new CGRectUtil.CGRect(0, 0, pWidth, pHeight);
                }


                ViewGroup.LayoutParams layoutParams = VHVideoCaptureOldView.this.getLayoutParams();
                // Layout params are rebuilt to match the parent's layout type; any other parent
                // type keeps the view's current size.
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) rect.width, (int) rect.height);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // Margins are equal on both sides so the view stays centred.
                    params.setMargins((int) rect.x, (int) rect.y, (int) rect.x, (int) rect.y);
                    VHVideoCaptureOldView.this.setLayoutParams(params);
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rect.width, (int) rect.height);
                    params.setMargins((int) rect.x, (int) rect.y, (int) rect.x, (int) rect.y);
                    params.gravity = Gravity.CENTER;
                    VHVideoCaptureOldView.this.setLayoutParams(params);
                } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) rect.width, (int) rect.height);
                    params.setMargins((int) rect.x, (int) rect.y, (int) rect.x, (int) rect.y);
                    params.gravity = Gravity.CENTER;
                    VHVideoCaptureOldView.this.setLayoutParams(params);
                }
            }
        });
    }

    // ---------------------------------------- 相机预览 ----------------------------------------
    private Camera mCamera;
    private boolean mCameraEnable = true;   // 相机是否可用
    /**
     * Returns whether the camera is ready. It also sets mCameraEnable, which startCapture and
     * onTouchEvent check.
     */
    private boolean startPreview() {
        // Preview cannot start until a non-zero size is set.
        if(mPreviewWidth == 0 || mPreviewHeight ==0)return false;
        // Reset first so that an earlier failure does not block a retry after a camera switch or a
        // new surface.
        mCameraEnable = true;
        Camera.Parameters parameters = null;
        try {
            mCamera = mCameraHelper.openCamera(mCameraId);
            parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } catch (Exception e) {
            e.printStackTrace();
            mCameraEnable = false;
        }
        // Stops here if opening the camera or reading its parameters failed.
        if (!mCameraEnable) return false;
        List<String> supportFocusModes = parameters.getSupportedFocusModes();
        Log.d(TAG, "supportFocusModes --> " + supportFocusModes);
        // A null list means the camera reported no focus modes, so the default mode is left as it
        // is.
        if (supportFocusModes != null) {
            if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else {
                Log.w(TAG, "不支持视频连续自动对焦！");
            }
        }
        // A RuntimeException here means the camera rejected the values and marks it unusable. Any
        // other exception is only logged, and setup continues.
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException run) {
            Log.e(TAG, "Camera parameters is failed");
            mCameraEnable = false;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        int orientation = mCameraHelper.getCameraDisplayOrientation(mActivity, mCameraId);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        mCameraHelper.getCameraInfo(mCameraId, cameraInfo);
        // Front cameras are mirrored horizontally so the preview looks like a mirror.
        boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        boolean flipVertical = mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // A vertical flip is kept only for the front camera in landscape. In that case, the
        // orientation is forced to 180.
        if (!flipHorizontal && flipVertical) {
            flipVertical = false;
        }
        if (flipVertical && flipHorizontal) {
            orientation = 180;
        }
        Log.d(TAG, "cameraid: " + mCameraId + " flipHorizontal: " + flipHorizontal + " flipVertical: " + flipVertical + " orientation: " + orientation);
        // Continuous mode redraws every frame without requestRender calls while the camera runs.
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mRenderer.startPreview(mCamera,orientation, flipHorizontal, flipVertical);
        return mCameraEnable;

    }

    /**
     * Does nothing when no camera is open, so surfaceDestroyed and the camera switches can all
     * call it.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            // Callbacks are cleared before stopping, so no frame arrives on a released camera.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            // Cleared so later calls to releaseCamera and the null check in focusOnRect see that
            // there is no camera.
            mCamera = null;
        }
    }

    // ------------------------------------------ 相机操作 ------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are ignored when disabled or when the last camera setup failed; the view's
        // default handling takes the event instead.
        if (mGestureEnable && mCameraEnable) {
            // One finger goes to tap handling and two or more go to pinch zoom.
            if (event.getPointerCount() == 1) {
                return mGestureDetector.onTouchEvent(event);
            } else {
                return mScaleGestureDetector.onTouchEvent(event);
            }
        } else {
            return super.onTouchEvent(event);
        }
    }
    /**
     * span is the finger distance seen at the last scale event, and zoom is the current step. Both
     * are shared by the scale callbacks and reset when a pinch ends.
     */
    float span = 0;
    int zoom = 0;

    class VHScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // For example, if zoom is 5 and the fingers move apart, zoom becomes 6 unless 5 was
            // already the camera's maximum.
            float currentSpan = detector.getCurrentSpan();
            // Each scale event moves zoom by one step, kept within 0..getMaxZoom().
            if (currentSpan - span >0) {
                zoom++;
                if (zoom > mCamera.getParameters().getMaxZoom()) {
                    zoom = mCamera.getParameters().getMaxZoom();
                }
            }else{
                zoom--;
                if (zoom <0) {
                    zoom = 0;
                }
            }
            setZoom(zoom);
            span = currentSpan;

            // Returning false tells ScaleGestureDetector the event was not consumed, so its own
            // scale factor keeps accumulating; this code tracks span itself instead.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The starting span is recorded so the first onScale compares against the distance
            // where the pinch began.
            span = detector.getCurrentSpan();
            // Pinch zoom starts from the camera's current zoom, not from 0.
            zoom = mCamera.getParameters().getZoom();
            // Returning true lets the detector go on sending onScale for this pinch.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Cleared so a stale span or zoom cannot carry over; the next onScaleBegin reloads
            // both.
            span = 0;
            zoom = 0;
        }
    }

    class  VHGestureDetector extends  GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown keeps GestureDetector receiving the rest of the touch
            // sequence; otherwise onSingleTapUp would not fire.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i(TAG, "onSingleTapUp:X=" + e.getX() + ",Y=" + e.getY());
            focus((int) e.getX(), (int) e.getY());
            return false;
        }
    }

    private void focusOnTouch(int x, int y) {
        Rect rect = new Rect(x - 100, y - 100, x + 100, y + 100);
        // Camera focus areas use -1000..1000 on both axes. For example, a tap at x=540 on a
        // 1080-wide view gives a 200 px box spanning 440..640, which maps to -186..185.
        int left = rect.left * 2000 / this.getWidth() - 1000;
        int top = rect.top * 2000 / this.getHeight() - 1000;
        int right = rect.right * 2000 / this.getWidth() - 1000;
        int bottom = rect.bottom * 2000 / this.getHeight() - 1000;
        // Only the sides that can overflow are clamped: left and top can only fall below -1000,
        // and right and bottom can only rise above 1000.
        left = left < -1000 ? -1000 : left;
        top = top < -1000 ? -1000 : top;
        right = right > 1000 ? 1000 : right;
        bottom = bottom > 1000 ? 1000 : bottom;
        focusOnRect(new Rect(left, top, right, bottom));
    }

    /**
     * rect must already be in the camera's -1000..1000 space. A weight of 1000 is the highest
     * Camera.Area allows, and the area is set only when the device supports focus areas.
     * Otherwise, the parameters are written back unchanged.
     */
    protected void focusOnRect(Rect rect) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            Log.d(TAG, "parameters.getMaxNumFocusAreas() : " + parameters.getMaxNumFocusAreas());
            if (parameters.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(focusAreas);
            }
            // Any running autofocus is cancelled before the new areas are applied.
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
        }
    }

    /**
     * Returns the Activity taken from the constructor, or null when the view was built in edit
     * mode.
     */
    public Activity getActivity() {
        return mActivity;
    }
}
