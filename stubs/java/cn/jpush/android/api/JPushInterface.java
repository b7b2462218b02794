package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush push service's client API, which is not rebuilt here: the app tells it
 * when it comes to the front and leaves it, and it only logs that. Push messages reach the app as
 * intents with the extra "pushmessage".
 */
public class JPushInterface {
    private static final String TAG = "JPushInterface";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context);
    }
}
