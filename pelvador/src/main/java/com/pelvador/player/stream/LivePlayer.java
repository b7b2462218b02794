/*
 * Plays a live stream by configuring the native receive API with a JSON parameter string, starting
 * reception at a URL, and routing native callbacks to pluggable audio and video renderers.
 * Instances come only from the nested Builder, which sets renderers, listener and tuning values
 * before the first startPlay reads them. Native events enter through notifyEvent and go either to
 * an inner listener or to dealEvent, which turns them into state changes, events and errors posted
 * through the main-thread Handler. Decoded frames arrive through notifyAudioData and
 * notifyVideoData and are played only while the matching renderer reports ready. After release
 * both renderer fields are null.
 */
package com.pelvador.player.stream;

import android.media.AudioFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.pelvador.jni.PelvadorLiveApi;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.jni.VideoInfo;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayer;
import com.pelvador.player.VHPlayerInnerListener;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.player.stream.play.IVHAudioPlayer;
import com.pelvador.player.stream.play.IVHVideoPlayer;
import com.pelvador.player.stream.play.impl.VHAudioPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live stream player driven by PelvadorLiveApi callbacks. Events, errors and state changes reach the
 * listener on the main thread.
 */
public class LivePlayer implements PelvadorLiveObs.LiveCallback, VHPlayer {
    private static final String TAG = "LivePlayer";
    /**
     * Observer wrapping this player; startPlay registers it with the API through AddPlayerObs
     * before reception begins.
     */
    private PelvadorLiveObs mObs;
    private VHPlayerListener mListener = null;
    //播放音频设备
    protected IVHAudioPlayer mAudioPlayer = null;
    protected IVHVideoPlayer mVideoPlayer = null;
    /**
     * When set, notifyEvent hands every native event here instead of running dealEvent, so no
     * state or listener updates happen in this class.
     */
    private VHPlayerInnerListener innerListener;

    //播放对象
    private PelvadorLiveApi mAPI = null;
    //播放地址
    private String url = "";
    //是否正在播放
    public boolean mPlaying = false;
    //连接超时时间
    private int mConnectTimeout = 5000;
    //重连次数
    private int mReconnectTimes = 0;
    //缓冲时间
    private int mBufferSeconds = 6;
    //解码模式
    private int mDecodeMode = 1;
    //流类型
    private int mStreamType = 1;
    //回调到主线程用
    private Handler mDispatch;
    /**
     * Size of the last frame seen by notifyVideoData; starting at 0 means the first non-empty
     * frame always triggers a renderer init.
     */
    private int  videoWidth = 0;
    private int  videoHeight = 0;
    /**
     * Written by init, dealEvent, stopPlay and release, and returned by getState.
     */
    private Constants.State state  = Constants.State.NONE;

    /**
     * Private so players are built through Builder; the default VHAudioPlayer created here can be
     * replaced by Builder.audioPlayer.
     */
    private LivePlayer() {
        mAPI = PelvadorLiveApi.getPlayInstance();
        mObs = new PelvadorLiveObs(this);
        mDispatch = new Handler( Looper.getMainLooper());
        mAudioPlayer = new VHAudioPlayer();
    }

    /**
     * Needs a video renderer already set; sets IDLE without posting a state change to the
     * listener.
     */
    public void init(final int width,final int height) {
        mVideoPlayer.init(width, height);
        state = Constants.State.IDLE;
    }

    /**
     * Unlike the INFO_Decoded_Audio branch, the arguments reach the renderer unconverted, so
     * callers pass values the renderer accepts directly.
     */
    public void decodeAudio(int sampleRate, int numOfChannels, int bitsPerSample) {
        if(mAudioPlayer.isReady()){
            mAudioPlayer.release();
            mAudioPlayer.init(sampleRate,numOfChannels,bitsPerSample);
        }else {
            mAudioPlayer.init(sampleRate,numOfChannels,bitsPerSample);
        }
    }

    public void setInnerListener(VHPlayerInnerListener listener) {
       this.innerListener = listener;
    }

