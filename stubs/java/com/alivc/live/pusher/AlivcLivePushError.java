package com.alivc.live.pusher;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls.
 */
public class AlivcLivePushError {
    private final int code;
    private final String msg;

    public AlivcLivePushError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return code + " " + msg;
    }
}
