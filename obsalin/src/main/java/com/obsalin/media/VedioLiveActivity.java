/*
 * Runs a full-screen camera live stream through the Alivc pusher, controlled from an HTML page
 * loaded into an RssWebView. onCreate configures and initialises the pusher and installs
 * face-detect and beauty hooks. It then wires the JsAdapterHelper handler so that messages
 * carrying an "action" string drive preview, push, pause, mute, orientation, camera and beauty
 * changes. Preview also starts when the SurfaceView's surface is created. Intent extras supply the
 * default push URL and the id reported to the page in onStart. onDestroy sends an onStop callback
 * if a push is running, then stops and releases the pusher.
 */
package com.obsalin.media;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.alivc.component.custom.AlivcLivePushCustomDetect;
import com.alivc.component.custom.AlivcLivePushCustomFilter;
import com.alivc.live.detect.TaoFaceFilter;
import com.alivc.live.filter.TaoBeautyFilter;
import com.alivc.live.pusher.AlivcAudioAACProfileEnum;
import com.alivc.live.pusher.AlivcBeautyLevelEnum;
import com.alivc.live.pusher.AlivcFpsEnum;
import com.alivc.live.pusher.AlivcLivePushBGMListener;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePushErrorListener;
import com.alivc.live.pusher.AlivcLivePushInfoListener;
import com.alivc.live.pusher.AlivcLivePushNetworkListener;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcQualityModeEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;
import com.obsalin.R;
import com.obsalin.core.JsAdapterHelper;
import com.obsalin.core.RssBundle;
import com.obsalin.webview.RssWebView;

import java.util.ArrayList;
import java.util.List;

public class VedioLiveActivity extends Activity implements AlivcLivePushErrorListener,AlivcLivePushInfoListener, AlivcLivePushNetworkListener,AlivcLivePushBGMListener,SurfaceHolder.Callback
{

