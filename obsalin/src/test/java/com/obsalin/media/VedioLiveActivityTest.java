/*
 * Tests the live flow end to end. The main page asks for live through the bridge. If the
 * permission check passes, VedioLiveActivity starts with the url and id; if not, the permissions
 * are requested and the call is replayed once the result arrives. The live screen's own page then
 * drives the pusher with action messages. Bridge calls are posted to the main looper, so the
 * helpers idle it before any check. Results are read from the pusher's state, the scripts sent to
 * the page and the toasts shown.
 */
package com.obsalin.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.alivc.live.filter.TaoBeautyFilter;
import com.alivc.live.pusher.AlivcLivePusher;
import com.obsalin.R;
import com.obsalin.core.JsAdapterHelper;
import com.obsalin.core.ObsaLinActivity;
import com.obsalin.core.ObsaLinActivityTest;
import com.obsalin.core.PowerHelper;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class VedioLiveActivityTest {
    /**
     * The four permissions the tests grant so the live check passes; the refused case expects
     * CAMERA among those requested.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private ActivityController<ObsaLinActivity> controller;
    private ObsaLinActivity app;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(ObsaLinActivity.class).setup();
        app = controller.get();
    }

    /** Calls the bridge as the page does, and lets the main thread handle it. */
    static void callBridge(WebView page, String json) {
        ((JsAdapterHelper) shadowOf(page).getJavascriptInterface(JsAdapterHelper.BRIDGE)).adapter(json);
        // adapter only posts a message; idling the main looper runs the handler that acts on it.
        ShadowLooper.idleMainLooper();
    }

    private Intent askForLive(String url) {
        callBridge(app.webView, "{\"adapter\":\"live\",\"url\":\"" + url + "\",\"id\":\"7\"}");
        // For a passed check, the next started intent is the live screen carrying the url and id.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void liveOpensThePushScreenWhoseActionsReachThePusher() throws JSONException {
        shadowOf(app.getApplication()).grantPermissions(PERMISSIONS);
        Intent intent = askForLive("rtmp://127.0.0.1/live/s");
        assertEquals(VedioLiveActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the bridge started, so it gets the page's url
        // and id as extras.
        ActivityController<VedioLiveActivity> screen = Robolectric.buildActivity(VedioLiveActivity.class, intent).setup();
        VedioLiveActivity live = screen.get();
        WebView page = live.findViewById(R.id.vediolivewebview);
        assertEquals("file:///android_asset/liveui.html", shadowOf(page).getLastLoadedUrl());

        // The live page holds its own JsAdapterHelper under BRIDGE, and callBridge reaches the
        // live screen through it.
        callBridge(page, "{\"action\":\"start\"}");
        assertTrue(live.pusher.isPushing());
        String sent = shadowOf(page).getLastEvaluatedJavascript();
        // The onStart event goes to RssAppLiveCallBack and carries the id 7 from the live intent.
        assertTrue(sent, sent.startsWith("RssAppLiveCallBack(") && sent.contains("\"adapter\":\"onStart\"") && sent.contains("\"id\":\"7\""));
        int toasts = ShadowToast.shownToastCount();
        // A second start while pushing sends no new event and shows no new toast.
        callBridge(page, "{\"action\":\"start\"}");
        assertSame(sent, shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // pause and resume toggle pushing off and on; stop then ends it.
        callBridge(page, "{\"action\":\"pause\"}");
        assertFalse(live.pusher.isPushing());
        callBridge(page, "{\"action\":\"resume\"}");
        assertTrue(live.pusher.isPushing());

        callBridge(page, "{\"action\":\"stop\"}");
        assertFalse(live.pusher.isPushing());

        callBridge(page, "{\"action\":\"preview\"}");
        final float[] beauty = new float[7];
        // Replaces the filter with one that copies the seven values it receives into beauty, so
        // the level's numbers can be checked.
        live.taoBeautyFilter = new TaoBeautyFilter() {
            @Override
            public void customFilterUpdateParam(float buffing, float white, float ruddy, float bigEye, float thinFace,
                                                float shortenFace, float cheekPink) {
                System.arraycopy(new float[]{buffing, white, ruddy, bigEye, thinFace, shortenFace, cheekPink}, 0, beauty, 0, 7);
            }
        };
        boolean beautyOn = live.BeautyOn;
        // beautylevel without a level flips BeautyOn. With level 3 it flips back, and the filter's
        // last values are 40, 70, 40, 30, 40, 50 and 15.
        callBridge(page, "{\"action\":\"beautylevel\"}");
        assertEquals(!beautyOn, live.BeautyOn);
        callBridge(page, "{\"action\":\"beautylevel\",\"level\":3}");
        assertEquals(beautyOn, live.BeautyOn);
        assertArrayEquals(new float[]{40, 70, 40, 30, 40, 50, 15}, beauty, 0f);

        // Pushing again before closing, so destroy has an active push to stop.
        callBridge(page, "{\"action\":\"start\"}");
        AlivcLivePusher pusher = live.pusher;
        // Closing the screen must stop the pusher and clear the field. It then sends a last onStop
        // event that carries the push url.
        screen.pause().stop().destroy();
        assertFalse(pusher.isPushing());
        assertNull(live.pusher);
        sent = shadowOf(page).getLastEvaluatedJavascript();
        assertEquals("onStop", ObsaLinActivityTest.argument(sent).getString("adapter"));
        assertEquals("rtmp://127.0.0.1/live/s", ObsaLinActivityTest.argument(sent).getString("url"));
    }

    @Test
    public void afterTheLiveScreenPushMessagesAndBackGoToTheMainPage() {
        shadowOf(app.getApplication()).grantPermissions(PERMISSIONS);
        // A whole live-screen lifecycle runs first, so the checks below show that the main page
        // still gets push messages and back handling afterwards.
        Robolectric.buildActivity(VedioLiveActivity.class, askForLive("rtmp://127.0.0.1/live/s")).setup().pause().stop().destroy();
        ShadowWebView page = shadowOf(app.webView);
        controller.newIntent(new Intent().putExtra("pushmessage", "news"));
        assertTrue(page.getLastEvaluatedJavascript().contains("\"pushmessage\":\"news\""));

        page.pushEntryToHistory("file:///android_asset/index.html");
        page.pushEntryToHistory("file:///android_asset/index.html#second");
        assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(app.isFinishing());
    }

    @Test
    public void aPushUrlWithoutSchemeShowsThePushersError() {
        shadowOf(app.getApplication()).grantPermissions(PERMISSIONS);
        // The url has no scheme. Start must leave the pusher idle and show a toast naming the url.
        VedioLiveActivity live = Robolectric.buildActivity(VedioLiveActivity.class, askForLive("127.0.0.1/live/s")).setup().get();
        callBridge(live.findViewById(R.id.vediolivewebview), "{\"action\":\"start\"}");
        assertFalse(live.pusher.isPushing());
        assertTrue(ShadowToast.showedToast("invalid push url: 127.0.0.1/live/s"));
    }

    @Test
    public void aRefusedCheckRequestsThePermissionsAndTheResultRunsTheCallAgain() {
        // a second call arrives before the first is handled; the check holds the first
        JsAdapterHelper bridge = (JsAdapterHelper) shadowOf(app.webView).getJavascriptInterface(JsAdapterHelper.BRIDGE);
        bridge.adapter("{\"adapter\":\"live\",\"url\":\"rtmp://127.0.0.1/live/s\",\"id\":\"7\"}");
        bridge.adapter("{\"adapter\":\"subtitle\",\"text\":\"hi\"}");
        ShadowLooper.idleMainLooper();
        // Without granted permissions, the live call requests them. That shows up as an
        // ACTION_REQUEST_PERMISSIONS activity whose request code is PowerHelper.RecordVideo.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(PowerHelper.RecordVideo, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

        // Granting before the result is delivered lets the replayed check pass.
        shadowOf(app.getApplication()).grantPermissions(PERMISSIONS);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The result posts the held call again, and idling runs it. The live screen starts with
        // the first call's id 7, not with the later subtitle call.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VedioLiveActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("7", intent.getStringExtra("id"));
    }
}
