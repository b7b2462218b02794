package com.obsalin.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;

import com.obsalin.media.VedioLiveActivity;
import com.obsalin.media.VideoPlayerSubTitle;
import com.obsalin.media.VitamioPlayer;
import com.obsalin.webview.RssWebView;

/**
 * The bridge between the page and the app. The page calls {@link #adapter(String)} with a JSON
 * object; it is posted to handler, whose default makes it jsondict and dispatches on its "adapter"
 * key. Events go back to the page as JSON through evaluateJavascript: app events to its function
 * RssAppCallBack, live events to RssAppLiveCallBack.
 */
public class JsAdapterHelper {
    /**
     * The name under which the page finds the bridge: window.JsAdapter.adapter(json).
     */
    public static final String BRIDGE = "JsAdapter";

    /**
     * The app's own helper, the one ObsaLinActivity builds; ObsaLinActivity and PowerHelper reach
     * the bridge through it.
     */
    public static JsAdapterHelper jsAdapter;

    public Activity activity;
    public RssWebView webView;
    public SurfaceView surfaceView;
    public Bundle jsondict;
    public String pushmessage;
    public Handler handler;
    private VitamioPlayer vitamioPlayer;
    private VideoPlayerSubTitle subTitle;

    public JsAdapterHelper(Activity activity, RssWebView webView) {
        this.activity = activity;
        this.webView = webView;
        jsondict = new Bundle(AppConfig.config);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                adapter(msg.getData());
            }
        };
        webView.addJavascriptInterface(this, BRIDGE);
    }

    /**
     * Called by the page with a JSON object.
     */
    @JavascriptInterface
    public void adapter(String json) {
        post(new RssBundle().parseJson(json).getBundle());
    }

    private void post(Bundle bundle) {
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The default handler: runs the app feature that jsondict's "adapter" names.
     */
    private void adapter(Bundle bundle) {
        jsondict = bundle;
        switch (bundle.getString("adapter", "")) {
            case "live":
                // when refused, the permission result runs this again
                if (PowerHelper.RecordVideo()) {
                    // url and id; the events the live screen sends with them name themselves
                    Bundle extras = new Bundle(bundle);
                    extras.remove("adapter");
                    activity.startActivity(new Intent(activity, VedioLiveActivity.class).putExtras(extras));
                }
                break;
            case "play":
                if (vitamioPlayer == null) {
                    vitamioPlayer = new VitamioPlayer(activity, this);
                }
                vitamioPlayer.play(bundle.getString("url", ""));
                break;
            case "subtitle":
                if (subTitle == null) {
                    subTitle = new VideoPlayerSubTitle(activity);
                }
                subTitle.adapter(bundle);
                break;
            default:
                break;
        }
    }

    private void callPage(String function, RssBundle event) {
        webView.evaluateJavascript(function + "(" + event.toJson() + ")", null);
    }

    public void RssAppLiveCallBack(Bundle bundle) {
        callPage("RssAppLiveCallBack", new RssBundle().keyvalue(bundle));
    }

    public void PushMessage() {
        callPage("RssAppCallBack", new RssBundle("onPushMessage").keyvalue("pushmessage", pushmessage));
    }

    public void onStart() {
        callPage("RssAppCallBack", new RssBundle().onStart());
    }

    public void onResume() {
        callPage("RssAppCallBack", new RssBundle("onResume"));
    }

    public void onPause() {
        callPage("RssAppCallBack", new RssBundle("onPause"));
    }

    public void onStop() {
        callPage("RssAppCallBack", new RssBundle().onStop());
    }

    public void onDestroy() {
        callPage("RssAppCallBack", new RssBundle("onDestroy"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        RssBundle event = new RssBundle("onActivityResult").keyvalue("requestCode", requestCode).keyvalue("resultCode", resultCode);
        if (intent != null && intent.getExtras() != null) {
            event.keyvalue(intent.getExtras());
        }
        callPage("RssAppCallBack", event);
    }

    /**
     * Goes back in the page's history: false when it did, true when there was nothing to go back
     * to and the default key handling is to run.
     */
    public boolean onBackKeyDown(int keyCode) {
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }

    /**
     * Runs the call that asked for the permissions again, so its check is made again.
     */
    public void onRequestPermissionsResult(int requestCode) {
        if (PowerHelper.adapterdict != null) {
            post(PowerHelper.adapterdict);
        }
    }
}
