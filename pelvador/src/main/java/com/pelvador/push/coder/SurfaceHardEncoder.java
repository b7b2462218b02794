/*
 * Encodes H.264 from frames drawn onto a codec input surface and hands each encoded buffer to a
 * listener. init only builds the format. start creates and configures the codec, creates the
 * surface and launches an EncodeTask thread that drains output until the volatile mIsEncoding flag
 * is cleared. When its loop ends, that thread calls release() itself, so stop() only clears the
 * flag and waits. The surface from getInputSurface exists only between start and release, and the
 * listener must be set before start because the thread passes encoded buffers straight to it.
 */
package com.pelvador.push.coder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pelvador.jni.PelvadorLiveApi;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SurfaceHardEncoder implements HardEncoderInterface {
    private static final String TAG = "SurfaceHardEncoder";
    private static final String MIME_TYPE = "video/avc";

    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private MediaFormat mFormat;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFramerate = 0;
    private int mBitrate = 0;
    private volatile boolean mIsEncoding = false;
    private EncodeTask mTask;
    private OnEncodedListener onEncodedListener;

    @Override
    public boolean init(int width, int height, int framerate, int bitrate) {
        mWidth = width;
        mHeight = height;
        mFramerate = framerate;
        mBitrate = bitrate;
        MediaFormat mediaCodecFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        mediaCodecFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
        mediaCodecFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        // Peak bitrate is 1.4 times the target, truncated to int: a target of 2,000,000 bps gives
        // 2,800,000.
        mediaCodecFormat.setInteger("max-bitrate", (int) (mBitrate * 1.4));
        // Priority 0 asks the codec for realtime operation.
        mediaCodecFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        mediaCodecFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFramerate);
        // The key-frame interval is in seconds, so at 30 fps a key frame comes about every 120
        // frames.
        mediaCodecFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 4);
        mFormat = mediaCodecFormat;
        return true;
    }

    @Override
    public void setOnEncodedListener(OnEncodedListener onEncodedListener){
        this.onEncodedListener = onEncodedListener;
    }

    @Override
    public boolean start() {
        // A second start while encoding returns false and leaves the running codec and thread
        // alone.
        if (mIsEncoding)
            return false;
        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        mEncoder.configure(mFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec only allows the input surface to be created after configure and before the
        // codec starts, so this order is required.
        mInputSurface = mEncoder.createInputSurface();
        mTask = new EncodeTask();
        // The flag is set before the thread starts so that its loop does not exit on the first
        // check.
        mIsEncoding = true;
        mEncoder.start();
        mTask.start();
        return true;
    }

    @Override
    public void stop() {
        // The encode thread finishes its current pass and then releases the codec and the surface
        // itself; this waits for that, unless the encode thread itself stops.
        mIsEncoding = false;
        // Skipping the join on the encode thread keeps a thread from waiting on itself when
        // encode() calls stop() after an error.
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
        // When the encode thread has already run release() on exit, both fields are null and the
        // checks below do nothing.
        stop();
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    @Override
    public Surface getInputSurface() {
        return mInputSurface;
    }

    class EncodeTask extends Thread {
        MediaCodec.BufferInfo mBufferInfo;
        final long mTimeoutUsec;

        public EncodeTask() {
            mBufferInfo = new MediaCodec.BufferInfo();
            // Each output dequeue waits at most 10,000 µs (10 ms), so a cleared flag is noticed
            // within about one wait plus one listener call.
            mTimeoutUsec = 10000;
        }

        boolean mPushPpsSpsAlready = false;
        @Override
        public void run() {
            Log.i(TAG, "task is running...");
            while (mIsEncoding) {
                encode();
            }
            // The codec and surface are stopped and freed on this thread; the stop() inside
            // release() skips the join because this is the current thread.
            release();
            Log.i(TAG, "task is stoped...");
        }

        private byte mPpsSps[];
        void encode() {
            try {
                // Timestamps are wall-clock milliseconds taken when output is dequeued, not the
                // codec's presentation times.
                long ts=System.currentTimeMillis();
                ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
                int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, mTimeoutUsec);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Only the local array is refreshed; the next pass fetches the arrays again
                    // anyway.
                    outputBuffers = mEncoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = mEncoder.getOutputFormat();
                    Log.d(TAG, "encoder output format changed: " + newFormat);
                } else if (encoderStatus < 0) {
                    Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer outputBuffer = outputBuffers[encoderStatus];
                    // Copies mBufferInfo.size bytes from the buffer's current position into a new
                    // array that the listener may keep.
                    byte[] outData = new byte[mBufferInfo.size];
                    outputBuffer.get(outData);
                    // Codec config is sent once as FRAME_TYPE_HEAD with ts 0. Later config buffers
                    // are dropped.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if(!mPushPpsSpsAlready) {
                            mPpsSps=outData;
                            onEncodedListener.onSample(outData, PelvadorLiveApi.FRAME_TYPE_HEAD, 0);
                            mPushPpsSpsAlready=true;
                            Log.e(TAG, "BUFFER_FLAG_CODEC_CONFIG："+mPpsSps.length);
                        }
                    } else {
                        if(!mPushPpsSpsAlready && mPpsSps!=null){
                            onEncodedListener.onSample(mPpsSps, PelvadorLiveApi.FRAME_TYPE_HEAD, 0);
                            mPushPpsSpsAlready=true;
                            Log.e(TAG, "BUFFER_FLAG_CODEC_CONFIG："+mPpsSps.length);
                        }
                        int type;
                        // Key frames go out as FRAME_TYPE_I and other non-config buffers as
                        // FRAME_TYPE_P, both with the dequeue-time ts.
                        if((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0){
                            type=PelvadorLiveApi.FRAME_TYPE_I;
                        }else{
                            type=PelvadorLiveApi.FRAME_TYPE_P;
                        }
                        onEncodedListener.onSample(outData, type, ts);
                    }
                    // Every dequeued buffer, config or frame, is returned to the codec without
                    // rendering.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // stop encoding after a codec error
                stop();
            }
        }
    }
}
