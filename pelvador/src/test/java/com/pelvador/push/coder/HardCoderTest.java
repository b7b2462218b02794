/*
 * Robolectric tests of the hardware H.264 encoders and decoder over a ShadowMediaCodec that copies
 * each input to an output. The encoder test feeds NV21 frames with pts and expects them, as NV12
 * and in order, at the listener. The decoder test queues two samples and reads back the first
 * decoded frame with its ts, size and colour format. Both wait by polling with short sleeps, and
 * @After removes the registered codecs.
 */
package com.pelvador.push.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.pelvador.jni.VideoInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class HardCoderTest {
    private static final int W = 4;
    private static final int H = 2;

    /**
     * The device's H.264 codec as Robolectric runs it: each input comes out as one output, in the
     * semi-planar colour format that it declares.
     */
    private static ShadowMediaCodec.CodecConfig copyingCodec() {
        // 64 and 64 are the input and output buffer sizes, room for the 12-byte 4x2 frames.
        return new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // The decoder test expects this value back in the decoded frame's mediaFormat.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            }
        });
    }

    @After
    public void clear() {
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void theEncoderTurnsNv21FramesIntoSamplesWithTheirPts() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", copyingCodec());
        final List<String> samples = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();
        VideoHardEncoder encoder = new VideoHardEncoder();
        encoder.setOnEncodedListener((bytes, type, ts) -> {
            synchronized (samples) {
                samples.add(type + "@" + ts);
                data.add(bytes);
            }
        });
        encoder.init(W, H, 15, 100000);
        encoder.start();
        // Y, then V,U pairs
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 90, 91, 92, 93};
        for (int i = 1; i <= 4; i++) {
            // The pts are 100, 200, 300 and 400. After each frame the loop waits up to 1 s for
            // YUVQueue to empty, so each frame is taken before the next is set.
            encoder.setSample(nv21, i * 100L);
            for (int wait = 0; wait < 200 && encoder.YUVQueue.size() > 0; wait++) {
                Thread.sleep(5);
            }
        }
        // Only the first two samples are checked; type 4 is what the listener is expected to
        // report for them.
        for (int wait = 0; wait < 400 && samples.size() < 2; wait++) {
            Thread.sleep(5);
        }
        encoder.stop();
        synchronized (samples) {
            assertEquals("4@100", samples.get(0));
            assertEquals("4@200", samples.get(1));
            // the codec got NV12: U,V pairs
            assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 91, 90, 93, 92}, data.get(0));
        }
    }

    @Test
    public void theSurfaceEncoderReportsASuccessfulInit() {
        // With no codec registered in this test, init is expected to return true.
        assertTrue(new SurfaceHardEncoder().init(W, H, 15, 100000));
    }

    @Test
    public void theDecoderQueuesDecodedFramesWithTheirTs() throws Exception {
        ShadowMediaCodec.addDecoder("video/avc", copyingCodec());
        // YUVQueue is static, so it is cleared first in case an earlier test left frames in it.
        VideoHardDecoder.YUVQueue.clear();
        VideoHardDecoder decoder = new VideoHardDecoder();
        decoder.init(W, H);
        decoder.start();
        // Each sample is the start code 0,0,0,1 and two bytes. The copying codec should return the
        // first one unchanged as the decoded data.
        byte[][] samples = {{0, 0, 0, 1, 0x65, 1}, {0, 0, 0, 1, 0x41, 2}};
        VideoInfo first = null;
        for (int i = 0; i < samples.length; i++) {
            VideoInfo sample = new VideoInfo();
            sample.data = samples[i];
            sample.size = samples[i].length;
            sample.ts = 1000L + i;
            decoder.setSample(sample);
        }
        for (int wait = 0; wait < 400 && first == null; wait++) {
            first = decoder.getYUV();
            Thread.sleep(5);
        }
        decoder.stop();
        // initialized and started again, it decodes again
        decoder.init(W, H);
        decoder.start();
        assertTrue(decoder.isDecoding());
        decoder.release();
        assertNotNull(first);
        assertEquals(1000L, first.ts);
        assertEquals(W, first.width);
        assertEquals(H, first.height);
        assertArrayEquals(samples[0], first.data);
        assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, first.mediaFormat);
    }
}
