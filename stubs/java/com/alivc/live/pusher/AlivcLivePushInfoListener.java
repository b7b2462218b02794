package com.alivc.live.pusher;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls.
 */
public interface AlivcLivePushInfoListener {
    void onPreviewStarted(AlivcLivePusher pusher);

    void onPreviewStoped(AlivcLivePusher pusher);

    void onPushStarted(AlivcLivePusher pusher);

    void onFirstFramePreviewed(AlivcLivePusher pusher);

    void onPushPauesed(AlivcLivePusher pusher);

    void onPushResumed(AlivcLivePusher pusher);

    void onPushStoped(AlivcLivePusher pusher);

    void onPushRestarted(AlivcLivePusher pusher);

    void onDropFrame(AlivcLivePusher pusher, int before, int after);

    void onAdjustBitRate(AlivcLivePusher pusher, int before, int after);

    void onAdjustFps(AlivcLivePusher pusher, int before, int after);
}
