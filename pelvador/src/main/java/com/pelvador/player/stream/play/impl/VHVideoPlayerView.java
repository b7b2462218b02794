/*
 * A frame layout that stacks a full-size GL VideoView with an optional watermark ImageView on top.
 * Every player-interface call is delegated to the VideoView. A screenshot request sets a flag and
 * stores a callback. The next play call turns that frame into a Bitmap and clears the flag, and
 * the callback receives the Bitmap on the UI thread.
 */
package com.pelvador.player.stream.play.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.player.stream.play.IVHVideoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class VHVideoPlayerView extends FrameLayout implements IVHVideoPlayer {
    private VideoView videoView;
    private ImageView waterMark;
    /**
     * One LayoutParams object is shared with the watermark view. The setters change it and reapply
     * it, and settings made before the watermark exists are picked up when it is created.
     */
    private LayoutParams markParams;
    private boolean screenShot;
    private ScreenShotCallback callback;

    public VHVideoPlayerView(@NonNull Context context) {
        super(context);
        initView();
    }

    public VHVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VHVideoPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        videoView = new VideoView(getContext());
        videoView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(videoView);
        //水印布局配置
        markParams = new LayoutParams(200, 80);
        markParams.topMargin = 40;
        markParams.bottomMargin = 40;
        markParams.leftMargin = 60;
        markParams.rightMargin = 60;
    }

    /**
     * 设置水印
     */
    public void setWaterMark(Drawable markDrawable) {
        if (markDrawable != null) {
            // The watermark view is created on the first non-null drawable and added after the
            // video view, so it draws on top of it.
            if (waterMark == null) {
                waterMark = new ImageView(getContext());
                waterMark.setLayoutParams(markParams);
                waterMark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView(waterMark);
            }
            waterMark.setImageDrawable(markDrawable);
            waterMark.setVisibility(VISIBLE);
        } else {
            // A null drawable only hides the view; the old drawable stays set, so getWaterMark
            // still returns it.
            if (waterMark != null) {
                waterMark.setVisibility(GONE);
            }
        }
    }

    public void setWaterMarkGravity(int gravity) {
        markParams.gravity = gravity;
        if (waterMark != null) {
            waterMark.setLayoutParams(markParams);
        }
    }

    public void setWaterMarkMargin(int left, int top, int right, int bottom) {
        markParams.leftMargin = left;
        markParams.topMargin = top;
        markParams.rightMargin = right;
        markParams.bottomMargin = bottom;
        if (waterMark != null) {
            waterMark.setLayoutParams(markParams);
        }
    }

    public void setWaterMarkPadding(int left, int top, int right, int bottom) {
        // Needs a watermark set first: waterMark stays null until setWaterMark receives a non-null
        // drawable.
        waterMark.setPadding(left, top, right, bottom);
    }

    public Drawable getWaterMark() {
        if (waterMark != null) {
            return waterMark.getDrawable();
        } else {
            return null;
        }
    }

    public VideoView getVideoView() {
        return videoView;
    }

    @Override
    public boolean init(int w, int h) {
        return videoView.init(w, h);
    }

    @Override
    public void play(final byte[] bytes, final int w, final int h) {
        // The converted frame is the one about to be played. Conversion and callback run on the
        // UI thread, once the view is attached. The flag is cleared here, so exactly one frame is
        // captured per request.
        if (screenShot) {
            //截图
            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.screenBack(saveYUV420ToBitmap(bytes, w, h));
                    }
                }
            });
            screenShot = false;
        }
        videoView.play(bytes, w, h);
    }

    /**
     * 截图：在下一帧视频数据到来时回调
     */
    public void takeVideoScreenshot(ScreenShotCallback takeScreenShotYuvCallback) {
        // A second request while one is pending is ignored and its callback is not stored; the
        // first callback gets the frame.
        if (screenShot) {
            //已经在截图
            return;
        }
        callback = takeScreenShotYuvCallback;
        screenShot = true;

    }


    /**
     * Does the same conversion as the screenshot branch of play, but on a worker thread, then
     * posts the Bitmap to the UI thread for the callback.
     */
    private class ScreenShotThread extends Thread {
        private byte[] data;
        int w, h;

        public ScreenShotThread(byte[] data, int w, int h) {
            this.data = data;
            this.w = w;
            this.h = h;
        }

        @Override
        public void run() {
            super.run();

            final Bitmap bitmap = saveYUV420ToBitmap(data, w, h);

            post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.screenBack(bitmap);
                    }
                }
            });


        }
    }


    /**
     * The native call rewrites the planar frame into a semi-planar copy of the same length.
     * YuvImage reads that copy as NV21, the whole w by h area is encoded as a JPEG at quality 100,
     * and the JPEG is decoded back to a Bitmap. NV21 needs w*h*3/2 bytes, so a 640x480 frame is
     * 460800 bytes.
     */
    private Bitmap saveYUV420ToBitmap(byte[] bytes, int w, int h) {
        byte[] snapshotData = new byte[bytes.length];
        PelvadorLiveApi.SwapYV122SemiPlanar(bytes, snapshotData, w,
                h);
        YuvImage img = new YuvImage(snapshotData, ImageFormat.NV21, w, h,
                null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        img.compressToJpeg(new Rect(0, 0, w, h), 100, baos);
        Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0,
                baos.size());

        // Closing a ByteArrayOutputStream has no effect, so this catch does not fire in practice.
        try {
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmp;
    }


    @Override
    public boolean isReady() {
        return videoView.isReady();
    }

    @Override
    public void setDrawMode(int mode) {
        videoView.setDrawMode(mode);
    }

    @Override
    public void release() {
        videoView.release();

    }

    /**
     * Sets the inner view's flag directly, without running the renderer setup that init does.
     */
    public void setReady(boolean ready) {
        videoView.setReady(ready);
    }

    public interface ScreenShotCallback {
        void screenBack(Bitmap bitmap);
    }
}
