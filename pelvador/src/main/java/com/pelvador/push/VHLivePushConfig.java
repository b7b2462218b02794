package com.pelvador.push;

/**
 * 推流配置: the capture settings (frame size and frame rate) the captures read.
 */
public class VHLivePushConfig {
    private final int videoWidth;
    private final int videoHeight;
    public int videoFrameRate = 15;

    /**
     * The size is given landscape; the captures turn it for a portrait screen.
     */
    public VHLivePushConfig(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }
}
