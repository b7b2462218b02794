package com.obsalin.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's web view: the page runs with JavaScript on, since it drives the app through the
 * bridge that JsAdapterHelper registers.
 */
public class RssWebView extends WebView {

    public RssWebView(Context context) {
        super(context);
        init();
    }

    public RssWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RssWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
    }
}
