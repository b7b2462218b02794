/*
 * Camera preview view that opens a legacy Camera, sends its frames into the input SurfaceTexture
 * of a GL renderer, and lets that renderer draw each frame to this view's surface and, while
 * pushing, to an encoder surface. The camera's life follows the view surface: it opens when the
 * surface is created and is released when the surface is destroyed. init(config) must run before
 * the surface is created, because surface creation uses the renderer and texture that init(config)
 * builds. mStatus moves through IDLE, START, STOP and END and decides what startCapture does. Taps
 * focus the camera, pinches zoom it, and setCameraDrawMode resizes the view inside its parent.
 */
package com.pelvador.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvador.gpuimage.Rotation;
import com.pelvador.player.Constants;
import com.pelvador.push.listener.OnDataReceivedListener;
import com.pelvador.push.renderer.VHGLVideoRender;
import com.pelvador.push.renderer.filter.VHBeautyFilter;
import com.pelvador.push.renderer.filter.VHImageFilter;
import com.pelvador.push.util.CGRectUtil;
import com.pelvador.push.util.CameraHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频渲染和滤镜/美颜功能处理类
 */
public class VHVideoCaptureView extends SurfaceView implements IVHVideoCapture {
    private static final String TAG = "VHVideoCaptureNewView";
    
    /**
     * Codes returned by startCapture; it returns -1 when capture starts or when there is nothing
     * to do.
     */
    public static final int ERROR_STATE=1;
    public static final int ERROR_RECORDER_START_FAILED=2;

    /**
     * Cached so init(config) can apply them to a freshly built renderer; the setters also forward
     * them to the renderer right away.
     */
    private boolean filterEnable=true;
    private int filterLevel=1;

    private int mVideoFps=15;

    /**
     * The context is cast to Activity outside edit mode, so a context that is not an Activity
     * fails here; it is used for the requested orientation and the gesture detectors.
     */
    private Activity mActivity;
    private ViewGroup mParentViewGroup;

    private CameraHelper mCameraHelper;

    private VHGLVideoRender mRenderer;

    public VHVideoCaptureView(Context context) {
        super(context);
        if (!isInEditMode()) {
            mActivity = (Activity) context;
        }
        init();
    }

