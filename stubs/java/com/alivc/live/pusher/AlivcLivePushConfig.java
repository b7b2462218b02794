package com.alivc.live.pusher;

import android.content.Intent;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. The push settings:
 * the stand-in encodes nothing, so only the beauty settings, which reach the custom filter, are kept.
 */
public class AlivcLivePushConfig {
    private static Intent mediaProjectionPermissionResultData;

    boolean beautyOn = true;
    // buffing, white, ruddy, big eye, thin face, shorten face, cheek pink
    final int[] beauty = new int[7];

    /**
     * The screen-capture permission for pushing the screen; null pushes the camera.
     */
    public static void setMediaProjectionPermissionResultData(Intent data) {
        mediaProjectionPermissionResultData = data;
    }

    public void setResolution(AlivcResolutionEnum resolution) {
    }

    public void setQualityMode(AlivcQualityModeEnum qualityMode) {
    }

    public void setTargetVideoBitrate(int bitrate) {
    }

    public void setMinVideoBitrate(int bitrate) {
    }

    public void setInitialVideoBitrate(int bitrate) {
    }

    public void setAudioProfile(AlivcAudioAACProfileEnum audioProfile) {
    }

    public void setFps(AlivcFpsEnum fps) {
    }

    public void setBeautyLevel(AlivcBeautyLevelEnum beautyLevel) {
    }

    public void setBeautyOn(boolean beautyOn) {
        this.beautyOn = beautyOn;
    }

    public void setBeautyBuffing(int value) {
        beauty[0] = value;
    }

    public void setBeautyWhite(int value) {
        beauty[1] = value;
    }

    public void setBeautyRuddy(int value) {
        beauty[2] = value;
    }

    public void setBeautyBigEye(int value) {
        beauty[3] = value;
    }

    public void setBeautyThinFace(int value) {
        beauty[4] = value;
    }

    public void setBeautyShortenFace(int value) {
        beauty[5] = value;
    }

    public void setBeautyCheekPink(int value) {
        beauty[6] = value;
    }
}
