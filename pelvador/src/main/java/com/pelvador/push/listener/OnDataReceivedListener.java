package com.pelvador.push.listener;

/**
 * Receives the captured frames (YUV420SP) with their timestamps in milliseconds.
 */
public interface OnDataReceivedListener {

    void onData(byte[] data, long ts);
}
