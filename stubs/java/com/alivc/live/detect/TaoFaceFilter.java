package com.alivc.live.detect;

import android.content.Context;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. A face detector that detects nothing: process hands back no result (0).
 */
public class TaoFaceFilter {

    public TaoFaceFilter(Context context) {
    }

    public void customDetectCreate() {
    }

    public long customDetectProcess(long data, int width, int height, int rotation, int format, long extra) {
        return 0;
    }

    public void customDetectDestroy() {
    }
}