    public VHVideoCaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mActivity = (Activity) context;
        }
        init();
    }

    /**
     * Size in camera (landscape) order, as handed to Camera.setPreviewSize; portrait code swaps it
     * into display order.
     */
    protected int mPreviewWidth = 1280;
    protected int mPreviewHeight = 720;
    private int mDrawMode = 0;
    /**
     * Starts IDLE; init(config) only takes effect in this state, and END is reached only through
     * releaseCapture.
     */
    private Constants.State mStatus = Constants.State.IDLE;
    private boolean mGestureEnable = true;
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;

    /**
     * Registers surface callbacks that tie the camera to the surface, and builds the tap and pinch
     * detectors used by onTouchEvent.
     */
    private void init() {
        mCameraHelper=new CameraHelper();

        // This can be null while the view is being constructed; setCameraDrawMode looks the parent
        // up again when it is null.
        mParentViewGroup = (ViewGroup) getParent();

        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i(TAG, "surfaceCreated...");
                // The camera is opened onto the renderer's input texture before the renderer gets
                // the output surface; both steps need mRenderer from init(config).
                startPreview();
                mRenderer.setViewSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i(TAG, "surfaceChanged:width="+width+",height:"+height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i(TAG, "surfaceDestoryed...");
                // The camera stops feeding frames before the renderer loses its output surface.
                releaseCamera();
                mRenderer.setViewSurface(null);
            }
        });

        mGestureDetector = new GestureDetector(mActivity, new VHGestureDetector());
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, new VHScaleGestureDetector());
    }

    /**
     * Sets up the renderer in display orientation from the config and arranges for each camera
     * frame to be drawn. For example, a 1280x720 config in portrait gives a 720x1280 surface and
     * renderer, while in landscape it stays 1280x720.
     */
    @Override
    public void init(VHLivePushConfig config){
        if (mStatus != Constants.State.IDLE) {
           return;
        }

        mPreviewWidth = config.getVideoWidth();
        mPreviewHeight = config.getVideoHeight();
        mVideoFps=config.videoFrameRate;
        int width = 0, height = 0;
        if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            width = mPreviewWidth;
            height = mPreviewHeight;
        } else {
            width = mPreviewHeight;
            height = mPreviewWidth;
        }
        // Fixes the surface buffer at the renderer's size whatever the view's laid-out size is;
        // setCameraDrawMode changes only the on-screen size.
        getHolder().setFixedSize(width,height);

        mRenderer = new VHGLVideoRender(width,height);
        mRenderer.prepare();

        mRenderer.setBeautifyLevel(filterLevel);
        mRenderer.setFilterEnable(filterEnable);

        mRenderer.setVideoFps(config.videoFrameRate);

        // startPreview later hands this texture to the camera as its preview target, so a new
        // camera after a switch feeds the same renderer.
        mSurfaceTexture = mRenderer.getInputSurfaceTexture();

        // Each camera frame that arrives on the texture triggers one renderer draw.
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                mRenderer.drawFrame();
            }
        });
    }

    @Override
    public void setEncSurface(Surface surface){
        mRenderer.setEncSurface(surface);
    }

    @Override
    public void release() {
        if(mRenderer!=null){
            mRenderer.release();
        }
    }

    /**
     * In IDLE or STOP it starts pushing only if the last startPreview succeeded, returning -1;
     * otherwise it returns ERROR_RECORDER_START_FAILED. After releaseCapture it returns
     * ERROR_STATE. When already in START it does nothing and returns -1.
     */
    @Override
    public int startCapture() {
        int state=-1;
        switch (mStatus){
            case END:
                Log.e(TAG,"status error:videoCapture already released");
                state=ERROR_STATE;
                break;
            case STOP:
            case IDLE:
                if(mCameraEnable){
                    mStatus=Constants.State.START;
                    mRenderer.startPush();
                }else{
                    Log.e(TAG,"video capture start failed,please check camera permission");
                    state=ERROR_RECORDER_START_FAILED;

                }
                break;
            default:
                break;
        }
        return state;
    }

    @Override
    public int stopCapture() {
        if(mStatus==Constants.State.START){
            mRenderer.stopPush();
            mStatus=Constants.State.STOP;
        }
        return -1;
    }

    @Override
    public int releaseCapture() {
        stopCapture();
        mStatus=Constants.State.END;
        return -1;
    }

    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        //no need implement
    }

    @Override
    public boolean setEnable(boolean enableAudio) {
       return false;
    }

    @Override
    public int changeCamera(int cameraId) {
        long curTS = System.currentTimeMillis();
        if (curTS - preTS > 2000 || curTS - preTS < 0) {
            releaseCamera();
            mCameraId = cameraId;
            startPreview();
            preTS = curTS;
        }
        return mCameraId;
    }

    @Override
    public int switchCamera() {
        long curTS = System.currentTimeMillis();
        if (curTS - preTS > 2000 || curTS - preTS < 0) {
            releaseCamera();
            // Cycles through the cameras; with two cameras the id goes 0, 1, 0.
            mCameraId = (mCameraId + 1) % mCameraHelper.getNumberOfCameras();
            // Reset between releasing the old camera and starting the new preview.
            mRenderer.resetDropBuffer();
            startPreview();
            preTS = curTS;
        }
        return mCameraId;
    }

    @Override
    public void focus(int x, int y) {
        focusOnTouch(x, y);
    }

    @Override
    @Deprecated
    public void setFilter(VHImageFilter filter) {
        if(filter==null || !(filter instanceof VHBeautyFilter)){
            setFilterEnable(false);
        }else{
            setFilterEnable(true);
        }
    }

    public boolean isFilterEnable() {
        return filterEnable;
    }

    /**
     * 设置当前是否使用滤镜
     */
    @Override
    public void setFilterEnable(boolean enable) {
        this.filterEnable = enable;
        mRenderer.setFilterEnable(filterEnable);
    }

    public int getBeautifyLevel() {
        return filterLevel;
    }

    @Override
    public void setBeautyLevel(int level) {
        filterLevel=level;
        mRenderer.setBeautifyLevel(filterLevel);
    }

    @Override
    public void setZoom(int value){
        if(mCamera.getParameters().isZoomSupported()) {
            Log.i(TAG, "setZoom:" + value);
            Camera.Parameters param = mCamera.getParameters();
            param.setZoom(value);
            mCamera.setParameters(param);
        }
    }

    @Override
    public boolean changeFlash(boolean open) {
        if(open){
            if(mCameraId == 0){
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                return true;
            }else{
                Log.w(TAG, "前置摄像头，无闪光灯！");
                return false;
            }
        }else{
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            return false;
        }
    }

    @Override
    public void setGestureEnable(boolean gestureEnable) {
        this.mGestureEnable = gestureEnable;
    }

    @Override
    public void setCameraDrawMode(final int mode) {
        if (null == mParentViewGroup) {
            mParentViewGroup = (ViewGroup) getParent();
        }

        if (null == mParentViewGroup) {
            return;
        }

        mParentViewGroup.post(new Runnable() {
            @Override
            public void run() {
                int pWidth = mParentViewGroup.getMeasuredWidth();
                int pHeight = mParentViewGroup.getMeasuredHeight();

                mDrawMode = mode;

                //根据当前横竖屏切换宽高
                int sWidth = 0 ;
                int sHeight = 0 ;
                if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    sWidth = mPreviewWidth;
                    sHeight = mPreviewHeight;
                } else {
                    sWidth = mPreviewHeight;
                    sHeight = mPreviewWidth;
                }

                CGRectUtil.CGRect rect = null;
                if(mode == Constants.VideoMode.DRAW_MODE_ASPECTFIT){
                    rect = CGRectUtil.adjustFitScreenFrame(new CGRectUtil.CGRect(0,0,sWidth,sHeight),new CGRectUtil.CGRect(0,0,pWidth,pHeight));
                }else if(mode == Constants.VideoMode.DRAW_MODE_ASPECTFILL){
                    rect = CGRectUtil.adjustFullScreenFrame(new CGRectUtil.CGRect(0,0,sWidth,sHeight),new CGRectUtil.CGRect(0,0,pWidth,pHeight));
                }else {
                    rect = new CGRectUtil.CGRect(0,0,pWidth,pHeight);
                }

                ViewGroup.LayoutParams layoutParams = getLayoutParams();
                if(layoutParams instanceof RelativeLayout.LayoutParams){
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) rect.width,(int) rect.height);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    params.setMargins((int)rect.x,(int)rect.y,(int)rect.x,(int)rect.y);
                    setLayoutParams(params);
                }else if(layoutParams instanceof FrameLayout.LayoutParams){
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) rect.width,(int) rect.height);
                    params.setMargins((int)rect.x,(int)rect.y,(int)rect.x,(int)rect.y);
                    params.gravity = Gravity.CENTER;
                    setLayoutParams(params);
                }else if(layoutParams instanceof LinearLayout.LayoutParams){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) rect.width,(int) rect.height);
                    params.setMargins((int)rect.x,(int)rect.y,(int)rect.x,(int)rect.y);
                    params.gravity = Gravity.CENTER;
                    setLayoutParams(params);
                }
            }
        });
    }

    //防止频繁切换摄像头闪退
    private int mCameraId = 0;
    private long preTS = 0L;
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;

    /**
     * Set by startPreview; it gates startCapture and touch handling.
     */
    private boolean mCameraEnable = true;

    /**
     * Opens mCameraId with the configured preview size, auto white balance and continuous video
     * focus where supported. It sets the renderer's rotation and flips for the orientation and
     * facing, attaches the shared texture and starts the preview. Any failure leaves mCameraEnable
     * false and returns false.
     */
    private boolean startPreview() {
        if (mPreviewWidth == 0 || mPreviewWidth == 0) {
            return false;
        }

        mCameraEnable = true;

        Camera.Parameters parameters = null;
        try {
            // A failure while opening the camera or reading its parameters marks the camera
            // unusable before parameters are used.
            mCamera = mCameraHelper.openCamera(mCameraId);
            parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        } catch (Exception e) {
            e.printStackTrace();
            mCameraEnable = false;
        }

        if (!mCameraEnable) {
            return false;
        }

        List<String> supportFocusModes = parameters.getSupportedFocusModes();
        Log.d(TAG, "supportFocusModes --> " + supportFocusModes);
        if (supportFocusModes != null) {
            if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {//持续对焦
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else {
                Log.w(TAG, "不支持视频连续自动对焦！");
            }
        }

        // A RuntimeException from setParameters, such as for an unsupported preview size, marks
        // the camera unusable; other exceptions are only logged and the preview goes on.
        try {
            mCamera.setParameters(parameters);
        } catch (RuntimeException run) {
            Log.e(TAG, "Camera parameters is failed");
            mCameraEnable = false;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mCameraHelper.getCameraDisplayOrientation(mActivity, mCameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        mCameraHelper.getCameraInfo(mCameraId, info);
        boolean flipHorizontal = false;
        boolean flipVertical = false;
        Rotation rotation = Rotation.NORMAL;
        // In landscape both facings flip horizontally and rotate 180. In portrait the back camera
        // flips horizontally and the front camera flips vertically, and both rotate 90.
        if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                flipHorizontal = true;
                flipVertical = false;
            } else {
                flipHorizontal = true;
                flipVertical = false;
            }
            rotation = Rotation.ROTATION_180;
        }else{
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                flipHorizontal = true;
                flipVertical = false;
            } else {
                flipHorizontal = false;
                flipVertical = true;
            }
            rotation = Rotation.ROTATION_90;
        }
        Log.d(TAG, "cameraid: "+mCameraId
                +" flipHorizontal: "+flipHorizontal
                +" flipVertical: "+flipVertical
                +" orientation: "+rotation.asInt());

        mRenderer.setRotation(rotation,flipHorizontal,flipVertical);

        // If the texture cannot be attached, the camera is released and cleared so releaseCamera
        // will not touch it again.
        try {
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
            mCamera.release();
            mCamera = null;
            mCameraEnable = false;
            return mCameraEnable;
        }
        mCamera.startPreview();

        return mCameraEnable;
    }

    /**
     * Clears both preview callbacks before stopping and releasing; nulling mCamera makes repeated
     * calls harmless.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * A tap calls focus with the tap position in view pixels.
     */
    class VHGestureDetector extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here lets the detector receive the later events of the gesture, which
            // onSingleTapUp needs.
            return true;//返回true,才可以接受到后续事件
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Log.i(TAG, "onSingleTapUp:X="+e.getX()+",Y="+e.getY());
            focus((int) e.getX(), (int) e.getY());
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With gestures off, or after the camera failed to start, events get the view's default
        // handling.
        if (!mGestureEnable || !mCameraEnable) {
            return super.onTouchEvent(event);
        }

        // Only two-pointer events reach the scale detector; the others go to tap handling.
        if(event.getPointerCount() == 2){
            return mScaleGestureDetector.onTouchEvent(event);
        }else{
            return mGestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Shared by the scale callbacks: span is the last finger distance and zoom the current level;
     * both are reset to 0 when a pinch ends.
     */
    float span = 0;
    int zoom = 0;
    class VHScaleGestureDetector implements ScaleGestureDetector.OnScaleGestureListener{
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float curSpan = detector.getCurrentSpan();
            if(curSpan - span > 0){//放大
                zoom += 1;
                if(zoom>mCamera.getParameters().getMaxZoom()) {
                    zoom = mCamera.getParameters().getMaxZoom();
                }
            }else{//缩小
                zoom -= 1;
                if(zoom<0) zoom=0;
            }
            setZoom(zoom);
            span = curSpan;
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starts from the camera's current zoom so a pinch continues from where the last one
            // left off.
            span = detector.getCurrentSpan();
            zoom = mCamera.getParameters().getZoom();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            span = 0;
            zoom = 0;
        }
    }

    /**
     * Takes a 200-pixel square around the tap and maps it from view pixels onto the camera's
     * -1000..1000 area grid using integer math. On a 1080-pixel-wide view, a tap at x=540 gives
     * left 440*2000/1080-1000 = -186 and right 640*2000/1080-1000 = 185.
     */
    private void focusOnTouch(int x, int y) {
        Rect focusRect = new Rect(x - 100, y - 100, x + 100, y + 100);

        int left = focusRect.left * 2000 / this.getWidth() - 1000;
        int top = focusRect.top * 2000 / this.getHeight() - 1000;
        int right = focusRect.right * 2000 / this.getWidth() - 1000;
        int bottom = focusRect.bottom * 2000 / this.getHeight() - 1000;
        //如果超出了(-1000,1000)到(1000, 1000)的范围，则会导致相机显示error
        left = left < -1000 ? -1000 : left;
        top = top < -1000 ? -1000 : top;
        right = right > 1000 ? 1000 : right;
        bottom = bottom > 1000 ? 1000 : bottom;
        Rect rect = new Rect(left,top,right,bottom);
        focusOnRect(rect);
    }

    /**
     * Sets one focus area of weight 1000 when the camera supports focus areas, cancels any running
     * autofocus, then applies the parameters; with no open camera it does nothing.
     */
    protected void focusOnRect(Rect rect) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            Log.d(TAG, "parameters.getMaxNumFocusAreas() : " + parameters.getMaxNumFocusAreas());
            if (parameters.getMaxNumFocusAreas()>0) {// 判断条件,是否支持对焦区域设置
                List<Camera.Area> areas = new ArrayList<>();
                areas.add(new Camera.Area(rect, 1000));
                parameters.setFocusAreas(areas);
            }
            mCamera.cancelAutoFocus();
            mCamera.setParameters(parameters);
        }
    }

    public Activity getActivity(){
        return mActivity;
    }

}
