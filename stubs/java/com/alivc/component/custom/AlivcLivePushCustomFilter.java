package com.alivc.component.custom;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. The pusher creates it with the preview, switches it with the beauty setting and destroys it
 * with the preview.
 */
public interface AlivcLivePushCustomFilter {
    void customFilterCreate();

    void customFilterUpdateParam(float buffing, float white, float ruddy, float bigEye, float thinFace, float shortenFace,
                                 float cheekPink);

    void customFilterSwitch(boolean on);

    int customFilterProcess(int texture, int width, int height, long extra);

    void customFilterDestroy();
}
