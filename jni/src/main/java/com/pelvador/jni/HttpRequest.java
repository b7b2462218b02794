/*
 * Runs each GET the native layer asks for on a new thread, so the caller never waits on the
 * network. Only the response code, or the failure, is logged, and the body is never read.
 */
package com.pelvador.jni;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP requests the native layer asks for ({@link PelvadorLiveObs#HTTPS_REQUEST_MSG}).
 */
public class HttpRequest
{
    private static final String TAG = "HttpRequest";

    /**
     * <p> 异步GET请求, 在单独线程中执行, 结果只记录日志 </p>
     * @param url 请求地址
     */
    public static void httpGetAsyncRequest(final String url)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                HttpURLConnection conn = null;
                try
                {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    // The connect timeout is 5 * 1000 = 5000 ms; no read timeout is set here.
                    conn.setConnectTimeout(5 * 1000);
                    int code = conn.getResponseCode();
                    // getInputStream throws for codes of 400 and up, so those take the error
                    // stream, which may be null. Either stream is closed unread.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    if (in != null)
                    {
                        in.close();
                    }
                    Log.d(TAG, "GET " + url + " -> " + code);
                }
                catch (Exception e)
                {
                    // A malformed url, a refused connection or any other failure ends here and is
                    // only logged.
                    Log.e(TAG, "GET " + url + " failed: " + e);
                }
                finally
                {
                    // conn stays null when the URL could not be built or opened, so disconnect
                    // runs only on an opened connection.
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
