/*
 * Audio output LivePlayer drives: init with a format, start, feed PCM while ready, stop, release.
 */
package com.pelvador.player.stream.play;

public interface IVHAudioPlayer {
    boolean isReady();

    boolean init(int sampleRate, int channelConfig, int audioFormat);

    /**
     * 播放音频数据
     */
    void play(byte[] data, int size);

    //开始播放
    void start();

    //停止播放
    void stop();

    //释放播放器
    void release();
}
