package com.alivc.live.pusher;

import android.content.Intent;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. The push settings:
 * the stand-in encodes nothing, so only whether beauty is on, which reaches the custom filter, is kept.
 */
public class AlivcLivePushConfig {
    private static Intent mediaProjectionPermissionResultData;

    boolean beautyOn = true;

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
}
