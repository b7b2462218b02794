/*
 * Plays on-demand video, either progressive files such as MP4 or HLS playlists, by extending
 * ExoPlayer's SimpleExoPlayer and exposing it through the VHPlayer interface. Player callbacks
 * flow through PlayerEventListener, which maps ExoPlayer states to Constants.State and posts them
 * to the registered VHPlayerListener on the main thread. VideoListener resizes either a
 * VodPlayerView or a plain SurfaceView to the chosen draw mode. startPlay, setPlayWhenReady and
 * seekto share startPosition so that playback resumes where it stopped, while maxSeek and
 * freeSeekAble limit forward seeking. An optional inner LogReport, created by setLogParam,
 * receives the same state changes and sends periodic statistics as HTTP GET requests from its own
 * worker thread and a Timer.
 */
package com.pelvador.player.vod;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;
import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayer;
import com.pelvador.player.VHPlayerInnerListener;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.player.stream.play.IVHAudioPlayer;
import com.pelvador.player.stream.play.IVHVideoPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for play vod
 * 回放 播放器
 * 支持mp4\hls -- m3u8
 */
public class VodPlayer extends SimpleExoPlayer implements VHPlayer {

    private static final String TAG = "VodPlayer";
    /**
     * One meter shared by every instance in the process; LogReport also reads it directly for its
     * transfer figures.
     */
    private static @Nullable
    BandwidthMeter singletonBandwidthMeter;
    private String userAgent;
    private Context mContext;
    private int startWindow = C.INDEX_UNSET;
    /**
     * Position in milliseconds to resume from, or C.TIME_UNSET; set by a pause and by seekto,
     * cleared by release.
     */
    private long startPosition = C.TIME_UNSET;
    /**
     * Set on the first BUFFERING state and cleared on READY, so repeated BUFFERING callbacks
     * report the state only once.
     */
    private boolean buffering = false;
    private VodPlayerView playerView;
    private SurfaceView surfaceView;
    private PlayerEventListener eventListener;
    private VideoListener videoListener;
    private VHPlayerListener mListener;
    private Constants.State state = Constants.State.NONE;
    private Handler mDispatch;
    private MediaSource mediaSource;
    private VHPlayerInnerListener innerListener;
    /**
     * Furthest position in milliseconds the user may seek to when freeSeekAble is false; seekto
     * raises it to the current position and STATE_ENDED raises it to the duration.
     */
    private long maxSeek = 0;
    private boolean freeSeekAble = true;
    private Uri currentUri;
    private LogReport logReport;
    /**
     * Orientation used by the last changeVideoSize, compared in onSurfaceSizeChanged to detect
     * rotation.
     */
    private int windowOrientation;
    private int videoWidth;
    private int videoHeight;
    /**
     * Parent size cached per orientation (P for portrait, L for landscape); each pair is measured
     * once, the first time it is needed while still zero.
     */
    private int surWP;
    private int surHP;
    private int surWL;
    private int surHL;
    /**
     * Draw mode applied to both display kinds; DRAW_MODE_NONE stretches the video over the whole
     * parent.
     */
    private int mode = Constants.VideoMode.DRAW_MODE_NONE;
    /**
     * When true, startPlay keeps maxSeek even if the URI changes.
     */
    private boolean hasDispatch = false;

    /**
     * Synchronized so concurrent first calls build only one meter, which keeps the context of the
     * first caller.
     */
    private synchronized static BandwidthMeter getDefaultBandwidthMeter(Context context) {
        if (singletonBandwidthMeter == null) {
            singletonBandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        }
        return singletonBandwidthMeter;
    }

    /**
     * Only this constructor, used by newInstance, registers the event and video listeners, creates
     * the main-thread handler and sets the user agent sent with HTTP requests.
     */
    protected VodPlayer(Context context, RenderersFactory renderersFactory,
                        TrackSelector trackSelector, LoadControl loadControl, BandwidthMeter bandwidthMeter,
                        @Nullable DrmSessionManager drmSessionManager, Looper looper) {
        super(context, renderersFactory, trackSelector, new DefaultMediaSourceFactory(context).setDrmSessionManager(drmSessionManager),
                loadControl, bandwidthMeter, new AnalyticsCollector(Clock.DEFAULT), true, Clock.DEFAULT, looper);
        // LogReport's timer thread reads the position, which ExoPlayer 2.14 refuses by default.
        setThrowsWhenUsingWrongThread(false);
        mContext = context;
        eventListener = new PlayerEventListener();
        this.addListener(eventListener);
        videoListener = new VideoListener();
        this.addVideoListener(videoListener);
        state = Constants.State.IDLE;
        mDispatch = new Handler(Looper.getMainLooper());
        userAgent = Util.getUserAgent(context, "VHallPlayer3");
    }

