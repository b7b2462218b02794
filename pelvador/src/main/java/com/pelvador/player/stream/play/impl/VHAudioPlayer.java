/*
 * Plays raw PCM audio through one streaming AudioTrack. init builds the track and sets the ready
 * flag, and play writes frames, starting playback on demand. release stops the track, frees it and
 * forgets it. Frames passed to play before a successful init, or after release, are dropped.
 */
package com.pelvador.player.stream.play.impl;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.pelvador.player.stream.play.IVHAudioPlayer;

public class VHAudioPlayer implements IVHAudioPlayer {
    /**
     * 音频每一帧大小默认为4k
     */
    public static final int AUDIO_FRAME_SIZE = 4096;

    private AudioTrack mAudioTrack;
    private boolean isReady = false;

    @Override
    public boolean init(int sampleRateInHz, int channelConfig, int audioFormat) {
        mAudioTrack = null;
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat);
        // The buffer is at least AUDIO_FRAME_SIZE bytes. A minimum of 3528 becomes 4096, and one
        // of 8192 stays 8192. A negative error code from getMinBufferSize also becomes 4096.
        minBufferSize = AUDIO_FRAME_SIZE > minBufferSize ? AUDIO_FRAME_SIZE : minBufferSize;
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRateInHz, channelConfig,
                audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
        // Ready only if the new track initialised and reports stopped; otherwise play() drops
        // every frame.
        if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED
                && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
            isReady = true;
        } else {
            isReady = false;
        }
        return isReady;
    }

    @Override
    public void play(byte[] bytes, int length) {
        if (isReady) {
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.write(bytes, 0, length);
            } else {
                mAudioTrack.play();
                mAudioTrack.write(bytes, 0, length);
            }
        }
    }

    @Override
    public void start() {
        if (mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.play();
        }
    }

    @Override
    public void stop() {
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.stop();
        }
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public void release() {
        if (mAudioTrack != null) {
            // stop() checks the play state itself, so the track is stopped only if it is playing.
            stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        // The flag is cleared even when there is no track, so play() ignores frames until the next
        // successful init.
        isReady = false;
    }
}
