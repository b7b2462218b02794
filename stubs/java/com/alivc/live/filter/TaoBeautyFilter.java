package com.alivc.live.filter;

/**
 * Stand-in for the Alivc live push SDK, which no registry serves (see README): only what the app calls. A beauty filter that draws nothing: it hands the texture back as it came.
 */
public class TaoBeautyFilter {

    public void customFilterCreate() {
    }

    public void customFilterUpdateParam(float buffing, float white, float ruddy, float bigEye, float thinFace,
                                        float shortenFace, float cheekPink) {
    }

    public void customFilterSwitch(boolean on) {
    }

    public int customFilterProcess(int texture, int width, int height, long extra) {
        return texture;
    }

    public void customFilterDestroy() {
    }
}