    /**
     * Passes an explicit analytics collector but otherwise builds the same base player with the
     * default clock.
     */
    protected VodPlayer(Context context, RenderersFactory renderersFactory,
                        TrackSelector trackSelector, LoadControl loadControl,
                        @Nullable DrmSessionManager drmSessionManager,
                        BandwidthMeter bandwidthMeter, AnalyticsCollector analyticsCollector,
                        Looper looper) {
        super(context, renderersFactory, trackSelector, new DefaultMediaSourceFactory(context).setDrmSessionManager(drmSessionManager),
                loadControl, bandwidthMeter, analyticsCollector, true, Clock.DEFAULT, looper);
        // LogReport's timer thread reads the position, which ExoPlayer 2.14 refuses by default.
        setThrowsWhenUsingWrongThread(false);
    }

    protected VodPlayer(Context context, RenderersFactory renderersFactory,
                        TrackSelector trackSelector, LoadControl loadControl,
                        @Nullable DrmSessionManager drmSessionManager,
                        BandwidthMeter bandwidthMeter, AnalyticsCollector analyticsCollector,
                        Clock clock, Looper looper) {
        super(context, renderersFactory, trackSelector, new DefaultMediaSourceFactory(context).setDrmSessionManager(drmSessionManager),
                loadControl, bandwidthMeter, analyticsCollector, true, clock, looper);
        // LogReport's timer thread reads the position, which ExoPlayer 2.14 refuses by default.
        setThrowsWhenUsingWrongThread(false);
    }

    /**
     * Builds a player on the current thread's looper, falling back to the main looper, with
     * default renderers, track selector, load control and the shared bandwidth meter, and no DRM.
     */
    public static VodPlayer newInstance(Context context) {
        return new VodPlayer(context, new DefaultRenderersFactory(context), new DefaultTrackSelector(),
                new DefaultLoadControl(), getDefaultBandwidthMeter(context), null, Util.getCurrentOrMainLooper());
    }

    public boolean isFreeSeekAble() {
        return freeSeekAble;
    }

    public void setFreeSeekAble(boolean freeSeekAble) {
        this.freeSeekAble = freeSeekAble;
    }

    public long getMaxSeek() {
        return maxSeek;
    }

    public void setMaxSeek(long maxSeek) {
        this.maxSeek = maxSeek;
    }

    public boolean isHasDispatch() {
        return hasDispatch;
    }

    public void setHasDispatch(boolean hasDispatch) {
        this.hasDispatch = hasDispatch;
    }

    /**
     * The uri argument is ignored; only the media source reaches the base class.
     */
    @Deprecated
    public void prepare(MediaSource mediaSource, Uri uri) {
        super.prepare(mediaSource);
    }

    /**
     * 设置绘制模式
     */
    @Override
    public void setDrawMode(int mode) {
        // A VodPlayerView scales itself from the mode and the last known video size; a bare
        // SurfaceView is resized here instead.
        this.mode = mode;
        if (playerView != null) {
            playerView.setDrawMode(mode);
            playerView.setVideoWH(videoWidth, videoHeight);
        } else if (surfaceView != null) {
            changeVideoSize();
        }
    }

