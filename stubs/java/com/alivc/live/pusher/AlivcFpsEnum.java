package com.alivc.live.pusher;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls.
 */
public enum AlivcFpsEnum {
    FPS_20
}
