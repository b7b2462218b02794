/*
 * Hosts a full-screen RssWebView and hands most Activity events to one JsAdapterHelper kept in the
 * static field JsAdapterHelper.jsAdapter. onCreate builds that helper from this activity and the
 * web view, then loads the start page the helper names. onStart, onResume, onPause, onStop,
 * onDestroy, permission results, activity results, new intents and the back key all go to that
 * same object. onCreate must therefore have set it before any of those callbacks runs. Push
 * payloads arrive as the "pushmessage" intent extra, both on launch and on later intents.
 */
package com.obsalin.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.obsalin.R;
import com.obsalin.webview.RssWebView;

public class ObsaLinActivity extends AppCompatActivity {
    public RssWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_obsalin_webview);
        AndroidBug5497Workaround.assistActivity(this);
        AppConfig.Init(this);

        webView = findViewById(R.id.rsseasywebview);
        // Replaces any helper left in the static field by an earlier instance of this activity, so
        // each later callback talks to this one.
        JsAdapterHelper.jsAdapter = new JsAdapterHelper(this, webView);
        JsAdapterHelper.jsAdapter.surfaceView=findViewById(R.id.rsseasysurfaceview);
        // The start address comes from the helper's jsondict under "url"; with no such key the
        // default "" leaves the web view without a page.
        String startUrl =JsAdapterHelper.jsAdapter.jsondict.getString("url","");
        if (!startUrl.isEmpty())
            webView.loadUrl(startUrl);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // The system does not deliver the launching intent to onNewIntent, so it is passed in by
        // hand to handle a push message that started the activity.
        onNewIntent(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code is passed on, which is one of the PowerHelper constants used when
        // asking; the helper does not receive the grant results.
        JsAdapterHelper.jsAdapter.onRequestPermissionsResult(requestCode);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Overwritten on every intent, so an intent without the extra sets the message back to
        // null and nothing is pushed.
        JsAdapterHelper.jsAdapter.pushmessage =intent.getStringExtra("pushmessage");
        if (JsAdapterHelper.jsAdapter.pushmessage!=null)
            JsAdapterHelper.jsAdapter.PushMessage();
    }

    @Override
    protected void onStart() {
        super.onStart();
        JsAdapterHelper.jsAdapter.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
        JsAdapterHelper.jsAdapter.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        JsAdapterHelper.jsAdapter.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.pauseTimers acts on all WebViews in the process, not only this one; onResume
        // undoes it with resumeTimers.
        webView.pauseTimers();
        JsAdapterHelper.jsAdapter.onPause();
        JPushInterface.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JsAdapterHelper.jsAdapter.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        JsAdapterHelper.jsAdapter.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the helper decides first: false from onBackKeyDown swallows the key,
        // while true lets it fall through to exitToast and then the default handling, which closes
        // the activity.
        if (keyCode==KeyEvent.KEYCODE_BACK)
            if(!JsAdapterHelper.jsAdapter.onBackKeyDown(keyCode))
                return true;//手机返回键,监听事件
        //退出提示，屏蔽web back键
        if(exitToast(keyCode)) return true;
        return  super.onKeyDown(keyCode, event);
    }

    public boolean exitToast(int keyCode) {//最后一页退出确认
        return false;
    }
}
