/*
 * LocalDispatch calls back to its owner through this interface: onStop when the dispatch switch
 * asks for playback to stop, and onEvent for resolution changes, resolution lists and player
 * events. The second string carries the play URL for EVENT_DPI_CHANGED and is empty for every
 * other event LocalDispatch sends.
 */
package com.pelvador.player;

public interface DispatchListener {

    void onStop();

    void onEvent(int event, String param, String param2);
}
