package com.pelvador.push;

import com.pelvador.push.listener.OnDataReceivedListener;

/**
 * 采集接口: a capture source (camera or screen) for the pusher.
 */
public interface IVHCapture {

    void init(VHLivePushConfig config);

    /**
     * -1 when capture runs; otherwise the capture's error code.
     */
    int startCapture();

    int stopCapture();

    int releaseCapture();

    void setOnDataReceivedListener(OnDataReceivedListener listener);

    boolean setEnable(boolean enable);
}
