package com.alivc.live.pusher;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. Background music events; the stand-in plays no music.
 */
public interface AlivcLivePushBGMListener {
    void onStarted();

    void onStoped();

    void onPaused();

    void onResumed();

    void onProgress(long progress, long duration);

    void onCompleted();

    void onDownloadTimeout();

    void onOpenFailed();
}
