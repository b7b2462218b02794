/*
 * Encodes raw frames pushed through setSample into H.264 with a MediaCodec fed through ByteBuffers
 * on its own thread, reporting each encoded buffer to a listener. setSample converts each frame
 * with a native call, queues it (at most five frames) and appends its pts to mTimestepQueue.
 * EncodeTask takes one frame per pass, submits it, drains one output buffer and pairs each
 * non-config output with the oldest stored pts. The codec is configured on every start and stopped
 * by the thread when its loop ends, so start can follow stop but not release. The listener must be
 * set before start.
 */
package com.pelvador.push.coder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pelvador.jni.PelvadorLiveApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

public class VideoHardEncoder implements HardEncoderInterface {
    public static final String TAG = "VideoHardEncoder";
    private MediaCodec mCodec;
    private EncodeTask mTask;
    private volatile boolean encoding = false;
    private static final int YUVQueueSize = 5;
    /**
     * Holds at most five converted frames waiting for the encode thread.
     */
    public LinkedBlockingDeque<byte[]> YUVQueue = new LinkedBlockingDeque<>(
            YUVQueueSize);
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFramerate = 0;
    private int mBitrate = 0;
    private MediaFormat mFormat;
    private byte[] mPpsSps;
    private HardEncoderInterface.OnEncodedListener onEncodedListener;

    public HardEncoderInterface.OnEncodedListener getOnEncodedListener() {
        return onEncodedListener;
    }

    @Override
    public void setOnEncodedListener(HardEncoderInterface.OnEncodedListener onEncodedListener) {
        this.onEncodedListener = onEncodedListener;
    }

    @Override
    public Surface getInputSurface() {
        // There is no input surface here: frames enter only through setSample.
        return null;
    }

