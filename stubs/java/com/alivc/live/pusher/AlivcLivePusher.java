package com.alivc.live.pusher;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.component.custom.AlivcLivePushCustomFilter;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. It captures, encodes and sends nothing: it keeps
 * the state a pusher goes through and reports each change to its listeners, on the calling thread.
 */
public class AlivcLivePusher {
    public static final int ERROR_INVALID_URL = -1;

    private boolean beautyOn;
    // buffing, white, ruddy, big eye, thin face, shorten face, cheek pink
    private final int[] beauty = new int[7];
    private AlivcLivePushInfoListener infoListener;
    private AlivcLivePushErrorListener errorListener;
    private AlivcLivePushNetworkListener networkListener;
    private AlivcLivePushBGMListener bgmListener;
    private AlivcLivePushCustomDetect customDetect;
    private AlivcLivePushCustomFilter customFilter;
    private boolean previewing;
    private boolean pushing;
    private boolean paused;
    private boolean mute;
    private int cameraId;
    private String url;
    private AlivcPreviewOrientationEnum orientation;

    /**
     * Takes the settings from the config; later changes to the config don't reach the pusher.
     */
    public void init(Context context, AlivcLivePushConfig config) {
        beautyOn = config.beautyOn;
    }

    public void setLivePushInfoListener(AlivcLivePushInfoListener listener) {
        infoListener = listener;
    }

    public void setLivePushErrorListener(AlivcLivePushErrorListener listener) {
        errorListener = listener;
    }

    public void setLivePushNetworkListener(AlivcLivePushNetworkListener listener) {
        networkListener = listener;
    }

    public void setLivePushBGMListener(AlivcLivePushBGMListener listener) {
        bgmListener = listener;
    }

    public void setCustomDetect(AlivcLivePushCustomDetect detect) {
        customDetect = detect;
    }

    public void setCustomFilter(AlivcLivePushCustomFilter filter) {
        customFilter = filter;
    }

    /**
     * Starts the preview once; the custom detect and filter are created with it.
     */
    public void startPreview(SurfaceView surfaceView) {
        if (previewing) {
            return;
        }
        previewing = true;
        if (customDetect != null) {
            customDetect.customDetectCreate();
        }
        if (customFilter != null) {
            customFilter.customFilterCreate();
            setBeautyOn(beautyOn);
        }
        if (infoListener != null) {
            infoListener.onPreviewStarted(this);
        }
    }

    public void stopPreview() {
        if (!previewing) {
            return;
        }
        previewing = false;
        if (customDetect != null) {
            customDetect.customDetectDestroy();
        }
        if (customFilter != null) {
            customFilter.customFilterDestroy();
        }
        if (infoListener != null) {
            infoListener.onPreviewStoped(this);
        }
    }

    /**
     * Pushes to a URL with a scheme (rtmp://...); any other URL is an SDK error.
     */
    public void startPushAysnc(String url) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(Uri.parse(url).getScheme())) {
            if (errorListener != null) {
                errorListener.onSDKError(this, new AlivcLivePushError(ERROR_INVALID_URL, "invalid push url: " + url));
            }
            return;
        }
        this.url = url;
        pushing = true;
        paused = false;
        if (infoListener != null) {
            infoListener.onPushStarted(this);
        }
    }

    /**
     * False while paused.
     */
    public boolean isPushing() {
        return pushing && !paused;
    }

    public void stopPush() {
        if (!pushing) {
            return;
        }
        pushing = false;
        if (infoListener != null) {
            infoListener.onPushStoped(this);
        }
    }

    public void pause() {
        paused = true;
        if (infoListener != null) {
            infoListener.onPushPauesed(this);
        }
    }

    public void resumeAsync() {
        paused = false;
        if (infoListener != null) {
            infoListener.onPushResumed(this);
        }
    }

    /**
     * Pushes again to the last URL.
     */
    public void restartPushAync() {
        if (url == null) {
            return;
        }
        pushing = true;
        paused = false;
        if (infoListener != null) {
            infoListener.onPushRestarted(this);
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setPreviewOrientation(AlivcPreviewOrientationEnum orientation) {
        this.orientation = orientation;
    }

    public void switchCamera() {
        cameraId = 1 - cameraId;
    }

    /**
     * Switches the custom filter, handing it the beauty settings when it comes on.
     */
    public void setBeautyOn(boolean on) {
        beautyOn = on;
        if (customFilter == null || !previewing) {
            return;
        }
        if (on) {
            updateBeauty();
        }
        customFilter.customFilterSwitch(on);
    }

    public void setBeautyBuffing(int value) {
        setBeauty(0, value);
    }

    public void setBeautyWhite(int value) {
        setBeauty(1, value);
    }

    public void setBeautyRuddy(int value) {
        setBeauty(2, value);
    }

    public void setBeautyBigEye(int value) {
        setBeauty(3, value);
    }

    public void setBeautyThinFace(int value) {
        setBeauty(4, value);
    }

    public void setBeautyShortenFace(int value) {
        setBeauty(5, value);
    }

    public void setBeautyCheekPink(int value) {
        setBeauty(6, value);
    }

    /**
     * Keeps the setting, and hands the filter the new settings while beauty is on.
     */
    private void setBeauty(int index, int value) {
        beauty[index] = value;
        if (beautyOn && customFilter != null && previewing) {
            updateBeauty();
        }
    }

    private void updateBeauty() {
        customFilter.customFilterUpdateParam(beauty[0], beauty[1], beauty[2], beauty[3], beauty[4], beauty[5], beauty[6]);
    }

    public void destroy() {
        stopPush();
        stopPreview();
        infoListener = null;
        errorListener = null;
        networkListener = null;
        bgmListener = null;
    }
}
