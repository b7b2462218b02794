package com.alivc.component.custom;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. The pusher creates it with the preview and destroys it with it.
 */
public interface AlivcLivePushCustomDetect {
    void customDetectCreate();

    long customDetectProcess(long data, int width, int height, int rotation, int format, long extra);

    void customDetectDestroy();
}