    /**
     * Codes not listed in the switch are ignored; each state case both stores the state and posts
     * it to the listener.
     */
    public void dealEvent(int resultCode, String content) {
        switch (resultCode){
            //start
            case PelvadorLiveObs.OK_WatchConnect:
                state = Constants.State.START;
                changeState(state);
                break;
            // Buffering moves state to BUFFER, and StopBuffering returns it to START rather than
            // to any earlier state.
            case PelvadorLiveObs.StartBuffering:
                state = Constants.State.BUFFER;
                changeState(state);
                break;
            //缓冲结束
            case PelvadorLiveObs.StopBuffering:
                state = Constants.State.START;
                changeState(state);
                break;
            case PelvadorLiveObs.INFO_Speed_Download:
                sendEvent(Constants.Event.EVENT_DOWNLOAD_SPEED, content);
                break;
            // Both receive and connect errors report an error and then stop receiving.
            case PelvadorLiveObs.ERROR_Recv:
                sendError(Constants.ErrorCode.ERROR_REC, content);
                stopPlay();
                break;
            //失败
            case PelvadorLiveObs.ERROR_WatchConnect:
                sendError(Constants.ErrorCode.ERROR_CONNECT, content);
                stopPlay();
                break;
            // The download speed and stream messages are forwarded to the listener under the
            // SDK's event codes, with the native content unchanged.
            case PelvadorLiveObs.ONCUEPOINT_AMF_MSG:
                sendEvent(Constants.Event.EVENT_STREAM_MSG, content);
                break;
            //音频参数变更
            case PelvadorLiveObs.INFO_Decoded_Audio:{
                JSONObject json = null;
                try {
                    json = new JSONObject(content);
                    // optInt returns 0 for a missing key. A missing channel count therefore maps
                    // to stereo, and any bit depth other than 16 maps to 8-bit.
                    int bitsPerSample = json.optInt("bitsPerSample");
                    int numOfChannels = json.optInt("numOfChannels");
                    int sampleRate = json.optInt("samplesPerSecond");
                    // 转换为播放器使用的采样格式与声道配置值
                    bitsPerSample = (bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
                    numOfChannels = numOfChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    if(mAudioPlayer != null){
                        // A ready renderer is released first so it can be rebuilt for the new
                        // format.
                        if(mAudioPlayer.isReady()){
                            mAudioPlayer.release();
                            mAudioPlayer.init(sampleRate,numOfChannels,bitsPerSample);
                        }else {
                            mAudioPlayer.init(sampleRate,numOfChannels,bitsPerSample);
                        }
                    }else{
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
            //分辨率变更
            case PelvadorLiveObs.INFO_Decoded_Video:{
                JSONObject json = null;
                try {
                    json = new JSONObject(content);
                    int width = json.optInt("width");
                    int height = json.optInt("height");
                    // A zero or missing dimension suppresses the event; otherwise the JSON is
                    // forwarded unchanged, and the renderer itself is resized later in
                    // notifyVideoData.
                    if(width == 0 || height == 0)return;

                    sendEvent(Constants.Event.EVENT_VIDEO_SIZE_CHANGED,content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Called for native events; when an inner listener exists it receives the raw code and content
     * in place of dealEvent.
     */
    public void notifyEvent(final int resultCode, final String content){
        if(innerListener != null){
            innerListener.onEvent(resultCode,content);
        }else{
            dealEvent(resultCode,content);
        }
    }

    /**
     * Example: frames of 640x360 followed by 1280x720 make the second frame call init(1280,720)
     * before play; the stored size updates even with no renderer, so a renderer added later is
     * initialised only at the next size change.
     */
    public void notifyVideoData(byte[] data, int width, int height) {
        if(width != videoWidth || height != videoHeight){
            if(mVideoPlayer != null){
                mVideoPlayer.init(width,height);
            }
            videoHeight = height;
            videoWidth = width;
        }
        if(mVideoPlayer != null && mVideoPlayer.isReady()){
            mVideoPlayer.play(data, width, height);
        }
    }

    /**
     * Audio is dropped while the renderer is missing or not ready; the return value is 1 in every
     * case.
     */
    public int notifyAudioData(byte[] data, int size) {
        if(mAudioPlayer != null && mAudioPlayer.isReady() )mAudioPlayer.play(data,size);
        return 1;
    }

    public void onHardDecodeVideoData(byte[] data, int size, int width, int height, long timestamp){

    }

    public VideoInfo insertHardDecodedData() {
        return null;
    }

    @Override
    public Constants.State getState() {
        return state;
    }

    @Override
    public void setDisplay(SurfaceView view) {

    }

    /**
     * Order matters: the observer and parameters must be set before StartRecv. A negative result
     * reports a connect error without starting audio, and mPlaying becomes true only after audio
     * starts; state moves to START later, when OK_WatchConnect arrives.
     */
    @Override
    public void startPlay(String url) {
        mAPI.AddPlayerObs(mObs);
        this.url = url;
        mAPI.SetParam(getParam(), PelvadorLiveApi.LiveCreateType.kLivePlayer.getValue());
        int ret = mAPI.StartRecv(this.url);
        if (ret < 0) {
            sendError(Constants.ErrorCode.ERROR_CONNECT, "播放失败");
            return;
        }
        if (mAudioPlayer == null) {
            sendError(Constants.ErrorCode.ERROR_CONNECT, "播放失败");
            return;
        }
        mAudioPlayer.start();
        mPlaying = true;
    }

    @Override
    public void stop() {
        // Guarded by isPlaying so repeated calls do not call StopRecv again.
        if (isPlaying()) {
            stopPlay();
        }
    }

    @Override
    public void pause() {
        // Behaves like stop: reception ends and state becomes STOP; resume reconnects.
        if (isPlaying())
            stopPlay();
    }

    @Override
    public void resume() {
        // Reuses the url stored by startPlay and neither re-registers the observer nor resends
        // parameters, so startPlay must have run first.
        int ret = mAPI.StartRecv(url);
        if (ret < 0) {
            sendError(Constants.ErrorCode.ERROR_CONNECT, "恢复播放失败");
            return;
        }
        mAudioPlayer.start();
        mPlaying = true;
    }

    @Override
    public void release() {
        // stopPlay runs while the audio renderer still exists, since it calls stop on it. When
        // called on the main thread, the STOP state that stopPlay posts runs after mListener is
        // cleared, so the listener does not receive it.
        stopPlay();
        state = Constants.State.NONE;
        if(mVideoPlayer != null)mVideoPlayer.release();
        mListener = null;
        mAudioPlayer.release();
        mVideoPlayer = null;
        mAudioPlayer = null;
    }

    @Override
    public void seekto(long time) {

    }

    @Override
    public void setLogParam(String param){
        mAPI.SetMonitorLogParam(param);
    }
    /**
     * Null is ignored, keeping the current renderer.
     */
    @Override
    public void setVideoPlayer(IVHVideoPlayer videoPlayer) {
        if(videoPlayer!= null) {
            mVideoPlayer = videoPlayer;
        }
    }

    @Override
    public void setAudioPlayer(IVHAudioPlayer audioPlayer) {
        if(audioPlayer!= null) {
            mAudioPlayer = audioPlayer;
        }
    }

    @Override
    public float setSpeed(float speed) {
        return 0;
    }

    @Override
    public long getPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void setListener(VHPlayerListener listener) {
        if (listener != null)
            mListener = listener;
    }

    @Override
    public void setDrawMode(int mDrawMode) {
        if(mVideoPlayer != null)mVideoPlayer.setDrawMode(mDrawMode);
    }
    /**
     * Posted runnables read mListener when they run, not when posted; the extra code given to
     * onError is always 0.
     */
    private void sendError(final int what, final String msg) {
        mDispatch.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onError(what, 0, msg);

            }
        });
    }

    private void sendEvent(final int what, final String msg) {
        mDispatch.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onEvent(what, msg);

            }
        });
    }

    private void changeState(final Constants.State state) {
        mDispatch.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onStateChanged(state);

            }
        });
    }

