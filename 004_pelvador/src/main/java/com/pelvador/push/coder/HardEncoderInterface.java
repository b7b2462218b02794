package com.pelvador.push.coder;

import android.view.Surface;

public interface HardEncoderInterface {
    Surface getInputSurface();
    void setOnEncodedListener(OnEncodedListener onEncodedListener);
    boolean init(int width, int height, int framerate, int bitrate);
    boolean start();
    void stop();
    void release();

    interface OnEncodedListener {
        /**
         * The encoders in this package pass type 0 for codec config, 3 for key frames and 4 for
         * other frames.
         */
        void onSample(byte[] data, int type, long ts);
    }
}
