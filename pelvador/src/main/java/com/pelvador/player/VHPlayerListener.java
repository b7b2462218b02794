/*
 * These outside callbacks are ones MPlayer posts to the main looper; its errors always carry what
 * set to 0.
 */
package com.pelvador.player;

public interface VHPlayerListener {

    void onStateChanged(Constants.State state);

    void onEvent(int code, String msg);

    void onError(int type, int what, String errorMsg);
}
