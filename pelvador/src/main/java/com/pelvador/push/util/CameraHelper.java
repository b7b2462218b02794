package com.pelvador.push.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * 相机助手: opens the cameras and works out how their pictures turn on the display.
 */
public class CameraHelper {

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(int id, Camera.CameraInfo info) {
        Camera.getCameraInfo(id, info);
    }

    /**
     * The clockwise turn (0, 90, 180, 270) that shows the camera's picture upright on the
     * activity's display; the front camera's picture is mirrored, so its turn is taken the other
     * way.
     */
    public int getCameraDisplayOrientation(Activity activity, int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(id, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
