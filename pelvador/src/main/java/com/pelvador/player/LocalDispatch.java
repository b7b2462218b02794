/*
 * Bridges a native-side DispatchSwitch and a DispatchListener. Callers start dispatch either with
 * a dispatch URL and default URLs, or with a new resolution. The switch then calls back through
 * the delegate methods: it asks for dispatch data, which is fetched here by a blocking HTTP GET
 * that falls back to the default URLs, and it reports the chosen URL and resolution, the supported
 * resolutions, stop requests and player events. All of these are forwarded to the listener. Player
 * events travel the other way through setPlayEvent. mDispatchURL is shared state: reSet clears it,
 * and resumeAble reports whether it is set.
 */
package com.pelvador.player;

import android.text.TextUtils;
import android.util.Log;

import com.pelvador.dispatchswitch.DispatchSwitch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LocalDispatch implements DispatchSwitch.DispatchSwitchDelegate {

    private final static String TAG = "LocalDispatch";

    private DispatchSwitch mDispatchSwitch = null;
    public String mDispatchURL = "";
    public String mDefaultURLS = "";
    public String mCurrentDPI = Constants.Rate.DPI_SAME;
    public String mCurrentStreamType = Constants.Rate.RTMP_URL; ///< 当前的拉流协议类型  rtmp | http-flv | hls | mp4
    /**
     * This value is fixed at 10 and is returned to the switch by GetBufferTimeSec; nothing in this
     * class changes it.
     */
    private int mBufferSeconds = 10;

    private DispatchListener dispatchListener;

    public void setDispatchListener(DispatchListener dispatchListener) {
        this.dispatchListener = dispatchListener;
    }

    public LocalDispatch(){
        mDispatchSwitch = new DispatchSwitch();
        mDispatchSwitch.SetDelegate(this);
    }

    public void onStart(String dispatchURL, String defaultURLS) {
        // The switch is reset and both URLs are replaced only when the dispatch URL differs.
        // Calling again with the same dispatch URL but new default URLs keeps the old defaults and
        // simply restarts.
        if (!TextUtils.equals(mDispatchURL, dispatchURL)) { // 调度地址不一致 重置
            reSet();

            mDispatchURL = dispatchURL;
            mDefaultURLS = defaultURLS;
        }

        onStart();
    }

    // 不重新设置地址的开始方式
    public void onStart(String definition) {
        // This keeps the stored URLs, so it only makes sense after a dispatch URL has been set.
        mCurrentDPI = definition;
        onStart();
    }

    /**
     * 重新开始调度请求
     */
    public void onStart() {
        Log.e(TAG, "onStart:mCurrentDPI=" + mCurrentDPI);
        // The switch is re-initialised only for the crop resolution. Every other resolution goes
        // straight to Start.
        if (mCurrentDPI.equals(Constants.Rate.DPI_CROP)) {
            mDispatchSwitch.Init(DispatchSwitch.PelvaDorDispatchSwitchModel.kPelvaDorNoSwitchOriginalResolutionModel.getValue()); // 切到裁剪不切分辨率
        }

        mDispatchSwitch.Start(mCurrentDPI, mCurrentStreamType);
    }

    public void stop() {
        if (mDispatchSwitch != null) {
            mDispatchSwitch.Stop();
        }
    }

    /**
     * Clearing mDispatchURL makes resumeAble return false until onStart is given a URL again.
     */
    public void reSet() {
        mDefaultURLS = "";
        mDispatchURL = "";
        if (mDispatchSwitch != null) {
            mDispatchSwitch.Reset();
        }
    }

    /**
     * After this the switch is null, so stop, reSet and setPlayEvent become no-ops.
     */
    public void release() {
        reSet();

        if (mDispatchSwitch != null) {
            mDispatchSwitch.DeleteDispatchSwitch();
            mDispatchSwitch = null;
        }
    }

    public void setPlayEvent(int playerEvent, String strMsg) {
        if (mDispatchSwitch != null) {
            mDispatchSwitch.SetPlayEvent(playerEvent, strMsg);
        }
    }

    // from listener
    // 开始播放相关地址
    @Override
    public void OnStartWithUrl(String strUrl, String strDPI) {

        // The switch's chosen resolution overwrites mCurrentDPI, so a later onStart() restarts at
        // that resolution.
        mCurrentDPI = strDPI;
        sendEvent(Constants.Event.EVENT_DPI_CHANGED, strDPI, strUrl);
    }

    @Override
    public void OnDispatchWithUrl(String strUrl) {
        // This runs the network request synchronously on the thread the switch calls from. It
        // passes the switch either the response body or mDefaultURLS.
        String requestResult = getDispatchURL(strUrl, mDefaultURLS);

        mDispatchSwitch.SetDispatchData(requestResult);
    }

    @Override
    public void OnStopPlay() {
        if (dispatchListener != null) {
            dispatchListener.onStop();
        }
    }

    @Override
    public void OnSupportResolutions(String strDPIS) {
        sendEvent(Constants.Event.EVENT_DPI_LIST, strDPIS, "");
    }

    @Override
    public void OnPlayEvent(int playerEvent, final String strMsg) {
        if (dispatchListener != null) {
            dispatchListener.onEvent(playerEvent, strMsg, "");
        }
    }

    @Override
    public int GetBufferTimeSec() {
        return mBufferSeconds;
    }

    private void sendEvent(int code, String message, String message2) {
        if (dispatchListener != null) {
            dispatchListener.onEvent(code, message, message2);
        }
    }

    public void pushMsgInfo() {
        mDispatchSwitch.PushMsgInfo();
    }

    /**
     * This always returns an empty string. It does not return mDefaultURLS.
     */
    public String GetDefaultPlayUrls() {
        return "";
    }

    public String GetDispatchUrl() {

        return mDispatchURL;
    }

    /**
     * The method returns def on a non-200 status or on any exception. Only a connect timeout of 5
     * seconds is set. Response lines are joined without separators, so a body of "a\nb" becomes
     * "ab".
     */
    private String getDispatchURL(String urlpath, String def) {
        String data = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlpath).openConnection();
            //设置请求方式
            conn.setRequestMethod("GET");
            //设置连接超时时间
            conn.setConnectTimeout(5 * 1000);
            conn.connect();
            //获取服务器端返回响应码
            int code = conn.getResponseCode();
            if (200 == code) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sBuilder.append(line);
                }
                data = sBuilder.toString();
            } else return def;
        } catch (Exception e) {
            data = def;
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    /**
     * This is true once onStart has stored a non-empty dispatch URL, and false again after reSet
     * or release.
     */
    public boolean resumeAble() {
        return !TextUtils.isEmpty(mDispatchURL);
    }
}
