/*
 * Routes events and media callbacks to the LiveCallback passed to the constructor, using the event
 * codes defined here. Event code HTTPS_REQUEST_MSG is handled locally, by logging its text and
 * passing it to HttpRequest, and never reaches the observer. When the observer is null, each
 * forwarding method falls back to a fixed result instead of calling it.
 */
package com.pelvador.jni;

import android.util.Log;

public class PelvadorLiveObs {
    private static final String TAG = "LiveObs";

    /**
     * Implemented by the app; every method below runs only through the matching forwarding method
     * of this class.
     */
    public interface LiveCallback
    {
        void notifyEvent (int event_type, String msg);
        void notifyVideoData (byte [] data, int width, int height);
        int  notifyAudioData (byte [] data, int len);

        /*拉流数据回调*/
        void onHardDecodeVideoData(byte[] data,int size,int width,int height,long ts);
        /**
         * Its VideoInfo result is handed back as a plain Object by getHWDecodeVideo.
         */
        VideoInfo insertHardDecodedData();

    }

    // 推流事件回调
    public final static int    OK_PublishConnect       =    0;	    //  直播初始化成功
    public final static int    ERROR_PublishConnect    =    1;	    //  直播初始化失败
    public final static int    OK_WatchConnect         =    2;	    //  观看初始化成功
    public final static int    ERROR_WatchConnect      =    3;	    //  观看初始化失败
    public final static int    StartBuffering          =    4;	    //  开始缓冲数据
    public final static int    StopBuffering           =    5;	    //  停止缓冲数据
    public final static int    ERROR_Param             =    6;        //  传入参数错误
    public final static int    ERROR_Recv              =    7;        //  接收数据错误，服务端发送停止直播消息
    public final static int    ERROR_Send              =    8;        //  发送数据错误，服务端发送停止直播消息

    public final static int    INFO_Speed_Upload       =    9;        // 上行网速提示 参数数值单位：bytes/s
    public final static int    INFO_Speed_Download     =    10;       // 下行网速提示 参数数值单位：bytes/s
    public final static int    INFO_NetWork_Status     =    11;       // 网络状况提示

    public final static int    INFO_Decoded_Video      =    12;         // 解码软件视频
    public final static int    INFO_Decoded_Audio      =    13;

    public final static int    Upload_Network_Exception=   14;         //上行网络不稳定
    public final static int    Upload_Network_OK       =   15;         //上行网络较为稳定

    public final static int    CDN_Start_Switch        =   16;             //开始CDN智能切换

    public final static int    Recv_Stream_Type        =   17;             //拉流类型

    public final static int    VIDEO_QUEUE_FULL        =   18;
    public final static int    AUDIO_QUEUE_FULL        =   19;
    public final static int    VIDEO_ENCODE_BUSY        =  20;  //软编码，视频编码提示
    public final static int    VIDEO_ENCODE_OK          =  21;  //软编码，视频编码提示

    public final static int    RECONNECTING            =   22;  //正在重连

    public final static int    ONCUEPOINT_AMF_MSG      =   23;  //metadata信息回调

    public final static int    AUDIO_RECORD_INIT_ERROR      =   101;
    public final static int    HWDecoder_Video_Init    =   101;
    public final static int    HWDecoder_Video_Destory =   102;

    public final static int    DEMUX_METADATA_SUCCESS  =   201;    //获取sps,pps
    public final static int    HTTPS_REQUEST_MSG       =   202;    //发起http请求


    /**
     * Set only by the constructor and may be null, which every forwarding method checks before
     * use.
     */
    private LiveCallback mObserver = null;

    public PelvadorLiveObs(LiveCallback cb)
    {
        mObserver = cb;
    }
    /**
     * level carries one of the event codes above; for HTTPS_REQUEST_MSG the tag text is logged and
     * given to httpGetAsyncRequest, otherwise it reaches notifyEvent, or is dropped with no
     * observer.
     */
    public void onEvent(int level, String tag)
    {
        if(level == HTTPS_REQUEST_MSG)
        {
            Log.d(TAG,tag);
            HttpRequest.httpGetAsyncRequest(tag);
        }
        else
        {
            if(mObserver != null)
            {
                mObserver.notifyEvent(level, tag);
            }
        }
    }

    /**
     * size is not forwarded; the observer gets only the buffer and its width and height.
     */
    public void onRawVideo(byte[] dst, int size, int width, int height)
    {
        if(mObserver != null)
          mObserver.notifyVideoData(dst, width, height);
    }

    /**
     * Returns the observer's own result, or -1 when there is no observer to take the audio.
     */
    public int onRawAudio(byte[] dst, int size)
    {
        if(mObserver != null)
         return mObserver.notifyAudioData(dst, size);

        return -1;
    }


    /**
     * Returns 1 whether or not an observer received the frame.
     */
    public int onHWDecodeVideo(byte[]data,int size,int width,int height,long ts)
    {
        if(mObserver != null)
        {
            mObserver.onHardDecodeVideoData(data,size,width,height,ts);
        }
        return 1;
    }


    /**
     * Yields null with no observer, so the caller must handle a missing frame.
     */
    public Object getHWDecodeVideo()
    {
        if(mObserver != null)
        {
            return mObserver.insertHardDecodedData();
        }
        return null;
    }

    public void release(){
    }
}
