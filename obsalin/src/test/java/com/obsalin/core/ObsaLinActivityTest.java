/*
 * Drives ObsaLinActivity through Robolectric and checks what reaches its web page: the configured
 * start page, the bridge registered under BRIDGE, push messages, lifecycle events and back-key
 * handling. ShadowWebView records the last loaded URL and the last script passed to
 * evaluateJavascript, which is how each test sees what the page was sent.
 */
package com.obsalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ObsaLinActivityTest {
    private ActivityController<ObsaLinActivity> controller;
    private ObsaLinActivity activity;
    private ShadowWebView page;

    @Before
    public void launch() {
        // setup runs create, start and resume, so the last script sent is the onResume event.
        controller = Robolectric.buildActivity(ObsaLinActivity.class).setup();
        activity = controller.get();
        page = shadowOf(activity.webView);
    }

    @Test
    public void startLoadsTheConfiguredPageWithTheBridge() {
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        // The page must see the very JsAdapterHelper that the static jsAdapter holds, bound to
        // this activity.
        assertSame(JsAdapterHelper.jsAdapter, page.getJavascriptInterface(JsAdapterHelper.BRIDGE));
        assertSame(activity, JsAdapterHelper.jsAdapter.activity);
        assertNull(activity.getSupportActionBar());
        // onResume follows onStart, so it is the last call. Its event carries only the adapter
        // key.
        assertEquals("RssAppCallBack({\"adapter\":\"onResume\"})", page.getLastEvaluatedJavascript());
    }

    /** The JSON object that a call of the page's callback carries. */
    public static JSONObject argument(String call) throws JSONException {
        // Takes the text between the first '(' and the last character, which must be ')'. For
        // RssAppCallBack({"a":1}) that gives {"a":1}.
        return new JSONObject(call.substring(call.indexOf('(') + 1, call.length() - 1));
    }

    @Test
    public void aPushMessageWithQuotesReachesThePageAsJson() throws JSONException {
        // The message holds quotes and braces, so it only survives if the event is encoded as JSON
        // rather than pasted into the script.
        String message = "{\"type\":\"news\",\"id\":7}";
        controller.newIntent(new Intent().putExtra("pushmessage", message));
        String sent = page.getLastEvaluatedJavascript();
        assertTrue(sent, sent.startsWith("RssAppCallBack("));
        assertEquals(message, argument(sent).getString("pushmessage"));
        // An intent without pushmessage sends nothing new: the very same string stays last, and
        // the helper's pushmessage is cleared to null.
        controller.newIntent(new Intent());
        assertSame(sent, page.getLastEvaluatedJavascript());
        assertNull(JsAdapterHelper.jsAdapter.pushmessage);
    }

    @Test
    public void aPushMessageAtLaunchReachesThePage() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("pushmessage", "hello");
        // Only create runs here, so the push message must reach the page during creation, not on a
        // later new intent.
        ObsaLinActivity launched = Robolectric.buildActivity(ObsaLinActivity.class, launch).create().get();
        assertTrue(shadowOf(launched.webView).getLastEvaluatedJavascript().contains("\"pushmessage\":\"hello\""));
    }

    @Test
    public void backGoesBackInThePageThenFallsToTheDefault() {
        // Two history entries give the page exactly one step back.
        page.pushEntryToHistory("file:///android_asset/index.html");
        page.pushEntryToHistory("file:///android_asset/index.html#second");
        // The first back press goes back in the page: onKeyDown reports it handled, and the
        // activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Nothing is left to go back to now, so the key down and up fall to the default handling.
        // That finishes the activity without another goBack.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleEventsReachThePage() {
        controller.pause();
        assertEquals("RssAppCallBack({\"adapter\":\"onPause\"})", page.getLastEvaluatedJavascript());
        controller.stop();
        assertEquals("RssAppCallBack({\"adapter\":\"onStop\"})", page.getLastEvaluatedJavascript());
        // The result's extras are merged into the onActivityResult event beside the adapter key.
        activity.onActivityResult(7, android.app.Activity.RESULT_OK, new Intent().putExtra("photo", "a.jpg"));
        String sent = page.getLastEvaluatedJavascript();
        assertTrue(sent, sent.contains("\"adapter\":\"onActivityResult\"") && sent.contains("\"photo\":\"a.jpg\""));
    }
}
