package com.pelvador.jni;

/**
 * 直播 JNI接口封装类
 * @see PelvadorLiveObs
 */
public class PelvadorLiveApi extends JniObject
{
    static
    {
        // Load order matters: vhffmpeg is loaded before PelvadorLiveApi, and both load once, before
        // any native method of this class can run.
        System.loadLibrary("vhffmpeg");
        System.loadLibrary("PelvadorLiveApi");
        // Both singletons start empty and are only created on the first call to their getter.
        mNativeLivePush = null;
        mNativeLivePlayer = null;
    }

    /**
     * <p> 推流接口, 以单例形式获取, 不能同时开启多个实例 </p>
     * @return PelvadorLiveApi类型的推流实例
     */
    public static PelvadorLiveApi getPushInstance()
    {
        // The unlocked check lets every call after the first skip the lock; the second check
        // inside the lock stops two racing threads from each creating a native instance.
        if (null == mNativeLivePush)
        {
            //多线程下，同时只有一个线程可以进入该区域，其它线程需要等待
            synchronized (PelvadorLiveApi.class)
            {
                //确保只调用一次
                if (null == mNativeLivePush)
                {
                    // The int role passed down is 0 for publishing; the native side picks push or
                    // play behaviour from this number.
                    mNativeLivePush = new PelvadorLiveApi(LiveCreateType.kLivePublish.getValue());
                }
            }
        }
        // Every call after the first returns this same object.
        return mNativeLivePush;
    }

    /**
     * <p> 拉流接口, 以单例形式获取, 不能同时开启多个实例 </p>
     * @return PelvadorLiveApi类型的播放实例
     */
    public static PelvadorLiveApi getPlayInstance()
    {
        if (null == mNativeLivePlayer)
        {
            //多线程下，同时只有一个线程可以进入该区域，其它线程需要等待
            synchronized (PelvadorLiveApi.class)
            {
                //确保只调用一次
                if (null == mNativeLivePlayer)
                {
                    // Same pattern as getPushInstance, but with role 1 for playing; the two
                    // singletons are independent and can both exist.
                    mNativeLivePlayer = new PelvadorLiveApi(LiveCreateType.kLivePlayer.getValue());
                }
            }
        }
        return mNativeLivePlayer;
    }

    /**
     * These numbers cross into native code through CreateVinnyLive, so renumbering them changes
     * which role the native side creates.
     */
    public enum LiveCreateType
    {
        kLivePublish(0),  // 创建推流实例
        kLivePlayer(1);   // 创建播流实例

        private int _value;