    /**
     * Receives video size changes from ExoPlayer and keeps videoWidth and videoHeight up to date
     * for the resizing code.
     */
    private class VideoListener implements com.google.android.exoplayer2.video.VideoListener {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            videoWidth = width;
            videoHeight = height;
            if (playerView != null) {
                playerView.setDrawMode(mode);
                playerView.setVideoWH(width, height);
            } else if (surfaceView != null) {
                changeVideoSize();
            }
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            // Resizes only when the device orientation differs from the one recorded at the last
            // resize, so ordinary surface changes do not trigger a new layout pass.
            if (null != surfaceView && windowOrientation != mContext.getResources().getConfiguration().orientation) {
                changeVideoSize();
            }
        }
    }

    /**
     * 根据不同的屏幕指向去处理等比处理
     * mode: 0 填充, 1 按较大比例缩放, 2 按较小比例缩放
     */
    private void changeVideoSize() {
        int w = 0, h = 0;
        float ratio = 0f;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            windowOrientation = Configuration.ORIENTATION_PORTRAIT;
            // The parent width and height are read once per orientation; if the parent was not yet
            // laid out and reported zero, they are read again on the next call.
            if (surWP == 0 || surHP == 0) {
                surWP = ((View) surfaceView.getParent()).getWidth();
                surHP = ((View) surfaceView.getParent()).getHeight();
            }
            // Worked example for a 1280x720 video in a 1080x1920 portrait parent: ASPECTFIT takes
            // the larger ratio, max(1.185, 0.375) = 1.185, giving about 1080x608 so the whole
            // frame fits; ASPECTFILL takes the smaller ratio 0.375, giving 3414x1920, which covers
            // the parent and overflows horizontally.
            if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFIT) {
                ratio = Math.max((float) videoWidth / surWP, (float) videoHeight / surHP);
            } else if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFILL) {
                ratio = Math.min((float) videoWidth / surWP, (float) videoHeight / surHP);
            }
            if (mode == Constants.VideoMode.DRAW_MODE_NONE) {
                w = surWP;
                h = surHP;
            } else {
                w = (int) Math.ceil(videoWidth / ratio);
                h = (int) Math.ceil(videoHeight / ratio);
            }
        } else {
            windowOrientation = Configuration.ORIENTATION_LANDSCAPE;
            if (surWL == 0 || surHL == 0) {
                surWL = ((View) surfaceView.getParent()).getWidth();
                surHL = ((View) surfaceView.getParent()).getHeight();
            }
            if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFIT) {
                ratio = Math.max((float) videoWidth / surWL, (float) videoHeight / surHL);
            } else if (mode == Constants.VideoMode.DRAW_MODE_ASPECTFILL) {
                ratio = Math.min((float) videoWidth / surWL, (float) videoHeight / surHL);
            }
            if (mode == Constants.VideoMode.DRAW_MODE_NONE) {
                w = surWL;
                h = surHL;
            } else {
                w = (int) Math.ceil(videoWidth / ratio);
                h = (int) Math.ceil(videoHeight / ratio);
            }
        }
        // The SurfaceView's layout params are changed in place, then laid out again. Centering keeps
        // any leftover space or overflow the same on both sides.
        surfaceView.getLayoutParams().width = w;
        surfaceView.getLayoutParams().height = h;
        if (surfaceView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) surfaceView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        } else if (surfaceView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) surfaceView.getLayoutParams()).gravity = Gravity.CENTER;
        }
        surfaceView.requestLayout();
    }

    /**
     * Maps ExoPlayer callbacks to the log report, the inner listener and the public listener.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The log report sends its 30-second data packet first. The error then goes to the
            // inner listener when one is set, and to the public listener only when it is not.
            if (null != logReport) {
                logReport.playerError();
            }
            if (innerListener != null) {
                innerListener.onEvent(PelvadorLiveObs.ERROR_WatchConnect, "");
            } else {
                sendError(Constants.ErrorCode.ERROR_CONNECT, 0, "");
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        /**
         * 播放状态
         * IDLE   State  none
         * BUFFER State  buffering
         * START  State  play
         * STOP   State  stop
         * END    State  end
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The log report sees every state change, including repeated buffering, before the
            // duplicate check below.
            if (null != logReport) {
                logReport.stateChanged(playWhenReady, playbackState);
            }
            Log.e(TAG, "playWhenReady=" + playWhenReady + "-----playbackState="
                    + playbackState);
            switch (playbackState) {
                case Player.STATE_IDLE:// 1
                    state = Constants.State.IDLE;
                    onStateChanged(state);
                    break;
                case Player.STATE_BUFFERING:// 2
                    state = Constants.State.BUFFER;
                    // A second BUFFERING while already buffering returns early, so neither the
                    // state nor StartBuffering is reported twice.
                    if (buffering)
                        return;
                    buffering = true;
                    onStateChanged(state);
                    if (innerListener != null) {
                        innerListener.onEvent(PelvadorLiveObs.StartBuffering, "");
                    }
                    break;
                case Player.STATE_READY:// 3
                    buffering = false;
                    // READY means playing only while playWhenReady is true; otherwise it is
                    // reported as STOP.
                    state = playWhenReady ? Constants.State.START : Constants.State.STOP;
                    onStateChanged(state);
                    if (innerListener != null) {
                        innerListener.onEvent(PelvadorLiveObs.StopBuffering, "");
                    }
                    break;
                case Player.STATE_ENDED:
                    state = Constants.State.END;
                    onStateChanged(state);
                    // Once the end is reached, the whole duration counts as watched, so a later
                    // restricted seek may go anywhere.
                    maxSeek = getDuration();
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

        }
    }

    @Override
    public Constants.State getState() {
        return state;
    }

    @Override
    public void setDisplay(SurfaceView surfaceView) {
        // A null view is ignored and the previous display is kept.
        if (surfaceView == null) return;
        this.surfaceView = surfaceView;
        setVideoSurfaceView(this.surfaceView);
    }

    /**
     * Renders through the view's TextureView; that view then handles scaling in setDrawMode and
     * onVideoSizeChanged.
     */
    public void setDisplay(VodPlayerView vodPlayerView) {
        if (vodPlayerView == null) return;
        this.playerView = vodPlayerView;
        setVideoTextureView(playerView.getTextureView());
    }

    @Override
    public void startPlay(String path) {
        if (null != logReport) {
            logReport.setURL(path);
            try {
                logReport.sendReport(LogReport.kPullStart);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The pull-start report above is sent even for an empty path; the empty path then only
        // produces a connect error.
        if (TextUtils.isEmpty(path)) {
            sendError(Constants.ErrorCode.ERROR_CONNECT, 0, "播放失败");
            return;
        }

        // A different URI restarts the seek limit at 0, while replaying the same URI keeps what
        // was already watched.
        if (!hasDispatch) {
            Uri uri = Uri.parse(path);
            if (!uri.equals(currentUri)) {
                currentUri = uri;
                maxSeek = 0;
            }
        }
        setPlayWhenReady(true);
        mediaSource = buildMediaSource(Uri.parse(path), null);
        // With a saved position, the player seeks first and prepare is told not to reset the
        // position, so playback continues there; otherwise prepare starts from the default
        // position.
        boolean haveStartPosition = startPosition != C.TIME_UNSET;
        Log.e(TAG,"haveStartPosition="+haveStartPosition);
        if(haveStartPosition){
            this.seekTo(startPosition);
        }
        prepare(mediaSource, !haveStartPosition, false);
    }

    /**
     * pause() is BasePlayer's and final since ExoPlayer 2.12; it calls setPlayWhenReady(false),
     * where the position is saved so that the next startPlay resumes from it.
     */
    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Pausing saves the current position so the next startPlay resumes from it.
        if (!playWhenReady) {
            startPosition = getCurrentPosition();
        }
        super.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void resume() {
        setPlayWhenReady(true);
    }

    @Override
    public void release() {
        // The base player is released before the listeners are removed and the fields cleared. The
        // log report then sends its last data packet and stops its timer and worker thread.
        super.release();
        this.removeListener(eventListener);
        this.removeVideoListener(videoListener);
        videoListener = null;
        mListener = null;
        innerListener = null;
        eventListener = null;
        state = Constants.State.NONE;
        startPosition = C.TIME_UNSET;
        if (null != logReport) {
            logReport.release();
        }
    }

    @Override
    public void seekto(long second) {
        // Example: maxSeek is 60000 and playback is at 90000, so maxSeek becomes 90000; with
        // freeSeekAble false a target of 120000 is then ignored, while 30000 is accepted.
        if (maxSeek < getPosition()) {
            maxSeek = getPosition();
        }
        if (!freeSeekAble) {
            if (second > maxSeek) {
                return;
            }
        }
        if (null != logReport) {
            logReport.startSeekTo();
        }
        // Saving the target means a later startPlay also resumes there. seekTo treats the value as
        // milliseconds, and the log report counts play time up to the seek but not the jump
        // itself.
        startPosition = second;
        this.seekTo(second);
        if (null != logReport) {
            logReport.finishSeekTo();
        }
    }

    @Override
    public void setLogParam(String json) {
        // Replacing the report releases the old one, which sends its final packet and ends its
        // timer and thread before the new one starts.
        if (logReport != null) {
            logReport.release();
            logReport = null;
        }
        logReport = new LogReport(json, this);
    }

    @Override
    public void setVideoPlayer(IVHVideoPlayer player) {
    }

    @Override
    public void setAudioPlayer(IVHAudioPlayer player) {
    }

    @Override
    public float setSpeed(float in) {
        // PlaybackParameters with one argument changes speed only; the requested value is returned
        // unchanged.
        this.setPlaybackParameters(new PlaybackParameters(in));
        return in;
    }

    @Override
    public long getContentPosition() {
        return super.getContentPosition();
    }

    @Override
    public long getPosition() {
        return this.getCurrentPosition();
    }

    // isPlaying() is BasePlayer's and final since ExoPlayer 2.11: READY while playWhenReady, which
    // is when the state here is START; BUFFER and STOP do not count.

    @Override
    public void setListener(VHPlayerListener listener) {
        // A null listener is ignored, so the current listener cannot be cleared this way; release
        // clears it.
        if (listener != null) {
            mListener = listener;
        }
    }

    private void sendEvent(final int code, final String content) {
        if (mListener != null) {
            // Events are delivered on the main thread through mDispatch; the listener must be set
            // when the event is sent, or the event is dropped.
            mDispatch.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onEvent(code, content);
                }
            });
        }
    }

    private void sendError(final int code, final int innerCode, final String content) {
        if (mListener != null) {
            // Like sendEvent, errors are dropped when no listener is set at the time of the call,
            // and otherwise are delivered later on the main thread.
            mDispatch.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onError(code, innerCode, content);
                }
            });
        }
    }

    private void onStateChanged(final Constants.State state) {
        Log.e(TAG, "onStateChanged  state=" + state);
        // The listener is checked only when the posted task runs, so a listener set in between
        // still receives the state.
        mDispatch.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStateChanged(state);
                }
            }
        });
    }

    public void setInnerListener(VHPlayerInnerListener listener) {
        innerListener = listener;
    }

    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        // The type is inferred from the URI, for example from an .m3u8 or .mp4 extension. HLS and
        // other progressive content get their own factories, both fetching over HTTP with this
        // player's user agent; DASH and SmoothStreaming throw, and the exception propagates out of
        // startPlay.
        int type = Util.inferContentType(uri, overrideExtension);
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(mContext, new DefaultHttpDataSourceFactory(userAgent));
        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(defaultDataSourceFactory)
                        .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory()).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Collects playback statistics and sends them as GET requests. Counters are updated on the
     * player thread and the Timer thread under this object's lock, and the requests run one at a
     * time on a dedicated worker thread fed by mRunOnThread.
     */
    public class LogReport {
        private final String TAG = "LogReport";

        private String mHost = "",
                mStreamName = "",
                mFD = "";
        private String mExtendParam = "{}";

        private long startTime = 0,//记录开始播放的时间
                pauseTime = 0,//记录暂停的时间
                startBufferTime = 0,//记录开始缓冲的时间
                stopBufferTime = 0;//记录stop缓冲的时间
        private boolean isStartBuffer = false;
        private String sessionId, logId;

        private final Object syncThread = new Object();
        private AtomicBoolean quit = new AtomicBoolean(false);

        private int catonCount = 0;// 统计卡顿次数
        private int catonDataPackCount = 0;// 统计30s间隔包卡顿次数

        private final Queue<Runnable> mRunOnThread;
        private Timer timer = null;
        private long downloadByte = 0;//初始数据为0

        /**
         * Both periods carry an extra 100 ms: the one-minute report runs every 60100 ms and the
         * data packet every 30100 ms.
         */
        private final long oneMinuteMS = 60100;//1分钟+100毫秒
        /**
         * 1分钟定时上报的首次延迟时间
         */
        private long oneMinuteDelayTimes = 60100;//60000+100
        private final long halfMinuteMS = 30100;//30秒+100毫秒
        private final long oneSecondMS = 1000;//1000毫秒

        /**
         * Report kinds sent as the k query parameter; they choose which fields sendReport adds.
         */
        protected static final int kPullStart = 92001;//开始拉流上报
        private final int kPullStop = 92002;//停止拉流上报
        private final int kPullALive = 92003;//1分钟活跃度上报
        private final int kPullPause = 92004;//用户暂停上报
        private final int kPullDataPack = 92005;//30秒上报

        private final int kPullCaton = 94001;//拉流卡顿次数统计
        private boolean isStopPlay = false;

        private long catonAllTimes, catonDataPackTimes;
        private long mNewStartTimes = 0L;
        private long catonTimes = 0;
        private long lastPlayTime = 0;//上一次记录播放start时间点
        private int mRunTimes = 0;//总播放时长
        private int mOneMinuteRunTimes = 0;//1分钟内（60S）总播放时长
        private Long pauseTimes;

        /**
         * Derives the host, the stream name and the URL without its query string from the played
         * URL; a null URL is parsed as an empty string.
         */
        public void setURL(String url) {
            Uri uri = Uri.parse(url == null ? "" : url);
            mHost = uri.getHost();
            String path = uri.getPath();
            // Example: the path /live/room1/index.m3u8 splits into "", live, room1 and index.m3u8,
            // so the name is room1, the folder above the playlist; a path /vod/a.mp4 gives a.mp4,
            // the file itself.
            if (path != null && path.contains("/")) {
                String[] temp = path.split("/");
                if (temp != null && temp.length >= 2) {
                    if (path.endsWith(".mp4")) {
                        mStreamName = temp[temp.length - 1];
                    } else {
                        mStreamName = temp[temp.length - 2];
                    }
                }
            }
            // mFD keeps everything before the first question mark, or the whole URL if it has
            // none; an empty URL leaves mFD unchanged.
            if (!TextUtils.isEmpty(url)) {
                if (url.contains("?")) {
                    String[] fd = url.split("[?]");
                    mFD = fd[0];
                } else {
                    mFD = url;
                }
            }
        }

        /**
         * The statistics worker thread starts here and runs until release sets quit.
         */
        public LogReport(String json, SimpleExoPlayer exoPlayer) {
            this.exoPlayer = exoPlayer;
            if (json != null) {
                mExtendParam = json;
            }
            quit.set(false);
            catonCount = 0;
            catonDataPackCount = 0;
            // sessionId is always unset here, so it starts as "Android" plus the current time;
            // sendReport later replaces it with the s value from the JSON.
            if (sessionId == null || sessionId.length() <= 0) {
                sessionId = "Android" + System.currentTimeMillis();
            }
            mRunOnThread = new LinkedList<Runnable>();
            // The worker sleeps on syncThread while the queue is empty; sendReport and release
            // call notify, after which it drains the queue or exits.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!quit.get()) {
                        synchronized (syncThread) {
                            try {
                                if (mRunOnThread.isEmpty()) {
                                    syncThread.wait();
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                        runAll(mRunOnThread);
                    }
                }
            }).start();
        }

        private SimpleExoPlayer exoPlayer;

        /**
         * Adds the play time from the last checkpoint up to the point of the seek. Example:
         * lastPlayTime 10000, seeking from 15000 adds 5000 to both totals.
         */
        public synchronized void startSeekTo() {
            long position = exoPlayer.getContentPosition();
            mRunTimes = mRunTimes + (int) (position - lastPlayTime);
            mOneMinuteRunTimes = mOneMinuteRunTimes + (int) (position - lastPlayTime);
            lastPlayTime = position;
        }

        /**
         * Moves the checkpoint to the position after the seek, so the jump itself is not counted
         * as playback; it must follow startSeekTo.
         */
        public synchronized void finishSeekTo() {
            lastPlayTime = exoPlayer.getContentPosition();
        }

        public void startPlayer() {
            // The first start records startTime; later starts only record mNewStartTimes.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            } else {
                mNewStartTimes = System.currentTimeMillis();
            }
            try {
                // Resuming after a stop sends a pause report.
                if (isStopPlay) {
                    sendReport(kPullPause);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // One Timer serves until stopPlayer or release cancels it; starting again while it
            // exists does not add more tasks.
            if (null == timer) {
                timer = new Timer();
                // Every 60.1 s, sends the activity report and the stall report, then clears the
                // per-minute counters.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            sendReport(kPullALive);
                            sendReport(kPullCaton);
                            refreshReportDataClear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, oneMinuteDelayTimes, oneMinuteMS);
                // Every 30.1 s, sends the data packet, which also resets the packet counters and
                // mRunTimes.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            sendReport(kPullDataPack);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, halfMinuteMS, halfMinuteMS);//定时30秒执行一次
                // Each second, adds the content position advance since the last checkpoint to both
                // play-time totals; the lock keeps this from interleaving with a seek.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (LogReport.this) {
                            long position = exoPlayer.getContentPosition();
                            mRunTimes += (int) (position - lastPlayTime);
                            mOneMinuteRunTimes += (int) (position - lastPlayTime);
                            lastPlayTime = position;
                        }
                    }
                }, oneSecondMS, oneSecondMS);//1秒间隔
            }
            isStartBuffer = false;
            isStopPlay = false;
        }

        public void stop() {
            stopPlayer();
        }

        /**
         * Records the stop time, sends the stop and data reports, and cancels the timer;
         * isStopPlay makes the next startPlayer send a pause report.
         */
        private void stopPlayer() {
            pauseTime = System.currentTimeMillis();
            pauseTimes = System.currentTimeMillis();
            isStopPlay = true;
            try {
                sendReport(kPullStop);
                sendReport(kPullDataPack);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
        }

        public void playerError() {
            try {
                sendReport(kPullDataPack);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends a final data packet, cancels the timer, sets quit and wakes the worker so its loop
         * can end.
         */
        public void release() {
            try {
                sendReport(kPullDataPack);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
            quit.set(true);
            synchronized (syncThread) {
                syncThread.notify();
            }
        }

        public void stateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_BUFFERING: // 2
                    // Marks the start of a buffering period; READY later decides whether it counts
                    // as a stall.
                    isStartBuffer = true;
                    startBufferTime = System.currentTimeMillis();
                    break;
                case Player.STATE_READY:// 3 ready状态才是有效的
                    if (isStartBuffer) {
                        // The first READY after buffering is the initial load and only records
                        // stopBufferTime; every later one counts as a stall. Example: buffering
                        // from 100000 to 102500 ms adds one stall of 2500 ms to both the
                        // per-minute and the packet totals.
                        if (stopBufferTime == 0) {
                            stopBufferTime = System.currentTimeMillis();
                        } else {// 卡顿
                            catonCount += 1;
                            catonDataPackCount += 1;

                            catonTimes = System.currentTimeMillis() - startBufferTime;
                            catonAllTimes = catonAllTimes + catonTimes;
                            catonDataPackTimes = catonDataPackTimes + catonTimes;
                        }
                    }
                    // READY while playWhenReady starts or resumes the report timers; READY while
                    // paused stops them.
                    if (playWhenReady) {//1.playWhenReady 是否播放 2.playbackState 准备调用(ready)
                        logReport.startPlayer();
                    } else {
                        logReport.stopPlayer();
                    }
                    break;
                case Player.STATE_IDLE: //1
                    break;
                case Player.STATE_ENDED://4
                    break;
                default:
                    break;
            }
        }

        /**
         * 统计接口，http get 请求，数据放在请求参数中
         */
        private synchronized void sendReport(final int kvalue) throws JSONException, UnsupportedEncodingException {
            // Each report starts from a copy of the extend JSON passed to setLogParam; a value
            // that is not a JSON object throws JSONException to the caller.
            final JSONObject reportData = new JSONObject(mExtendParam);
            reportData.put("p", mStreamName);
            reportData.put("sd", mHost);
            reportData.put("fd", mFD);
            // The stall report carries the play time and stall totals of the current minute, which
            // refreshReportDataClear resets afterwards.
            if (kvalue == kPullCaton) { //卡顿时长、卡顿次数
                reportData.put("tt", "" + mOneMinuteRunTimes);
                reportData.put("_bt", "" + catonAllTimes);
                reportData.put("_bc", catonCount);
            }
            // tf is the change in the bandwidth meter's estimate since the previous activity or
            // data report, floored at zero; both reports share downloadByte.
            if (kvalue == kPullALive) { //计算流速
                reportData.put("tt", "" + mOneMinuteRunTimes);
                reportData.put("_bc", catonCount);
                long allBytes = 0;
                if (null != singletonBandwidthMeter) {
                    allBytes = singletonBandwidthMeter.getBitrateEstimate();
                }

                long differBytes = allBytes - downloadByte;
                reportData.put("tf", differBytes > 0 ? differBytes : 0);
                downloadByte = allBytes;
            }
            // The data packet reports the totals since the previous packet and then resets them,
            // so each packet covers only its own interval.
            if (kvalue == kPullDataPack) { // 统计下载流量
                long allBytes = 0;
                if (null != singletonBandwidthMeter) {
                    allBytes = singletonBandwidthMeter.getBitrateEstimate();
                }

                long differBytes = allBytes - downloadByte;
                reportData.put("tf", differBytes > 0 ? differBytes : 0);
                downloadByte = allBytes;

                reportData.put("tt", mRunTimes);
                reportData.put("_bt", "" + catonDataPackTimes);
                reportData.put("_bc", catonDataPackCount);
                catonDataPackCount = 0;
                catonDataPackTimes = 0;
                catonTimes = 0;
                mRunTimes = 0;
            }
            // The request goes to the host field from the JSON, with k, id, s and bu as query
            // parameters and the whole JSON as a Base64 token without line breaks.
            final String LOGURL = reportData.optString("host") + "?";
            sessionId = reportData.optString("s");
            int bu = reportData.optInt("bu");
            String jsonStr = reportData.toString();
            Log.e(TAG, "kvalue=" + kvalue + "--jsonStr=" + jsonStr);
            String partner_log = "k=" + kvalue + "&id=" + "Android"
                    + System.currentTimeMillis() + "&s=" + sessionId + "&bu=" + bu;
            String token = "&token=" + new String(Base64.encode(jsonStr.getBytes(),
                    Base64.NO_WRAP), "UTF-8");
            final String url = LOGURL + partner_log + token;
            httpGetRequest(url);
            // Wakes the worker thread, which would otherwise keep waiting even though the request
            // is queued.
            synchronized (syncThread) {
                syncThread.notify();
            }
        }

        /**
         * 清除卡顿次数、时长及1分钟内播放时长，重置1分钟上报的首次延迟
         */
        private synchronized void refreshReportDataClear() {
            // Clears only the per-minute counters; the data-packet counters are reset by
            // sendReport.
            catonCount = 0;
            catonAllTimes = 0;
            mOneMinuteRunTimes = 0;
            pauseTimes = 0l;
            // The Timer reads the first-run delay only when it is scheduled, so this value applies
            // to the next startPlayer after a stop.
            oneMinuteDelayTimes = oneMinuteMS;
        }

        /**
         * runOnThread 后台线程回调执行
         */
        private void runAll(Queue<Runnable> queue) {
            // The queue lock is held only to take each request, so runOnThread never waits for a
            // request to finish.
            Runnable r;
            while (true) {
                synchronized (queue) {
                    r = queue.poll();
                }
                if (r == null) {
                    return;
                }
                r.run();
            }
        }

        /**
         * Only queues the task without waking the worker; sendReport does the notify after calling
         * httpGetRequest.
         */
        protected void runOnThread(Runnable r) {
            synchronized (mRunOnThread) {
                mRunOnThread.add(r);
            }
        }

        /**
         * Queues one GET request for the worker thread, so network access never runs on the
         * calling thread.
         */
        private void httpGetRequest(final String urlParam) {
            runOnThread(new Runnable() {
                public void run() {
                    HttpURLConnection connection = null;
                    BufferedReader reader = null;
                    try {
                        URL url = new URL(urlParam);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        // Connect and read timeouts of 5 seconds. A 200 response body is only
                        // logged, other codes are ignored, and exceptions are printed and swallowed.
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestMethod("GET");
                        int responseCode = connection.getResponseCode();
                        if (HttpURLConnection.HTTP_OK == responseCode) {
                            InputStream in = connection.getInputStream();
                            reader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder response = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                            Log.d(TAG, "respone data: " + response.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            });
        }
    }
}
