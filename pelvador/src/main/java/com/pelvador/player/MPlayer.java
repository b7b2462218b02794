/*
 * Wraps a live or a VOD player behind VHPlayer and drives it through LocalDispatch. startPlay
 * hands the dispatch URL to the dispatcher. The dispatch listener reposts each callback to the
 * main looper, and there it does one of three things: starts the inner player on the URL carried
 * by EVENT_DPI_CHANGED, forwards resolution events and connection errors to the outside listener,
 * or passes other events to LivePlayer. Events from the inner player go back to the dispatcher
 * through innerListener. Most VHPlayer calls are delegated to mPlayer. Calls that apply to only
 * one player type are ignored for the other type, or return 0.
 */
package com.pelvador.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.player.stream.LivePlayer;
import com.pelvador.player.stream.play.IVHAudioPlayer;
import com.pelvador.player.stream.play.IVHVideoPlayer;
import com.pelvador.player.vod.VodPlayer;
import com.pelvador.player.vod.VodPlayerView;

/**
 * 点播和直播的统一接口，封装了本地调度
 */
public class MPlayer implements VHPlayer {

    /**
     * The constructor creates an inner player only for these two values. Any other type leaves
     * mPlayer null.
     */
    public static final int PLAYER_TYPE_LIVE = 1;
    public static final int PLAYER_TYPE_VOD = 2;

    private int playerType = PLAYER_TYPE_LIVE;

    public VHPlayer mPlayer; // 播放器
    public LocalDispatch mDispatcher; //调度类型


    private VHPlayerListener outListener; // 外部回调
    private VHPlayerInnerListener innerListener; //内部回调
    private DispatchListener dispatchListener; //调度回调

    public String currentUrl = "";
    /**
     * All listener work is posted to the main thread, whatever thread the dispatch switch calls
     * from.
     */
    private Handler dispatch = new Handler(Looper.getMainLooper());

