/*
 * Tests PelvadorLiveObs, which forwards what the native side reports to a LiveCallback. Event
 * HTTPS_REQUEST_MSG becomes an HTTP GET instead of a callback. The other events, frames and audio
 * reach the callback in call order. Without a callback, each method returns a default.
 */
package com.pelvador.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelvadorLiveObsTest {

    /**
     * Records every callback call as a string in events, so one assertion checks both which calls
     * arrived and their order. notifyAudioData returns 7 so its value can be told apart from the
     * default of -1.
     */
    static class Recorder implements PelvadorLiveObs.LiveCallback {
        final List<String> events = new ArrayList<>();
        byte[] video;
        VideoInfo decoded = new VideoInfo();

        @Override public void notifyEvent(int type, String msg) { events.add(type + ":" + msg); }
        @Override public void notifyVideoData(byte[] data, int width, int height) { video = data; events.add("video " + width + "x" + height); }
        @Override public int notifyAudioData(byte[] data, int len) { events.add("audio " + len); return 7; }
        @Override public void onHardDecodeVideoData(byte[] data, int size, int width, int height, long ts) { events.add("hw " + size + "@" + ts); }
        @Override public VideoInfo insertHardDecodedData() { return decoded; }
    }

    @Test
    public void event202IsSentAsGetAndNotToTheCallback() throws Exception {
        // Port 0 lets the system pick a free port. The handler records the method and query, then
        // counts down the latch, because the GET arrives on another thread.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final CountDownLatch got = new CountDownLatch(1);
        final String[] query = new String[1];
        server.createContext("/report", exchange -> {
            query[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery();
            // A response length of -1 sends headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            got.countDown();
        });
        server.start();
        try {
            Recorder recorder = new Recorder();
            new PelvadorLiveObs(recorder).onEvent(PelvadorLiveObs.HTTPS_REQUEST_MSG,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/report?k=1");
            // Waits up to ten seconds for the background request; false means the request never
            // arrived.
            assertTrue(got.await(10, TimeUnit.SECONDS));
            assertEquals("GET k=1", query[0]);
            // The URL event must not also be passed on as a notifyEvent call.
            assertTrue(recorder.events.isEmpty());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eventsFramesAndAudioReachTheCallback() {
        Recorder recorder = new Recorder();
        PelvadorLiveObs obs = new PelvadorLiveObs(recorder);
        byte[] frame = new byte[6];
        obs.onEvent(PelvadorLiveObs.StartBuffering, "b");
        obs.onRawVideo(frame, 6, 2, 2);
        assertEquals(7, obs.onRawAudio(new byte[4], 4));
        // onHWDecodeVideo returns 1 with a callback and without one (see the last test), so the
        // recorder's call is seen only in events.
        assertEquals(1, obs.onHWDecodeVideo(frame, 6, 2, 2, 99L));
        assertSame(recorder.decoded, obs.getHWDecodeVideo());
        assertSame(frame, recorder.video);
        // The entries follow the call order; StartBuffering arrives as type 4.
        assertEquals("[4:b, video 2x2, audio 4, hw 6@99]", recorder.events.toString());
    }

    @Test
    public void withoutCallbackTheDefaultsComeBack() {
        // With a null callback the calls must not throw: audio gives -1, a hardware frame gives 1
        // and getHWDecodeVideo gives null.
        PelvadorLiveObs obs = new PelvadorLiveObs(null);
        obs.onEvent(PelvadorLiveObs.OK_WatchConnect, "");
        obs.onRawVideo(new byte[6], 6, 2, 2);
        assertEquals(-1, obs.onRawAudio(new byte[4], 4));
        assertEquals(1, obs.onHWDecodeVideo(new byte[6], 6, 2, 2, 0L));
        assertNull(obs.getHWDecodeVideo());
    }
}