    public VideoHardEncoder() {
        try {
            mCodec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean init(int width, int height, int framerate, int bitrate) {
        if (encoding)
            throw new IllegalStateException("encoding task is running ,stop first.");
        mWidth = width;
        mHeight = height;
        mFramerate = framerate;
        mBitrate = bitrate;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
        // Input buffers must hold frames in this semi-planar layout, which is why setSample
        // converts each frame before queueing it.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFramerate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 4);
        mFormat = mediaFormat;
        // Clearing stored timestamps keeps pts from an earlier run from being paired with new
        // output.
        mTimestepQueue.clear();
        return true;
    }

    @Override
    public boolean start() {
        if (encoding)
            return false;
        mTask = new EncodeTask();
        mTimestepQueue.clear();
        // mLastPTS is reset so that outputs arriving before any pts is stored report 0.
        mLastPTS = 0;
        // Configure runs on every start because the encode thread's mCodec.stop() leaves the codec
        // unconfigured.
        mCodec.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mCodec.start();
        Log.i(TAG, "codec is started...");
        encoding = true;
        mTask.start();
        return true;
    }

    @Override
    public void stop() {
        encoding = false;
        if (mCodec != null) {
            // Pending frames are discarded. The codec is stopped by the encode thread once its
            // loop ends; this waits for that, unless the encode thread itself stops.
            YUVQueue.clear();
        }
        // Skipping the join on the encode thread keeps it from waiting on itself when encode()
        // calls stop() after an error.
        if (mTask != null && mTask != Thread.currentThread()) {
            try {
                mTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        stop();
        if (mCodec != null) {
            // A released codec cannot be configured again, so this encoder cannot be started after
            // release.
            mCodec.release();
            YUVQueue.clear();
            Log.w(TAG, "codec is released...");
        }
    }

    public void setSample(byte[] data, long pts) {
        // Timestamps are kept in arrival order; the list covers frames still queued and frames
        // already inside the codec.
        mTimestepQueue.add(pts);
        byte[] swapData = new byte[data.length];
        // The converted frame goes into a fresh array of the same length, and that array is what
        // gets queued.
        PelvadorLiveApi.SwapNV212SemiPlanar(data, swapData, mWidth, mHeight);
        if (YUVQueue.size() >= YUVQueueSize) {
            YUVQueue.poll();
            // When a frame is dropped, its pts is dropped too, so frames and timestamps stay
            // aligned. It is the oldest queued frame: its pts comes right before those of the
            // frames still queued and of this one, and after those of frames inside the codec.
            synchronized (mTimestepQueue) {
                // Example: with 3 frames inside the codec and 5 queued, the list holds 9 pts
                // including the new one; index 9 - 1 - 5 = 3 removes the dropped frame's pts, just
                // after the three codec entries.
                if(mTimestepQueue.size() > YUVQueueSize)
                    mTimestepQueue.remove(mTimestepQueue.size() - 1 - YUVQueueSize);
            }
        }
        YUVQueue.add(swapData);
    }

    /**
     * Single calls lock through the wrapper; compound steps also lock on the list itself, which is
     * the monitor the wrapper uses.
     */
    private List<Long> mTimestepQueue = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Last pts handed out; it is reused for an output when no stored pts remains.
     */
    private long mLastPTS;
    class EncodeTask extends Thread {
        MediaCodec.BufferInfo mBufferInfo;
        final long mTimeoutUsec;

        public EncodeTask() {
            mBufferInfo = new MediaCodec.BufferInfo();
            mTimeoutUsec = 10000;
        }

        boolean mPushPpsSpsAlready = false;

        @Override
        public void run() {
            Log.i(TAG, "task is running...");

            while (encoding) {
                encode();
            }

            // The codec is stopped on the encode thread after its last pass, so no dequeue can run
            // at the same time as the stop.
            mCodec.stop();
            Log.i(TAG, "task is stoped...");

        }

        void encode() {
            try {
                byte[] data = YUVQueue.poll();
                // A pass with no frame returns at once, so output is only drained on passes that
                // submit a frame.
                if(data == null)
                    return;

                ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();

                if (data != null) {
                    Log.i(TAG, "get input data:" + data.length);
                    int inputBufferIndex = mCodec
                            .dequeueInputBuffer(5000000);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        inputBuffer.clear();
                        inputBuffer.put(data);
                        // The codec's presentation time is a microsecond clock value; the caller's
                        // pts is attached to the output later, from mTimestepQueue.
                        mCodec.queueInputBuffer(inputBufferIndex, 0,
                                data.length, System.nanoTime() / 1000, 0);
                    }
                }
                int outputBufferIndex = mCodec.dequeueOutputBuffer(
                        mBufferInfo, mTimeoutUsec);

                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    byte[] outData = new byte[mBufferInfo.size];
                    outputBuffer.get(outData);
                    // Codec config is sent once as FRAME_TYPE_HEAD with ts 0. Later config buffers
                    // are ignored.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (!mPushPpsSpsAlready) {
                            mPpsSps = outData;
                            onEncodedListener.onSample(outData, PelvadorLiveApi.FRAME_TYPE_HEAD, 0);
                            mPushPpsSpsAlready = true;
                            Log.e(TAG, "BUFFER_FLAG_CODEC_CONFIG：" + mPpsSps.length);
                        }
                    } else {
                        // mPpsSps belongs to the encoder and outlives each task, so after a
                        // restart this resends the earlier run's config before the first frame if
                        // no config buffer has arrived yet.
                        if (!mPushPpsSpsAlready && mPpsSps != null) {
                            onEncodedListener.onSample(mPpsSps, PelvadorLiveApi.FRAME_TYPE_HEAD, 0);
                            mPushPpsSpsAlready = true;
                            Log.e(TAG, "BUFFER_FLAG_CODEC_CONFIG：" + mPpsSps.length);
                        }

                        // Each frame output consumes the oldest stored pts, and config buffers
                        // consume none; stored pts 100, 133 and 166 go to the next three frames in
                        // that order.
                        synchronized (mTimestepQueue) {
                            if(mTimestepQueue.size() > 0) {
                                mLastPTS = mTimestepQueue.get(0);
                                mTimestepQueue.remove(0);
                            }
                        }

                        // Key frames are reported as FRAME_TYPE_I and all other frames as
                        // FRAME_TYPE_P.
                        if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0){
                            onEncodedListener.onSample(outData, PelvadorLiveApi.FRAME_TYPE_I, mLastPTS);
                        }else{
                            onEncodedListener.onSample(outData, PelvadorLiveApi.FRAME_TYPE_P, mLastPTS);
                        }
                    }
                    // Every dequeued buffer is returned to the codec without rendering.
                    mCodec.releaseOutputBuffer(outputBufferIndex, false);
                }

            } catch (Exception e) {
                // The outer stop runs on this thread: it clears the flag and queue and skips the
                // join, so run() ends and stops the codec.
                e.printStackTrace();
                // stop encoding after a codec error
                VideoHardEncoder.this.stop();
            }
        }
    }
}
