/*
 * Decodes H.264 samples into raw frames with a MediaCodec that has no output surface, driven by
 * its own thread. setSample fills a static bounded queue of compressed samples. Each DecodeTask
 * pass feeds at most one sample to the codec, records that sample's timestamp, and moves at most
 * one decoded buffer into a static queue that getYUV reads. All three queues drop their oldest
 * entry when full. Calls go init, start, then stop; the thread stops the codec when it exits, so
 * init is needed again before another start.
 */
package com.pelvador.push.coder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.pelvador.jni.VideoInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

public class VideoHardDecoder {
    private static final String TAG = "VideoHardDecoder";
    private MediaCodec mCodec;
    private DecodeTask mTask;
    private volatile boolean decoding = false;
    private static final int H264QueueSize = 10;
    /**
     * Static, so all decoder instances share one input queue of at most 10 samples.
     */
    public static ArrayBlockingQueue<VideoInfo> H264Queue = new ArrayBlockingQueue<>(H264QueueSize);

    private static final int YUVQueueSize = 100;
    public static ArrayBlockingQueue<VideoInfo> YUVQueue = new ArrayBlockingQueue<>(
            YUVQueueSize);
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Static slot holding the sample polled in the current decode pass.
     */
    private static VideoInfo videoInfo;

    private static final int tsQueueSize = 100;
    /**
     * Sample timestamps in the order they were submitted; each decoded output takes the oldest
     * one, so inputs and outputs are paired first-in, first-out.
     */
    public static ArrayBlockingQueue<Long> tsQueue = new ArrayBlockingQueue<>(
            tsQueueSize);

    public VideoHardDecoder() {
        try {
            // A creation failure is rethrown unchecked, so a constructed decoder holds a codec.
            mCodec = MediaCodec.createDecoderByType("video/avc");
            Log.i(TAG, "videoHardCoder created!");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void init(int width, int height) {

        if (decoding)
            throw new IllegalStateException("decoding task is running ,stop first.");

        mWidth = width;
        mHeight = height;
        Log.i(TAG, "mWidth:" + width + "mHeight:" + height);
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc",
                width, height);

        // With no output surface, decoded frames come back in ByteBuffers and are copied into
        // YUVQueue below.
        mCodec.configure(mediaFormat, null, null, 0);
        Log.i(TAG, "init success,codec is prepared,waiting for start...");
    }

    public boolean isDecoding(){
        return decoding;
    }

    public void start() {
        if (decoding)
            throw new IllegalStateException("decoding task is already running..");
        // A finished thread cannot be started again, so a new DecodeTask is made once the old one
        // has ended.
        if (mTask == null || !mTask.isAlive())
            mTask = new DecodeTask();
        mCodec.start();
        Log.e(TAG, "codec is started...");
        decoding = true;
        mTask.start();
    }

    /**
     * Clears the flag and waits for the decode thread, which stops the codec after its current
     * pass.
     */
    public void stop() {
        decoding = false;
        if (mTask != null) {
            try {
                mTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        stop();
        if (mCodec != null) {
            mCodec.release();
            Log.e(TAG, "codec is released...");
        }
    }

    public void setSample(VideoInfo videoInfo) {

        Log.e(TAG, "received h264 data:" + videoInfo.data.length
                + "ts:"
                + videoInfo.ts);
        // When 10 samples are already waiting, the oldest is dropped to make room for the new one.
        if (H264Queue.size() >= H264QueueSize) {
            H264Queue.poll();
        }
        H264Queue.add(videoInfo);

    }

    private void setTS(long ts) {

        if (tsQueue.size() >= tsQueueSize) {
            tsQueue.poll();
        }
        tsQueue.add(ts);
    }

    private void setYUV(VideoInfo videoInfo) {
        if (YUVQueue.size() >= YUVQueueSize) {
            YUVQueue.poll();

        }
        YUVQueue.add(videoInfo);
    }

    public VideoInfo getYUV() {
        Log.i(TAG, "getYUV method is been called");
        // Returns null when no decoded frame is waiting.
        return YUVQueue.poll();
    }

    class DecodeTask extends Thread {
        MediaCodec.BufferInfo mBufferInfo;
        final long mTimeoutUsec;

        public DecodeTask() {
            mBufferInfo = new MediaCodec.BufferInfo();
            mTimeoutUsec = 10000;

        }

        @Override
        public void run() {
            Log.e(TAG, "task is running...");

            while (decoding) {
                decode();
            }

            if (mCodec != null) {
                // Stopping returns the codec to its unconfigured state, which is why init must run
                // before the next start.
                mCodec.stop();
                Log.e(TAG, "codec is stoped...");
            }

            Log.e(TAG, "task is stoped...");

        }

        void decode() {

            videoInfo = H264Queue.poll();
            ByteBuffer[] inputBuffers = mCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mCodec.getOutputBuffers();
            if (videoInfo != null) {
                Log.e(TAG, "get input data:" + videoInfo.size);
                // Waits up to 5,000,000 µs (5 s) for a free input buffer; if none comes, the
                // sample is skipped and no timestamp is recorded.
                int inputBufferIndex = mCodec.dequeueInputBuffer(5000000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.put(videoInfo.data);
                    // The codec gets a microsecond clock value as presentation time, while the
                    // sample's own ts travels through tsQueue.
                    mCodec.queueInputBuffer(inputBufferIndex, 0,
                            videoInfo.size, System.nanoTime() / 1000, 0);
                    setTS(videoInfo.ts);
                }
            }
            int outputBufferIndex = mCodec.dequeueOutputBuffer(mBufferInfo,
                    mTimeoutUsec);

            // The color format comes from the current output format, so consumers know how the
            // frame bytes are laid out.
            MediaFormat mediaFmt = mCodec.getOutputFormat();
            int colorFmt = mediaFmt.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            // Negative results such as try-again or format-changed are ignored; only real buffer
            // indices produce a frame.
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[mBufferInfo.size];
                outputBuffer.get(outData);

                VideoInfo videoInfo = new VideoInfo();
                videoInfo.size = mBufferInfo.size;
                videoInfo.data = outData;
                // Width and height are the values given to init, not values read from the output
                // format.
                videoInfo.width = mWidth;
                videoInfo.height = mHeight;
                videoInfo.ts = tsQueue.poll();
                videoInfo.mediaFormat = colorFmt;
                setYUV(videoInfo);

                mCodec.releaseOutputBuffer(outputBufferIndex, false);

            }

        }
    }
}
