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
         * The encoders in this package pass PelvadorLiveApi.FRAME_TYPE_HEAD for codec config,
         * FRAME_TYPE_I for key frames and FRAME_TYPE_P for other frames.
         */
        void onSample(byte[] data, int type, long ts);
    }
}
