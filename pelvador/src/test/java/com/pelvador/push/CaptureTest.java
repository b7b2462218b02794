/*
 * Robolectric tests of the push capture views and of screen capture over shadowed cameras. open
 * shows a view at 480x640, inits it at 640x480 and fires surfaceCreated on its holder's callbacks.
 * It then reads the private mCamera by reflection, and the tests use the view's public methods for
 * switching, capture state, tap focus and filters. The screen test builds a MediaProjection over a
 * proxy and fills the capture's private frame queue before it starts.
 */
package com.pelvador.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pelvador.push.renderer.VHFilterRenderer;
import com.pelvador.push.renderer.filter.VHBeautyFilter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    /**
     * Every camera added here reports orientation 90.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Shows the view at 480x640, inits it and lets the system create its surface: the camera opens. */
    private static <T extends SurfaceView & IVHVideoCapture> Camera open(T view) {
        FrameLayout parent = new FrameLayout(view.getContext());
        parent.addView(view, new FrameLayout.LayoutParams(480, 640));
        ((Activity) view.getContext()).setContentView(parent);
        ShadowLooper.idleMainLooper();
        view.init(new VHLivePushConfig(640, 480));
        // The view itself is skipped. Each other registered callback gets surfaceCreated, which is
        // expected to open the camera.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != view) {
                callback.surfaceCreated(view.getHolder());
            }
        }
        return ReflectionHelpers.getField(view, "mCamera");
    }

    @Test
    public void theOldCaptureViewDrivesTheCamera() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VHVideoCaptureOldView view = new VHVideoCaptureOldView(activity);
        Camera camera = open(view);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The preview width is expected to match the 640 of the config given to init.
        assertEquals(640, camera.getParameters().getPreviewSize().width);

        // the first switch goes through, the next only after 2 s
        assertEquals(1, view.switchCamera());
        // Switching from back (0) to front (1) is expected to open camera 1 and release the one it
        // replaces.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());
        // Right after, a second switch still returns 1, the current id. Only after the 2.1 s sleep
        // does the next one return 0.
        assertEquals(1, view.switchCamera());
        Thread.sleep(2100);
        assertEquals(0, view.switchCamera());
        // The switch replaced the camera, so the field is read again for the focus checks.
        camera = ReflectionHelpers.getField(view, "mCamera");

        assertEquals(-1, view.startCapture());
        assertEquals(-1, view.stopCapture());
        assertEquals(-1, view.startCapture());
        assertEquals(-1, view.releaseCapture());
        // After releaseCapture, startCapture is expected to give ERROR_STATE rather than -1.
        assertEquals(VHVideoCaptureOldView.ERROR_STATE, view.startCapture());

        // a tap focuses there: one area, in the camera's -1000..1000 space
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        view.focus(240, 320);
        List<Camera.Area> areas = camera.getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        // A tap at the centre of the 480x640 view gives one area about centred on 0,0, 833 by 625
        // in size.
        assertEquals(new Rect(-417, -313, 416, 312), areas.get(0).rect);

        VHFilterRenderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        view.setFilter(new VHBeautyFilter());
        view.setBeautyLevel(5);
        // setBeautyLevel(5) is expected to set the beauty filter's strength to 1.0.
        assertEquals(1f, ((VHBeautyFilter) renderer.getFilter()).getStrength(), 0f);
        view.setFilter(null);
        assertFalse(renderer.getFilter() instanceof VHBeautyFilter);
    }

    @Test
    public void aTapOnTheCaptureViewFocusesThere() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        VHVideoCaptureView view = new VHVideoCaptureView(Robolectric.buildActivity(Activity.class).setup().get());
        Camera camera = open(view);
        shadowOf(camera.getParameters()).setMaxNumFocusAreas(1);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, should give the same area as focus(240,
        // 320) gives on the old view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 320, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 240, 320, 0));
        List<Camera.Area> areas = camera.getParameters().getFocusAreas();
        assertEquals(1, areas.size());
        assertEquals(new Rect(-417, -313, 416, 312), areas.get(0).rect);
    }

    /** A granted screen projection, with the callback that Android 14 asks for. */
    private static MediaProjection projection() {
        // The proxy answers each IMediaProjection call with false for boolean returns, 0 for int
        // returns and null otherwise.
        Object impl = Proxy.newProxyInstance(CaptureTest.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
        MediaProjection projection = ReflectionHelpers.callConstructor(MediaProjection.class,
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, org.robolectric.RuntimeEnvironment.getApplication()),
                ReflectionHelpers.ClassParameter.from(IMediaProjection.class, impl));
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        return projection;
    }

    @Test
    public void screenFramesReachTheListenerOldestFirstAndAFullQueueDropsTheOldest() throws Exception {
        // A 4x2 frame takes 4*2*3/2 = 12 bytes, the size of each frame queued below.
        VHLivePushConfig config = new VHLivePushConfig(4, 2);
        config.videoFrameRate = 20;
        VHScreenCapture capture = new VHScreenCapture(config, projection());
        final List<Byte> received = new ArrayList<>();
        capture.setOnDataReceivedListener((data, ts) -> {
            synchronized (received) {
                received.add(data[0]);
            }
        });
        CircleQueue queue = ReflectionHelpers.getField(capture, "mCircleQueue");
        // Four frames, marked 1 to 4 in their first byte, are queued before start. Only 2, 3 and 4
        // are expected out, so the queue should hold three and adding frame 4 should push out
        // frame 1.
        for (byte frame = 1; frame <= 4; frame++) {
            queue.add(new byte[]{frame, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        assertEquals(-1, capture.startCapture());
        // Waits up to about 2 s for three frames.
        for (int wait = 0; wait < 200 && received.size() < 3; wait++) {
            Thread.sleep(10);
        }
        capture.stopCapture();
        synchronized (received) {
            assertEquals("[2, 3, 4]", received.toString());
        }
        // the projection is stopped: a new start is refused
        assertEquals(1, capture.startCapture());
    }
}