    /**
     * Stops native reception before the audio renderer, then records and posts STOP.
     */
    private void stopPlay() {
        mAPI.StopRecv();
        mAudioPlayer.stop();
        mPlaying = false;
        state  = Constants.State.STOP;
        changeState(state);
    }

    /**
     * Returns 0 when no API instance is held.
     */
    public int getRealityBufferTime() {
        return mAPI != null ? mAPI.GetRealityBufferTime() : 0;
    }

    /**
     * Creates its player once, so every build call on the same Builder returns the same instance.
     */
    public static class Builder {
        private LivePlayer player = new LivePlayer();

        public Builder() {

        }

        public Builder audioPlayer(IVHAudioPlayer audioPlayer) {
            if(audioPlayer!= null) {
                player.mAudioPlayer = audioPlayer;
            }
            return this;
        }

        public Builder videoPlayer(IVHVideoPlayer videoPlayer) {
            if(videoPlayer!= null){
                player.mVideoPlayer = videoPlayer;
            }
            return this;
        }

        /**
         * Unlike setListener, accepts null.
         */
        public Builder listener(VHPlayerListener listener) {
            player.mListener = listener;
            return this;
        }

        /**
         * 设置缓冲时间
         *
         * @param seconds 缓冲大小
         */
        public Builder bufferSeconds(int seconds) {
            // Non-positive values keep the defaults (6 seconds, 0 reconnects, 5000 ms) rather than
            // failing.
            if (seconds > 0) {
                player.mBufferSeconds = seconds;
            }
            return this;
        }