        LiveCreateType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }
    }

    /**
     * <p> 构造函数</p>
     * @param livetype 实例类型, 参考{@link LiveCreateType}
     */
    public PelvadorLiveApi(int livetype)
    {
        // The native instance is created here, so every object built through this public
        // constructor owns its own native instance, apart from the two singletons.
        CreateVinnyLive(livetype);
    }

    protected void finalize() throws Throwable
    {
        // Native teardown runs when the object is collected, before super.finalize(), while this
        // object is still intact.
        DestoryVinnyLive();
        super.finalize();
    }

    /**
     * This constructor never calls CreateVinnyLive, so an object made through it has no native
     * instance behind it.
     */
    private PelvadorLiveApi()
    {

    }

    /**
     * <p> 创建推流/拉流实例 </p>
     * @param livetype 实例类型, 参考{@link LiveCreateType}
     * @see LiveCreateType
     */
    private native void CreateVinnyLive(int livetype);
    /**
     * <p> 析构函数 </p>
     * @see #PelvadorLiveApi(int)
     */
    public native void DestoryVinnyLive();

    /**
     * The FRAME_TYPE values are passed as frameType to PushH264Data and PushH264DataTs; the
     * numbering skips 1 and 2 and has to match what the native side expects.
     */
    static public final int GOP = 4; //建议值
    static public final int FRAME_TYPE_HEAD = 0; //sps,pps
    static public final int FRAME_TYPE_I = 3; // I
    static public final int FRAME_TYPE_P = 4; // P
    static public final int FRAME_TYPE_B = 5; // B

    /**
     * <p> 设置事件回调函数, 以维护一个引用计数</p>
     * @param obs 为一个{@link PelvadorLiveObs}类型的事件回调接口
     * @return 0：成功，－1：失败
     * @see PelvadorLiveObs
     */
    public native int AddPushObs(Object obs);

    /**
     * <p> 设置播流事件回调函数, 以维护一个引用计数 </p>
     * @param obs 为{@link PelvadorLiveObs}类型
     * @return 0,成功，－1：失败
     * @see PelvadorLiveObs
     */
    public native int AddPlayerObs(Object obs);

    /**
     * <p> 设置参数</p>
     * @param param 参数
     * @param param_type 参数类型
     * @return 0：成功，－1：失败
     */
    public native int SetParam(String param, int param_type);

    /**
     * <p> 设置日志监控参数</p>
     * <p> eg:api.SetMonitorLogParam("PA NortonLiveClient LV 2");</p>
     * @param param  NortonClient xxx Level client_id
     * <p> NortonClient 监控客户端 Client por 端口</p>
     * <p> xxx         日志(ERROR/WARNING) 级别 WR ｜ LV</p>
     * <p> Level       日志等级 0 ～ 5 </p>
     * <p> clent_id    客户端ID </p>
     * @return 0：成功，－1：失败
     */
    public native int SetMonitorLogParam(String param);

    /**
     * <p> 启用麦克风降噪效果</p>
     * @param enable true - 开启麦克风的降噪效果, false - 关闭
     * @return 0：成功，－1：失败
     */
    public native int OpenNoiseCancelling(boolean enable);

    /**
     * <p> 调整麦克风采集的音频音量</p>
     * @param size 以原始音量为参准, size从0到正整数, 0是完全静音即没有声音, 1是原音, size>1是增益的音量. eg:2是原采集音频的2倍
     * @return 0：成功，－1：失败
     */
    public native int SetVolumeAmplificateSize(float size);

    /**
     * 开始推流
     *
     * @param url    rtmp推流地址
     * @return 函数调用结果 0: 开始推流成功, 其他值: 推流失败
     */
    public native int StartPublish(String url);

    /**
     * 停止推流
     *
     * @return 函数调用结果 0, 调用成功
     */
    public native int StopPublish();

    /**
     * <p> 开始拉流</p>
     * @param url 拉流地址
     * @return 函数调用结果 0: 开始拉流成功, 其他值：拉流失败
     */
    public native int StartRecv(String url);

    /**
     * 停止拉流
     *
     * @return 函数调用结果 0: 调用成功
     */
    public native int StopRecv();

    /**
     * <p> 提供视频数据给直播SDK, 进行h264编码, (只支持yuv420第一分量连续的摄像头格式)</p>
     * @param video 视频数据
     * @param len   视频数据长度 [0, 0xfffffff], (格式为YUV420数据)
     * @return    0: 调用成功
     * -2: 视频编码队列满, 不再接收视频数据
     */
    public native int PushVideoData(byte[] video, int len);

    /**
     * 提供音频数据给直播SDK, 进行AAC编码 (16位深度, 单通道, pcm格式)
     *
     * @param audio        音频数据
     * @param len          音频数据长度 [0, 0xfffffff], (格式为pcm数据)
     * @return 函数调用结果 0:调用成功
     */
    public native int PushAudioData(byte[] audio,
                                    int len);

    /**
     * <p> 提供视频数据给直播SDK, 进行h264编码, (只支持yuv420第一分量连续的摄像头格式)</p>
     * @param video 视频数据
     * @param len 视频数据长度 [0, 0xfffffff], (格式为yuv420数据)
     * @param timestampMs 时间戳
     * @return    0: 调用成功
     *           -2: 视频编码队列满, 不再接收视频数据
     */
    public native int PushVideoDataMs(byte[] video,
                                      int len,
                                      long timestampMs);

    /**
     * <p> 提供音频数据给直播SDK, 进行AAC编码(16位深度, 单通道, pcm格式)</p>
     * @param audio 音频数据
     * @param len 音频数据长度 [0, 0xfffffff]
     * @param timestampMs 时间戳
     * @return  0: 调用成功
     *           -2: 音频编码队列满, 不再接收音频数据
     */
    public native int PushAudioDataMs(byte[] audio,
                                      int len,
                                      long timestampMs);

    /**
     * 提供h264格式视频数据给直播SDK
     *
     * @param h264Data        h264编码数据
     * @param len             h264编码数据长度 [0, 0xfffffff]
     * @param frameType       编码帧类型, 参考FRAME_TYPE_*
     * @param timestampMs     时间戳
     * @return 函数调用结果 >0: 成功
     */
    public native int PushH264Data(byte[] h264Data,
                                   int len,
                                   int frameType,
                                   long timestampMs);

    /**
     * <p> 提供aac格式音频数据给直播SDK </p>
     * @param aacData aac编码数据
     * @param len aac编码数据长度 [0, 0xfffffff]
     * @param timestampMs 时间戳
     * @return  >0: 调用成功
     */
    public native int PushAACData(byte[] aacData,
                                  int len,
                                  long timestampMs);

    /**
     * <p> 推rtmp服务器支持TS流格式数据,扩展使用 </p>
     * @param h264Data h264编码数据
     * @param len h264编码数据长度 [0, 0xfffffff]
     * @param frameType 编码帧类型, 参考FRAME_TYPE_*
     * @param timestampMs 时间戳
     * @return 函数调用结果 >0: 成功
     */
    public native int PushH264DataTs(byte[] h264Data,
                                    int len,
                                    int frameType,
                                    long timestampMs);

    /**
     * <p> 推rtmp服务器支持TS流格式数据,扩展使用 </p>
     * @param aacData aac编码数据
     * @param len aac编码数据长度 [0, 0xfffffff]
     * @param frameType 帧类型
     * @param timestampMs 时间戳
     * @return 函数调用结果 >0: 成功
     */
    public native int PushAACDataTs(byte[] aacData,
                                  int len,
                                  int frameType,
                                  long timestampMs);

    /**
     * 获取实时的播流延时
     *
     * @return 函数调用结果 >=0, 正常
     */
    public native int GetRealityBufferTime();

    /**
     * <p> Token Transition</p>
     * @param token
     * @return 替换Token中的token参数
     */
    public static native String TokenTransition(String token);

    /**
     * <p> 获取MCSDK的版本</p>
     * @return MCSDK的版本号字符串
     */
    public static native String GetMCSDKVersion();

    public static native void EnableDebug(boolean mode);

    /**
     * These converters return nothing and write into the caller-supplied dst array, so dst must be
     * allocated before the call.
     */
    public static native void SwapYV122SemiPlanar(byte[]src,byte[]dst,int width,int height);

    /**
     * 
     * @param src    原始buffer YV12
     * @param dst    存放转换后的buffer
     * @param width
     * @param height
     */

    public static native void SwapYV122YuvPlanar(byte[]src,byte[]dst,int width,int height);

    public static native void SwapNV212YuvPlanar(byte[]src,byte[]dst,int width,int height);

    public static native void SwapNV212SemiPlanar(byte [] src,byte [] dst,int width,int height);

    public static native void ConvertARGB8888ToYUV420SP(byte [] src,byte [] dst,int width,int height);

    public static native void ConvertRGBA8888ToYUV420SP(byte [] src,byte [] dst,int width,int height);

    public static native void ConvertABGR8888ToYUV420SP(byte [] src,byte [] dst,int width,int height);

    public static native void RGBARotate(byte [] src,byte [] dst,int width,int height,int rotation);

    public static native void ConvertABGRPlaneToData(byte [] src,byte [] dst,int width,int height,int rotation,
                                                    int align);

    public static native void YUV420spRotate90(byte [] src,byte [] dst,int width,int height,int rotation);

    public static native void YUV420spToRBGA(byte [] src,byte [] dst,int width,int height);

    public static native void GLReadPixels(int x,int y,int width,int height,int format,int type);

    /**
     * Shared by the two getters; the class lock guards only their creation, not later use.
     */
    private static PelvadorLiveApi mNativeLivePush;
    private static PelvadorLiveApi mNativeLivePlayer;
}
