/*
 * Adds to IVHCapture the controls of a camera capture: the encoder's input surface, camera choice
 * and switching, focus, zoom, flash, filter and beauty level, gestures and the preview's draw
 * mode.
 */
package com.pelvador.push;

import android.view.Surface;

import com.pelvador.push.renderer.filter.VHImageFilter;

/**
 * 视频采集接口: a camera capture with its preview, filters and camera controls.
 */
public interface IVHVideoCapture extends IVHCapture {

    void setEncSurface(Surface surface);

    void release();

    int changeCamera(int cameraId);

    int switchCamera();

    void focus(int x, int y);

    void setFilter(VHImageFilter filter);

    void setFilterEnable(boolean enable);

    void setBeautyLevel(int level);

    void setZoom(int level);

    boolean changeFlash(boolean open);

    void setGestureEnable(boolean enable);

    void setCameraDrawMode(int mode);
}
