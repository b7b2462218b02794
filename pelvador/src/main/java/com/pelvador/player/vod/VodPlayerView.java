/*
 * A frame layout for on-demand playback: a centred TextureView sized from the video size and draw
 * mode, with an optional watermark ImageView on top. setVideoWH and onSizeChanged both recompute
 * the TextureView's layout. setDrawMode only stores the mode, which takes effect at the next
 * recompute. Screenshots are read straight from the TextureView's current contents.
 */
package com.pelvador.player.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvador.player.Constants;

public class VodPlayerView extends FrameLayout {
    /**
     * Video size in pixels; it stays zero until setVideoWH is called.
     */
    private float mVideoWidth;
    private float mVideoHeight;
    private int mode = Constants.VideoMode.DRAW_MODE_NONE;

    public VodPlayerView(@NonNull Context context) {
        super(context);
        initView();
    }

    public VodPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VodPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public VodPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private TextureView textureView;
    private ImageView waterMark;
    private LayoutParams markLayoutParams;

    private void initView() {
        textureView = new TextureView(getContext());
        // WRAP_CONTENT holds only until the first size recompute replaces these params.
        LayoutParams textureLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textureView.setLayoutParams(textureLayoutParams);
        markLayoutParams = new LayoutParams(200, 80);
        markLayoutParams.topMargin = 40;
        markLayoutParams.bottomMargin = 40;
        markLayoutParams.leftMargin = 60;
        markLayoutParams.rightMargin = 60;
        addView(textureView);
    }

    /**
     * 设置水印
     */
    public void setWaterMark(Drawable markDrawable) {
        if (markDrawable != null) {
            if (waterMark == null) {
                waterMark = new ImageView(getContext());
                waterMark.setLayoutParams(markLayoutParams);
                waterMark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Added after the texture view, so the watermark draws on top of the video.
                addView(waterMark);
            }
            waterMark.setImageDrawable(markDrawable);
            waterMark.setVisibility(VISIBLE);
        } else {
            if (waterMark != null) {
                waterMark.setVisibility(GONE);
            }
        }
    }

    public void setWaterMarkGravity(int gravity) {
        markLayoutParams.gravity = gravity;
        if (waterMark != null) {
            waterMark.setLayoutParams(markLayoutParams);
        }
    }

    public void setWaterMarkMargin(int left, int top, int right, int bottom) {
        markLayoutParams.leftMargin = left;
        markLayoutParams.topMargin = top;
        markLayoutParams.rightMargin = right;
        markLayoutParams.bottomMargin = bottom;
        if (waterMark != null) {
            waterMark.setLayoutParams(markLayoutParams);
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

    public Bitmap takeVideoScreenshot() {
        if (textureView != null) {
            // getBitmap copies the current frame at the view's size and returns null while the
            // surface texture is unavailable.
            return textureView.getBitmap();
        }
        return null;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    void setVideoWH(float width, float height) {
        mVideoWidth = width;
        mVideoHeight = height;
        updateTextureViewSize();
    }


    void setDrawMode(int mode) {
        // Only stored here; the layout changes at the next setVideoWH call or size change.
        this.mode = mode;
    }

    // mode 0: fill the view, 1: fit inside the view, 2: crop to fill the view
    private void updateTextureViewSize() {

        float scaleX = 0;
        int viewWidth = 0;
        int viewHeight = 0;
        // Both orientation branches compute the same scale.
        if (getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFIT)
                scaleX = Math.max(mVideoWidth / getWidth(), mVideoHeight / getHeight());
            else if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFILL)
                scaleX = Math.min(mVideoWidth / getWidth(), mVideoHeight / getHeight());
        } else {
            if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFIT)
                scaleX = Math.max(mVideoWidth / getWidth(), mVideoHeight / getHeight());
            else if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFILL)
                scaleX = Math.min(mVideoWidth / getWidth(), mVideoHeight / getHeight());
        }
        if (mode == Constants.VideoMode.DRAW_MODE_NONE) {
            textureView
                    .setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else {
            // Sizes are rounded up, so 607.5 becomes 608. While the video size is still zero,
            // scaleX is 0, 0/0 casts to 0, and the layout is 0x0.
            viewWidth = (int) Math.ceil(mVideoWidth / scaleX);
            viewHeight = (int) Math.ceil(mVideoHeight / scaleX);
            textureView
                    .setLayoutParams(new LayoutParams(viewWidth,
                            viewHeight, Gravity.CENTER));
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Posted so the new layout params are set after the current layout pass rather than during
        // it; the Handler uses the calling thread's looper.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateTextureViewSize();
            }
        });
    }
}