    public MPlayer(Context context,int type) {

        playerType = type;

        mDispatcher = new LocalDispatch();

        // Events from the inner player are fed to the dispatch switch so that it can react to
        // them, for example by switching resolution or stopping.
        innerListener = new VHPlayerInnerListener() {
            @Override
            public void onEvent(int code, String message) {
                mDispatcher.setPlayEvent(code, message);
            }
        };
        dispatchListener = new DispatchListener() {
            @Override
            public void onStop() {
                dispatch.post(new Runnable() {
                    @Override
                    public void run() {
                        mPlayer.stop();
                    }
                });
            }

            @Override
            public void onEvent(final int event, final String param, final String param2) {
                dispatch.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (event) {
                            // The resolution event is posted again through sendEvent, so the
                            // outside listener receives it after startPlay has already been called
                            // below.
                            case Constants.Event.EVENT_DPI_CHANGED: {
                                sendEvent(event, param);

                                currentUrl = param2;
                                mPlayer.startPlay(param2);
                            }
                            break;
                            case Constants.Event.EVENT_DPI_LIST: {
                                sendEvent(event, param);
                            }
                            break;
                            // A failed connection is reported to the caller as ERROR_CONNECT and
                            // stops the player.
                            case PelvadorLiveObs.ERROR_WatchConnect: {
                                sendError(Constants.ErrorCode.ERROR_CONNECT, param);

                                mPlayer.stop();
                            }
                            break;
                            // Only a LivePlayer receives unhandled dispatch events. For a VOD
                            // player they are dropped.
                            default: {
                                if (mPlayer instanceof LivePlayer) {
                                    ((LivePlayer) mPlayer).dealEvent(event, param);
                                }
                            }
                            break;
                        }
                    }
                });
            }

        };
        mDispatcher.setDispatchListener(dispatchListener);


        // The stream type chosen here is the default that dispatch uses. setStreamType can
        // override it before startPlay.
        switch (playerType) {
            case PLAYER_TYPE_LIVE:
                mPlayer = new LivePlayer.Builder().build();
                mDispatcher.mCurrentStreamType = Constants.Rate.RTMP_URL;

                ((LivePlayer) mPlayer).setInnerListener(innerListener);
                break;
            case PLAYER_TYPE_VOD:

                mPlayer = VodPlayer.newInstance(context);
                mDispatcher.mCurrentStreamType = Constants.Rate.HLS_URL;

                ((VodPlayer) mPlayer).setInnerListener(innerListener);
                ((VodPlayer) mPlayer).setHasDispatch(true);

                break;
        }
    }

    /**
     * This is updated only for a VOD player, so for a live player it stays empty.
     */
    private String curDispatchUrl = "";

    public void startPlay(String dispatchUrl, String defaultUrl) {

        // A new dispatch URL on a VOD player resets its maximum seek to 0 before dispatch starts.
        if(!TextUtils.equals(curDispatchUrl, dispatchUrl)) {
            if (mPlayer instanceof VodPlayer) {
                ((VodPlayer) mPlayer).setMaxSeek(0);
                curDispatchUrl = dispatchUrl;
            }
        }

        mDispatcher.onStart(dispatchUrl, defaultUrl);
    }

    // 设置拉流协议类型，播放前设置
    public void setStreamType(String streamType) {
        mDispatcher.mCurrentStreamType = streamType;
    }

    public void setDefinition(String definition) {

        // While the player is playing, this stops dispatch and the player, then restarts dispatch
        // at the new resolution with the stored URLs. Otherwise the resolution is only stored and
        // is used on the next start.
        if (mPlayer.isPlaying()) {
            pause();
            mDispatcher.onStart(definition);
        } else {
            mDispatcher.mCurrentDPI = definition;
        }
    }

    public void pushMsgInfo() {
        mDispatcher.pushMsgInfo();
    }

    @Override
    public void setVideoPlayer(IVHVideoPlayer videoPlayer) {
        if (playerType == PLAYER_TYPE_LIVE) {
            mPlayer.setVideoPlayer(videoPlayer);
        }
    }

    @Override
    public void setAudioPlayer(IVHAudioPlayer audioPlayer) {
        if (playerType == PLAYER_TYPE_LIVE) {
            mPlayer.setAudioPlayer(audioPlayer);
        }
    }

    @Override
    public Constants.State getState() {
        return mPlayer.getState();
    }

    @Override
    public void setDisplay(SurfaceView surfaceView) {
        mPlayer.setDisplay(surfaceView);
    }

    public void setDisplay(VodPlayerView vodPlayerView) {
        if (mPlayer instanceof VodPlayer) {
            ((VodPlayer) mPlayer).setDisplay(vodPlayerView);
        }
    }

    /**
     * This plays the given URL directly and bypasses the dispatcher.
     */
    @Override
    public void startPlay(String url) {
        mPlayer.startPlay(url);
    }

    @Override
    public void stop() {
        // Stop does the same as pause. The dispatch URL is kept, so resume can restart later.
        pause();
    }

    @Override
    public void pause() {
        mDispatcher.stop();
        mPlayer.pause();
    }

    @Override
    public void resume() {
        // A live player restarts the whole dispatch cycle, and does so only while a dispatch URL
        // is stored. A VOD player resumes directly.
        if (playerType == PLAYER_TYPE_LIVE) {
            if (mDispatcher.resumeAble()) {
                mDispatcher.onStart();
            }
        } else {
            mPlayer.resume();
        }
    }

    public boolean resumeAble() {
        return mDispatcher.resumeAble();
    }


    @Override
    public void release() {
        // outListener is cleared before the dispatcher is released. Runnables that are still
        // pending then find it null and deliver nothing.
        mPlayer.release();

        outListener = null;
        mDispatcher.release();
    }

    @Override
    public void seekto(long position) {
        if (playerType == PLAYER_TYPE_VOD) {
            mPlayer.seekto(position);
        }
    }

    @Override
    public void setLogParam(String param) {
        mPlayer.setLogParam(param);
    }

    @Override
    public float setSpeed(float speed) {
        if (playerType == PLAYER_TYPE_VOD) {
            // The speed is clamped only for VOD: 3.0 becomes 2.0 and 0.1 becomes 0.25. A live
            // player receives the speed unchanged.
            if (speed < 0.25) {
                speed = 0.25f;
            } else if (speed > 2.0) {
                speed = 2.0f;
            }
        }

        return mPlayer.setSpeed(speed);
    }

    @Override
    public long getPosition() {
        if (playerType == PLAYER_TYPE_VOD) {
            return mPlayer.getPosition();
        }
        return 0;
    }

    public long getBufferPosition() {
        if (playerType == PLAYER_TYPE_VOD) {
            return ((VodPlayer) mPlayer).getBufferedPosition();
        }

        return 0;
    }


    @Override
    public long getDuration() {
        if (playerType == PLAYER_TYPE_VOD) {
            return mPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void setListener(VHPlayerListener listener) {
        this.outListener = listener;
        mPlayer.setListener(outListener);
    }

    @Override
    public void setDrawMode(int mode) {
        mPlayer.setDrawMode(mode);
    }


    public void setFreeSeekAble(boolean enable) {
        if (mPlayer instanceof VodPlayer) {
            ((VodPlayer) mPlayer).setFreeSeekAble(enable);
        }
    }

    public boolean isFreeSeekAble() {
        if (mPlayer instanceof VodPlayer) {
            return ((VodPlayer) mPlayer).isFreeSeekAble();
        }
        
        return false;
    }


    public int getRealityBufferTime() {
        if (playerType == PLAYER_TYPE_LIVE) {
            return ((LivePlayer) mPlayer).getRealityBufferTime();
        }

        return 0;
    }


    /**
     * The error is always delivered with what set to 0. The listener is read when the runnable
     * runs, not when it is posted.
     */
    private void sendError(final int code, final String strMsg) {
        dispatch.post(new Runnable() {
            @Override
            public void run() {
                if (outListener != null) {
                    outListener.onError(code, 0, strMsg);
                }
            }
        });
    }

    private void sendEvent(final int code, final String strMsg) {
        dispatch.post(new Runnable() {
            @Override
            public void run() {
                if (outListener != null) {
                    outListener.onEvent(code, strMsg);
                }
            }
        });
    }

    private void changeState(final Constants.State newState) {
        dispatch.post(new Runnable() {
            @Override
            public void run() {
                if (outListener != null) {
                    outListener.onStateChanged(newState);
                }
            }
        });
    }

    /**
     * These tuning setters take effect only on a live player. For a VOD player they do nothing.
     */
    public void setmConnectTimeout(int mConnectTimeout) {
        if (playerType == PLAYER_TYPE_LIVE) {
            ((LivePlayer) mPlayer).setmConnectTimeout(mConnectTimeout);
        }
    }

    public void setmBufferSeconds(int mBufferSeconds) {
        if (playerType == PLAYER_TYPE_LIVE) {
            ((LivePlayer)mPlayer).setmBufferSeconds(mBufferSeconds);
        }
    }

    public void setmDecodeMode(int mDecodeMode) {
        if (playerType == PLAYER_TYPE_LIVE) {
            ((LivePlayer)mPlayer).setmDecodeMode(mDecodeMode);
        }
    }

    public void setmStreamType(int mStreamType) {
        if (playerType == PLAYER_TYPE_LIVE) {
            ((LivePlayer) mPlayer).setmStreamType(mStreamType);
        }
    }


    public void setmReconnectTimes(int mReconnectTimes) {
        if (playerType == PLAYER_TYPE_LIVE) {
            ((LivePlayer) mPlayer).setmReconnectTimes(mReconnectTimes);
        }
    }

}
