/*
 * Shared constants for the player: playback states, draw-mode numbers, resolution strings,
 * stream-type keys, error codes, event codes and message ids. LocalDispatch sends the current
 * resolution string and stream-type key to the dispatch switch, and reports EVENT_DPI_CHANGED and
 * EVENT_DPI_LIST to its listener. MPlayer handles those two events itself and passes other event
 * codes on to a LivePlayer. The groups are plain ints and strings, so nothing ties a value to the
 * group it came from.
 */
package com.pelvador.player;

public class Constants {

    /**
     * These are the values returned by VHPlayer.getState and passed to
     * VHPlayerListener.onStateChanged.
     */
    public enum State {
        NONE, // 无状态
        IDLE, // 初始化状态
        START, // 开始播放状态
        PAUSE, // 暂停状态
        STOP, // 停止播放状态
        BUFFER, // 缓冲状态
        END // 播放结束状态
    }

    public static final class VideoMode {

        public static final int DRAW_MODE_NONE = 0; // 不拉伸，按原比例展示
        public static final int DRAW_MODE_ASPECTFIT = 1; // 按照原比例，自适应拉伸视频
        public static final int DRAW_MODE_ASPECTFILL= 2; // 充满全屏
    }

    /**
     * DPI_SAME is the resolution LocalDispatch starts with until a caller or the dispatch switch
     * replaces it. Choosing DPI_CROP makes LocalDispatch initialise the switch in its no-switch
     * original-resolution model before starting.
     */
    public static final class Rate {
        public static final String DPI_SD = "360p"; // 标清
        public static final String DPI_HD = "480p"; // 高清
        public static final String DPI_XHD = "720p"; // 超清

        public static final String DPI_AUDIO = "a"; // 纯音频
        public static final String DPI_CROP = "916crop"; // 裁剪
        public static final String DPI_SAME = "same"; // 原画

        // 解析地址的key
        public static final String HLS_URL = "hls_domainname";
        public static final String MP4_URL = "mp4_domainname";

        /**
         * These keys, like HLS_URL and MP4_URL above, are what LocalDispatch passes to the
         * dispatch switch as the stream type. MPlayer sets RTMP_URL for live players and HLS_URL
         * for VOD players, and setStreamType can replace the key before playback.
         */
        public static final String RTMP_URL = "rtmp_url";
        public static final String FLV_URL = "httpflv_url";

    }

    /**
     * MPlayer reports ERROR_CONNECT through onError when the dispatcher reports a watch-connect
     * failure. The same numbers occur in more than one group, so a code must be read together with
     * the operation that produced it.
     */
    public static final class ErrorCode {

        // initialize error
        public static final int ERROR_INIT = -1; // 初始化错误
        public static final int ERROR_INIT_FIRST = -2; // 初始化错误: 需要先初始化

        // connect error
        public static final int ERROR_CONNECT = -1; // 服务器连接失败（拉流）
        public static final int ERROR_REC = -2; // 接受数据出现异常，（拉流）

        // publish error
        public static final int ERROR_PUSH = 1; //  服务器连接失败（推流）
        public static final int ERROR_VIDEO_CAPTURE = 2; // 摄像头启动失败
        public static final int ERROR_AUDIO_CAPTURE = 3; // 音频（麦克风）启动失败
        public static final int ERROR_SEND = 2; // 发送数据出现异常

        public static final int ERROR_PARAM = 3;    // 参数错误
    }

    /**
     * MPlayer's dispatch listener handles EVENT_DPI_CHANGED and EVENT_DPI_LIST itself. Any other
     * code that reaches it goes to LivePlayer.dealEvent, or is dropped when the player is a VOD
     * player.
     */
    public static final class Event {

        public static final int EVENT_VIDEO_SIZE_CHANGED = -265;
        /**
         * LocalDispatch sends this event with the resolution as the first parameter and the play
         * URL as the second. MPlayer starts the inner player on that URL.
         */
        public static final int EVENT_DPI_CHANGED = -260; // 清晰度改变
        public static final int EVENT_DPI_LIST = -261; // 清晰度列表
        public static final int EVENT_URL = -4096; // 回调信息，预留
        public static final int EVENT_INIT_SUCCESS = -273; // 初始化播放成功
        public static final int EVENT_STATUS_STARTING = -257; // 正在下载
        public static final int EVENT_DOWNLOAD_SPEED = -262; // 下载速度
        public static final int EVENT_STOP_BUFFER = -264; // 播放缓存完毕,继续播放
        public static final int EVENT_STREAM_START = -272; //正在播放

        public static final int EVENT_STREAM_STOP = -273;	// 停止播放，与 EVENT_INIT_SUCCESS 同值

        public static final int EVENT_STREAM_MSG = -274; // 流信息
        public static final int EVENT_NO_STREAM = -275; // 无流

        public static final int EVENT_UPLOAD_SPEED = 4; // 上传速度
        // observer network status
        public static final int EVENT_NETWORK_OBS = 5;
        // unobserver network status
        public static final int EVENT_NETWORK_UNOBS = 6;
    }

    public static final class Message{
        public static final int MSG_INIT_FAILED = 1;
        public static final int MSG_INIT_SUCCESS = 2;
        public static final int MSG_START_PLAY  = 3;

        public static final int MSG_RESOLUTION_CHANGED = 4;
        public static final int MSG_RESOLUTION_LIST = 5;

        public static final int MSG_RELEASE_PLAYER = 6;
    }
}
