/*
 * Loads the JSON settings from the app's assets into the static Bundle config. JsAdapterHelper
 * copies config when it is built, so Init must run first for that copy to hold the file's values.
 */
package com.obsalin.core;

import android.app.Activity;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's settings, read from assets/appconfig.json; "url" names the start page.
 */
public class AppConfig {
    public static final String FILE = "appconfig.json";

    /**
     * JsAdapterHelper starts with these as its jsondict.
     */
    public static Bundle config = new Bundle();

    public static void Init(Activity activity) {
        try (InputStream in = activity.getAssets().open(FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and the loop copies chunks of up to 4096
            // bytes until then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            config = new RssBundle().parseJson(out.toString("UTF-8")).getBundle();
        } catch (IOException e) {
            // A missing or unreadable file replaces config with RssBundle's onError event instead
            // of keeping the old values.
            config = new RssBundle().onError(e).getBundle();
        }
    }
}
