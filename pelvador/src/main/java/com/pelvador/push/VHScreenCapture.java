/*
 * Captures the screen through a MediaProjection into an RGBA ImageReader, converts each frame to
 * YUV420SP with the native API and passes it to a listener at a steady frame rate. Image callbacks
 * on the constructing thread's Looper push converted frames into a shared three-slot CircleQueue.
 * A separate thread drains that queue and paces delivery. startCapture must run before stopCapture
 * or releaseCapture, and once released the object cannot start again.
 */
package com.pelvador.push;

import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.Log;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.player.Constants;
import com.pelvador.push.listener.OnDataReceivedListener;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 屏幕录制视频采集类
 */
public class VHScreenCapture implements IVHCapture {
    private static final String TAG = "VHScreenCapture";
    /**
     * Set only by stopCapture; it ends the pacing loop, and the thread is never restarted.
     */
    private AtomicBoolean mQuit = new AtomicBoolean(false);
    private AtomicBoolean mIsStart = new AtomicBoolean(false);
    private ImageReader mImgReader;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay = null;
    private Handler mHandler;
    private byte[] inputData = null;
    private byte[] bufferData = null;
    private byte[] outputData = null;
    private byte[] pushData = null;
    private CircleQueue mCircleQueue = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFrameRate;
    private OnDataReceivedListener listener;
    private Thread captureThread;
    private Constants.State mStatus = Constants.State.IDLE;

    public VHScreenCapture(VHLivePushConfig config, MediaProjection mp){
        mWidth = config.getVideoWidth();
        mHeight = config.getVideoHeight();
        mFrameRate = config.videoFrameRate;
        mMediaProjection = mp;
        // With no Looper argument, the Handler binds to the constructing thread's Looper, so image
        // callbacks run on that thread.
        mHandler = new Handler();
        // RGBA holds 4 bytes per pixel and YUV420SP holds 1.5, so a 1280x720 frame needs 3,686,400
        // input bytes and 1,382,400 output bytes.
        inputData = new byte[mWidth * mHeight * 4];
        outputData = new byte[mWidth * mHeight * 3 / 2];
        pushData = new byte[mWidth * mHeight * 3 / 2];
        mCircleQueue = new CircleQueue(3);
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // intervalT is the target gap between frames. At 25 fps it is 1000/25-1 = 39 ms.
                long preT = 0,intervalT = 1000 / mFrameRate - 1,realityT = 0,hopeT = 0;
                while (!mQuit.get()){
                    long startT = System.currentTimeMillis();
                    // The first pass has no previous start time, so nothing accumulates and sleepT
                    // is 0.
                    if(preT != 0){
                        // Totals are kept instead of per-frame gaps so lateness is made up over
                        // later frames. After a 2 ms pass, realityT=2 and hopeT=39, so the thread
                        // sleeps 37 ms.
                        realityT += startT - preT;
                        hopeT += intervalT;
                    }
                    boolean ret = mCircleQueue.getCircleQueueItem(pushData);
                    // The listener receives pushData only when the queue reports an item, and it
                    // gets the same array on every call.
                    if(ret && listener != null){
                        listener.onData(pushData,System.currentTimeMillis());
                    }
                    //否则尝试困一小段时间，达成采样率
                    long sleepT = hopeT - realityT;
                    if(sleepT > 0){
                        try {
                            Thread.sleep(sleepT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    preT = startT;
                }
            }
        });
    }
    @Override
    public void init(VHLivePushConfig config) {

    }

    @Override
    public int startCapture() {
        int code = -1;
        switch (mStatus){
            case IDLE:
            case STOP:
                // A Thread can be started only once, so mIsStart blocks a second start. On this
                // success path code stays -1.
                if (!mIsStart.get()) {
                    captureThread.start();
                    initImageReader();
                    // The virtual display renders into the ImageReader's surface, so the reader
                    // must exist first.
                    createVirtualDisplay();
                    mIsStart.set(true);
                }else {
                    code = VHVideoCaptureView.ERROR_RECORDER_START_FAILED;
                    Log.e(TAG,"video capture start failed,please check camera permission");
                }
                break;
            case END:
                code = VHVideoCaptureView.ERROR_STATE;
                Log.e(TAG,"status error:videoCapture already released");
                break;
        }
        return code;
    }

    @Override
    public int stopCapture() {
        // Releasing first closes the display and reader before the delivery loop is told to quit.
        releaseCapture();
        mQuit.set(true);
        mIsStart.set(false);
        return -1;
    }

    @Override
    public int releaseCapture() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        if (mImgReader != null) {
            mImgReader.close();
        }
        // The projection is stopped, so startCapture refuses to start again.
        mStatus = Constants.State.END;
        return -1;
    }

    @Override
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setEnable(boolean enable) {
        return false;
    }

    private void initImageReader() {

        // The reader holds up to 3 images. acquireLatestImage below skips older ones when
        // conversion falls behind.
        mImgReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 3);
        mImgReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                try {
                    Image img = mImgReader.acquireLatestImage();
                    if (img == null) {
                        return;
                    }
                    final Image.Plane[] planes = img.getPlanes();
                    if (planes[0].getBuffer() == null) {
                        return;
                    }
                    int width = mImgReader.getWidth();
                    int height = mImgReader.getHeight();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Rows can be wider than the visible pixels. For example, width 720,
                    // pixelStride 4 and rowStride 2944 give 64 bytes of padding per row.
                    int rowPadding = rowStride - pixelStride * width;
                    ByteBuffer buffer = planes[0].getBuffer();
                    if (rowPadding > 0) {
                        // The padded buffer is sized once from the first frame's capacity and then
                        // reused.
                        if (bufferData == null) {
                            bufferData = new byte[buffer.capacity()];
                        }
                        buffer.get(bufferData);
                        // The native call strips the per-row padding, leaving a tightly packed
                        // width*height*4 array in inputData.
                        PelvadorLiveApi.ConvertABGRPlaneToData(bufferData, inputData, width, height, pixelStride, rowPadding);
                    } else {
                        buffer.get(inputData);
                    }
                    PelvadorLiveApi.ConvertABGR8888ToYUV420SP(inputData,outputData,width,height);
                    // outputData is reused for every frame, so the queue is handed the same array
                    // each time.
                    mCircleQueue.add(outputData);
                    img.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, mHandler);
    }

    private void createVirtualDisplay() {
        // Renders the projected screen at the configured size, with density and flags both passed
        // as 1, directly into the reader's surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("VHScreenCapture-display",
                mWidth, mHeight, 1, 1,
                mImgReader.getSurface(), null, null);
    }

}
