/*
 * Launches the main activity under Robolectric and prints what its web view receives at each step.
 * It prints the URL the activity loads on create, then the last script sent after start, after
 * resume and, when the pushmessage property is given, after a push intent.
 */
package com.obsalin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obsalin.core.ObsaLinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric (see README):
 * mvn -q test -Prun -Dtest=AppStart [-Dpushmessage=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        ActivityController<ObsaLinActivity> app = Robolectric.buildActivity(ObsaLinActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        ObsaLinActivity activity = app.create().get();
        // The shadow records the last loaded URL and the last evaluated script, so each print
        // shows the activity's latest call.
        ShadowWebView page = shadowOf(activity.webView);
        System.out.println("loaded " + page.getLastLoadedUrl());
        app.start();
        System.out.println("sent " + page.getLastEvaluatedJavascript());
        app.resume();
        System.out.println("sent " + page.getLastEvaluatedJavascript());
        String message = System.getProperty("pushmessage");
        if (message != null) {
            // Delivers the text as a push would arrive: an intent carrying the pushmessage extra.
            app.newIntent(new Intent().putExtra("pushmessage", message));
            System.out.println("sent " + page.getLastEvaluatedJavascript());
        }
    }
}
