package com.alivc.live.pusher;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls.
 */
public interface AlivcLivePushErrorListener {
    void onSystemError(AlivcLivePusher pusher, AlivcLivePushError error);

    void onSDKError(AlivcLivePusher pusher, AlivcLivePushError error);
}