        /**
         * 设置重连次数
         *
         * @param times 重连次数
         */
        public Builder reconnectTimes(int times) {
            if (times > 0) {
                player.mReconnectTimes = times;
            }
            return this;
        }

        //连接超时时间
        @SuppressWarnings("unused")
        public Builder connectTimeout(int millisecond) {
            if (millisecond > 0) {
                player.mConnectTimeout = millisecond;
            }
            return this;
        }

        //解码模式
        @SuppressWarnings("unused")
        public Builder mDecodeMode(int mode) {
            // Only 1 and 2 are accepted; anything else keeps the default of 1.
            if (mode > 0 && mode < 3)
                player.setmDecodeMode(mode);
            return this;
        }

        public Builder mStreamType(int type) {
            if (type > 0 && type < 3)
                player.setmStreamType(type);
            return this;
        }

        /**
         * Fills in a default audio renderer if none is present.
         */
        public LivePlayer build() {
            if(player.mAudioPlayer == null)player.mAudioPlayer = new VHAudioPlayer();
            return player;
        }
    }

    /**
     * With default fields this yields watch_timeout 5000, watch_reconnect_times 0, buffer_time 6,
     * video_decoder_mode 1 and live_format 1, plus fixed platform, device model and an empty
     * device_identifier. A JSONException is only logged and the keys added so far are still
     * returned.
     */
    private String getParam() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("watch_timeout", mConnectTimeout);
            jsonObject.put("watch_reconnect_times", mReconnectTimes);
            jsonObject.put("buffer_time", mBufferSeconds);
            jsonObject.put("video_decoder_mode", mDecodeMode);
            jsonObject.put("platform", 5);
            jsonObject.put("device_type", android.os.Build.MODEL);
            jsonObject.put("device_identifier", "");
            jsonObject.put("live_format", mStreamType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Setters skip the Builder's range checks; values take effect at the next startPlay, since
     * resume does not resend parameters.
     */
    public void setmConnectTimeout(int mConnectTimeout) {
        this.mConnectTimeout = mConnectTimeout;
    }

    public void setmReconnectTimes(int mReconnectTimes) {
        this.mReconnectTimes = mReconnectTimes;
    }

    public void setmBufferSeconds(int mBufferSeconds) {
        this.mBufferSeconds = mBufferSeconds;
    }

    public void setmDecodeMode(int mDecodeMode) {
        this.mDecodeMode = mDecodeMode;
    }

    public void setmStreamType(int mStreamType) {
        this.mStreamType = mStreamType;
    }
}
