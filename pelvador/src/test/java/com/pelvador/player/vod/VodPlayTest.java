/*
 * Robolectric tests of the VOD MPlayer. It plays a one-second WAV tone from a local HTTP server
 * that also takes log reports on /log. Each /log request's raw query is put into reports for a
 * test to poll, and the handler waits reportDelay ms before it answers. Listener calls are
 * gathered with LivePlayTest's Recorder, and runUntil moves the main looper's clock forward while
 * it waits for them.
 */
package com.pelvador.player.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.pelvador.player.LivePlayTest.Recorder;
import com.pelvador.player.MPlayer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class VodPlayTest {
    private HttpServer server;
    private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile long reportDelay;

    /** One second of 16-bit mono PCM at 8 kHz. */
    static byte[] wav() {
        int samples = 8000;
        // A 44-byte RIFF/WAVE header, then 8000 two-byte samples. The RIFF size field is 36 plus
        // the 16000 data bytes, which is the total length less its first 8 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Format fields in order: PCM (1), one channel, 8000 Hz, 16000 bytes per second, 2-byte
        // blocks, 16 bits. So the 16000 data bytes last exactly 1000 ms, the duration the first
        // test expects.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(i / 4.0) * 8000));
        }
        return b.array();
    }

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] media = wav();
        server.createContext("/media", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, media.length);
            exchange.getResponseBody().write(media);
            exchange.close();
        });
        server.createContext("/log", exchange -> {
            reports.add(exchange.getRequestURI().getRawQuery());
            try {
                Thread.sleep(reportDelay);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static MPlayer vodPlayer(Recorder recorder) {
        MPlayer player = new MPlayer(RuntimeEnvironment.getApplication(), MPlayer.PLAYER_TYPE_VOD);
        player.setListener(recorder);
        return player;
    }

    private static void runUntil(Recorder recorder, String wanted) throws InterruptedException {
        // At most 600 rounds, each moving the looper clock 50 ms and sleeping 5 ms real time. That
        // gives up to 30 s of looper time, plenty for a one-second file.
        for (int i = 0; i < 600 && !recorder.calls.contains(wanted); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(wanted + " not in " + recorder.calls, recorder.calls.contains(wanted));
    }

    @Test
    public void aServedFilePlaysToTheEndWithItsDuration() throws Exception {
        Recorder recorder = new Recorder();
        MPlayer player = vodPlayer(recorder);
        // With free seeking off, seeks are expected to reach only positions already played.
        player.setFreeSeekAble(false);
        player.startPlay(base() + "/media/tone.wav");
        // nothing was played that far yet: the seek is dropped
        player.seekto(900);
        assertEquals(0, player.getPosition());
        runUntil(recorder, "START");
        assertEquals(1000, player.getDuration());
        runUntil(recorder, "END");
        // IDLE entries are removed first, so only the order BUFFER, START, END is compared.
        assertEquals("[BUFFER, START, END]", recorder.calls.toString().replace("IDLE, ", ""));
        // pause keeps the position for the next start
        player.pause();
        player.startPlay(base() + "/media/tone.wav");
        assertEquals(1000, player.getPosition());
        // after the end every position was reached
        player.seekto(500);
        assertEquals(500, player.getPosition());
        // A request for 3x is expected to come back as 2.0.
        assertEquals(2.0f, player.setSpeed(3f), 0f);
        player.release();
    }

    @Test
    public void anEmptyUrlEndsInOnError() throws Exception {
        Recorder recorder = new Recorder();
        MPlayer player = vodPlayer(recorder);
        player.startPlay("");
        runUntil(recorder, "error -1");
        player.release();
    }

    private static JSONObject token(String query) throws Exception {
        // The token parameter, after &token=, is Base64 of a JSON object. This splits it off,
        // decodes it and parses it.
        return new JSONObject(new String(Base64.getDecoder().decode(query.split("&token=")[1]), "UTF-8"));
    }

    @Test
    public void theStartReportGoesToTheLogHost() throws Exception {
        // Every /log answer now takes 4 s, longer than the 2 s that release is allowed below.
        reportDelay = 4000;
        MPlayer player = new MPlayer(RuntimeEnvironment.getApplication(), MPlayer.PLAYER_TYPE_VOD);
        player.setLogParam(new JSONObject().put("host", base() + "/log").put("s", "session").toString());
        String url = base() + "/media/tone.wav?x=1";
        player.startPlay(url);
        String query = reports.poll(10, TimeUnit.SECONDS);
        // The start report is expected to begin with k=92001 and id=Android and to carry
        // setLogParam's s value and bu=0.
        assertTrue(query, query.startsWith("k=92001&id=Android"));
        assertTrue(query, query.contains("&s=session&bu=0&"));
        JSONObject token = token(query);
        assertEquals(base() + "/log", token.getString("host"));
        assertEquals("media", token.getString("p"));
        assertEquals("127.0.0.1", token.getString("sd"));
        // fd is expected to hold the played URL without its ?x=1 query.
        assertEquals(base() + "/media/tone.wav", token.getString("fd"));
        // the next report does not wait for the slow one
        long start = System.nanoTime();
        player.release();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2));
    }

    @Test
    public void theSameDispatchUrlAgainKeepsTheSeekLimit() {
        MPlayer player = vodPlayer(new Recorder());
        String dispatch = base() + "/dispatch";
        player.startPlay(dispatch, "");
        ((VodPlayer) player.mPlayer).setMaxSeek(500);
        // new String gives an equal but distinct object, so the limit must survive a URL that
        // matches by content, not by identity.
        player.startPlay(new String(dispatch), "");
        assertEquals(500, ((VodPlayer) player.mPlayer).getMaxSeek());
        player.release();
    }

    @Test
    public void theDataReportThatReleaseSendsCarriesThePlayedTime() throws Exception {
        Recorder recorder = new Recorder();
        MPlayer player = vodPlayer(recorder);
        player.setLogParam(new JSONObject().put("host", base() + "/log").toString());
        player.startPlay(base() + "/media/tone.wav");
        runUntil(recorder, "END");
        // the report timer adds the played time each second
        Thread.sleep(1500);
        player.release();
        String query;
        do {
            query = reports.poll(10, TimeUnit.SECONDS);
        } while (!query.startsWith("k=92005&"));
        // tt is expected to equal the file's 1000 ms duration.
        assertEquals(1000, token(query).getInt("tt"));
    }
}
