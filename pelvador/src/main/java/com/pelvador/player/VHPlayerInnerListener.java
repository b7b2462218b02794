package com.pelvador.player;

/**
 * Player events handed back to MPlayer, which feeds them into the dispatch switch.
 */
public interface VHPlayerInnerListener {

    void onEvent(int code, String message);
}