    /**
     * Holds this activity so the anonymous Handler and callbacks, where this means the inner
     * object, can use it as the Context for toasts.
     */
    Activity activity;
    SurfaceView surfaceView;
    JsAdapterHelper jsadapter;
    /**
     * Intent extras: read for "url" and "id" by the start action and passed whole into the onStop
     * callback.
     */
    Bundle jsondict;
    /**
     * Kept after init because beautylevel() writes BeautyOn to it as well as to the pusher.
     */
    AlivcLivePushConfig config;
    AlivcLivePusher pusher;
    TaoBeautyFilter taoBeautyFilter;
    TaoFaceFilter taoFaceFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_vedio_live);
        activity = this;
        jsondict = getIntent().getExtras();
        config = new AlivcLivePushConfig();

        AlivcLivePushConfig.setMediaProjectionPermissionResultData(null);
        // Fixed encoder settings: 480p, resolution-first quality, an initial bitrate of 600 that
        // lies between the minimum 300 and the target 800, AAC-LC audio, 20 fps and the
        // professional beauty level.
        config.setResolution(AlivcResolutionEnum.RESOLUTION_480P);
        config.setQualityMode(AlivcQualityModeEnum.QM_RESOLUTION_FIRST);
        config.setTargetVideoBitrate(800);
        config.setMinVideoBitrate(300);
        config.setInitialVideoBitrate(600);
        config.setAudioProfile(AlivcAudioAACProfileEnum.AAC_LC);
        config.setFps(AlivcFpsEnum.FPS_20);
        config.setBeautyLevel(AlivcBeautyLevelEnum.BEAUTY_Professional);
        pusher = new AlivcLivePusher();
        // The activity receives every info, error, network and BGM callback, but most of the
        // handlers below are empty.
        pusher.setLivePushInfoListener(this);
        pusher.setLivePushErrorListener(this);
        pusher.setLivePushNetworkListener(this);
        pusher.setLivePushBGMListener(this);
        // The config must be complete here; the pusher takes its settings from it at init, so
        // beautylevel() sets the pusher itself.
        pusher.init(this, config);


        // The detect hook owns taoFaceFilter: the filter is built on create, fed each frame on
        // process and released on destroy.
        pusher.setCustomDetect(new AlivcLivePushCustomDetect() {
            @Override
            public void customDetectCreate() {
                // 相关创建操作（比如美颜功能初始化）
                taoFaceFilter = new TaoFaceFilter(getApplicationContext());
                taoFaceFilter.customDetectCreate();
            }

            @Override
            public long customDetectProcess(long texture, int mTextureW, int mTextureH, int textureID, int format, long extra) {

                //冲洗布置处理逻辑，比如美颜美型等操作
                long value = 0;
                if(taoFaceFilter != null){
                    value = taoFaceFilter.customDetectProcess(texture, mTextureW, mTextureH, textureID, format, extra);
                }

                //返回最终调用后的纹理内存地址值
                return value;
            }

            @Override
            public void customDetectDestroy() {
                // 销毁的相关逻辑
                if(taoFaceFilter != null){
                    taoFaceFilter.customDetectDestroy();
                }
            }
        });

        // The filter hook owns taoBeautyFilter, and every call after create is forwarded to it
        // only while it is non-null.
        pusher.setCustomFilter(new AlivcLivePushCustomFilter() {
            @Override
            public void customFilterCreate() {
                // 此处写自定义美颜操作的相关逻辑
                taoBeautyFilter = new TaoBeautyFilter();
                taoBeautyFilter.customFilterCreate();
            }

            @Override
            public void customFilterUpdateParam(float beautyBuffing, float beautyWhite, float beautyRuddy,
                                                float beautyBigEye, float beautyThinFace, float beautyShortenFace, float beautyCheekPink) {
                // 此处写自定义美颜处理效果的参数调整逻辑
                if(taoBeautyFilter != null)
                     taoBeautyFilter.customFilterUpdateParam(beautyBuffing, beautyWhite, beautyRuddy, beautyBigEye, beautyThinFace, beautyShortenFace, beautyCheekPink);
            }

            @Override
            public void customFilterSwitch(boolean isOpen) {
                //开启和关闭自定义美颜的操作
                 if(taoBeautyFilter != null)
                    taoBeautyFilter.customFilterSwitch(isOpen);
            }

            @Override
            public  int customFilterProcess(int inputTexture, int textureWidth, int textureHeight, long extra) {
                //相应的自定义美颜操作逻辑

                //返回处理后的纹理ID
                if(taoBeautyFilter != null)
                     inputTexture = taoBeautyFilter.customFilterProcess(inputTexture, textureWidth, textureHeight, extra);
                // With no beauty filter the input texture id is returned unchanged, so frames pass
                // through unprocessed.
                return  inputTexture;
            }

            @Override
            public void customFilterDestroy() {
                //销毁自定义的美颜操作
                if(taoBeautyFilter != null){
                    taoBeautyFilter.customFilterDestroy();
                }
                // Clearing the field turns later update, switch and process calls into no-ops
                // until create runs again.
                taoBeautyFilter = null;

            }
        });


        // Registering the callback makes surfaceCreated start the preview as soon as the surface
        // exists.
        surfaceView = this.findViewById(R.id.vediolivesurfaceview);
        surfaceView.getHolder().addCallback(this);
        RssWebView rssWebView = findViewById(R.id.vediolivewebview);
        jsadapter = new JsAdapterHelper(this,rssWebView);
        // A Handler built without a Looper uses the current thread's Looper, here the main thread
        // running onCreate, so every action runs on the UI thread.
        jsadapter.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // Each message must carry an "action" string, because a switch on a null String
                // throws NullPointerException; any unknown action falls through with no effect.
                final String act = bundle.getString("action");
                switch (act) {
                    case "preview":
                        pusher.startPreview(surfaceView);
                        break;
                    case "start":
                        // Starts only when not already pushing. The message's "url" is used if
                        // present, otherwise the intent's. The page is told onStart with the
                        // intent's id right after the async start is requested, not when
                        // onPushStarted fires.
                        if(pusher.isPushing()==false) {
                            pusher.startPushAysnc(bundle.getString("url",jsondict.getString("url")));
                            Toast.makeText(activity, "直播开始", Toast.LENGTH_LONG).show();
                            jsadapter.RssAppLiveCallBack(new RssBundle("onStart").keyvalue("id", jsondict.getString("id")).getBundle());
                        }
                        break;
                    case "stop":
                        if(pusher.isPushing()) {
                            pusher.stopPush();
                        }
                        break;
                    case "pause":
                        if(pusher.isPushing()) {
                            pusher.pause();
                        }
                        break;
                    case "resume":
                        // Resume is requested only while isPushing() returns false.
                        if(pusher.isPushing()==false) {
                            pusher.resumeAsync();
                        }
                        break;
                    case "restartpush":
                        if(pusher.isPushing()==false) {
                            pusher.restartPushAync();
                        }
                        break;
                    case "setmute":
                        if(pusher.isPushing()) {
                            // Mute defaults to true when the message has no "mute" key, and the
                            // whole action is ignored unless pushing.
                            pusher.setMute(bundle.getBoolean("mute",true));
                        }
                        break;
                    case "setorientation":
                        // Always sets the one landscape orientation and restarts the push to apply
                        // it, whatever the current state.
                        pusher.setPreviewOrientation(AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT);
                        pusher.restartPushAync();
                        break;
                    // Accepted but does nothing.
                    case "config":
                        break;
                    case "beautylevel":
                        beautylevel(bundle);
                        break;
                    case "switch":
                        pusher.switchCamera();
                        break;
                }
            }
        };
        // The transparent background lets whatever is drawn behind the WebView show through, while
        // the asset page supplies the controls.
        rssWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);//设置透明
        rssWebView.getBackground().setAlpha(0); //背景透明 0-255
        rssWebView.loadUrl("file:///android_asset/liveui.html");
    }

    boolean BeautyOn = true;
    /**
     * Each call flips BeautyOn and applies it to both config and pusher, whatever level is sent:
     * starting from true, the first call turns beauty off and the second turns it back on. When
     * "level" is present it selects one row of the table below, so it must be 0 to 4, or list.get
     * throws IndexOutOfBoundsException. Each row's seven values are applied in order as buffing,
     * white, ruddy, big eye, thin face, shorten face and cheek pink; for example, level 3 sets
     * buffing to 40 and cheek pink to 15.
     */
    public void beautylevel(Bundle bundle){
        int level = bundle.getInt("level",-1);
        BeautyOn = !BeautyOn;
        config.setBeautyOn(BeautyOn);
        pusher.setBeautyOn(BeautyOn);
        if(level>-1){
            List<int[]> list = new ArrayList<>();
                list.add(new int[]{40, 35, 10, 0, 0, 0, 0});
                list.add(new int[]{60, 80, 20, 0, 0, 0, 0});
                list.add(new int[]{50, 100, 20, 0, 0, 0, 0});
                list.add(new int[]{40, 70, 40, 30, 40, 50, 15});
                list.add(new int[]{70, 100, 10, 30, 40, 50, 0});
            pusher.setBeautyBuffing(list.get(level)[0]);
            pusher.setBeautyWhite(list.get(level)[1]);
            pusher.setBeautyRuddy(list.get(level)[2]);
            pusher.setBeautyBigEye(list.get(level)[3]);
            pusher.setBeautyThinFace(list.get(level)[4]);
            pusher.setBeautyShortenFace(list.get(level)[5]);
            pusher.setBeautyCheekPink(list.get(level)[6]);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Teardown order: the page gets onStop with all intent extras before the push stops, then
        // preview is stopped and the pusher destroyed; the null check skips all of this if pusher
        // is already null.
        if(pusher!=null){
            if(pusher.isPushing()){
                jsadapter.RssAppLiveCallBack(new RssBundle("onStop").keyvalue(jsondict).getBundle());
                pusher.stopPush();
            }
            pusher.stopPreview();
            pusher.destroy();
            pusher = null;
        }
        super.onDestroy();
    }




    @Override
    public void onSystemError(AlivcLivePusher alivcLivePusher, AlivcLivePushError alivcLivePushError) {
         // Both error callbacks only show the SDK's message as a long toast; nothing is stopped or
         // retried.
         if(alivcLivePushError!=null){
             Toast.makeText(activity, alivcLivePushError.getMsg(),Toast.LENGTH_LONG).show();
         }
    }

    @Override
    public void onSDKError(AlivcLivePusher alivcLivePusher, AlivcLivePushError alivcLivePushError) {
        if(alivcLivePushError!=null){
            Toast.makeText(activity, alivcLivePushError.getMsg(),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPreviewStarted(AlivcLivePusher alivcLivePusher) {
        Log.v("onPreviewStarted","onPreviewStarted");
    }

    @Override
    public void onPreviewStoped(AlivcLivePusher alivcLivePusher) {
        Log.v("onPreviewStoped","onPreviewStoped");
    }

    @Override
    public void onPushStarted(AlivcLivePusher alivcLivePusher) {
        Log.v("onPushStarted","onPushStarted");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Starts the preview on the SurfaceView as soon as its surface exists; the "preview"
        // action calls the same method.
        pusher.startPreview(surfaceView);
    }

    /**
     * This and the empty handlers below leave reconnects, frame drops, bitrate and fps changes and
     * BGM events unreported to the page.
     */
    @Override
    public void onReconnectStart(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onConnectFail(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) { }

    @Override
    public void onFirstFramePreviewed(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onDropFrame(AlivcLivePusher alivcLivePusher, int i, int i1) { }

    @Override
    public void onAdjustBitRate(AlivcLivePusher alivcLivePusher, int i, int i1) { }

    @Override
    public void onAdjustFps(AlivcLivePusher alivcLivePusher, int i, int i1) { }

    @Override
    public void onReconnectSucceed(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onSendDataTimeout(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onPushPauesed(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onStoped() { }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) { }

    @Override
    public void onStarted() { }

    @Override
    public void onOpenFailed() { }

    @Override
    public void onPushStoped(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onSendMessage(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onNetworkPoor(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onPaused() { }

    @Override
    public void onProgress(long l, long l1) { }

    @Override
    public void onNetworkRecovery(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onReconnectFail(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onPushRestarted(AlivcLivePusher alivcLivePusher) { }

    @Override
    public void onResumed() { }

    @Override
    public void onCompleted() { }

    @Override
    public void onDownloadTimeout() { }

    @Override
    public String onPushURLAuthenticationOverdue(AlivcLivePusher alivcLivePusher) {
        return null;
    }

    @Override
    public void onPushResumed(AlivcLivePusher alivcLivePusher) { }
}
