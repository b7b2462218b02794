/*
 * Robolectric tests of the live MPlayer against a local HTTP server that stands in for the
 * dispatch service. Each test starts the player on the server's URL and waits, through a Recorder,
 * for the listener calls it expects. The server answers only a query equal to QUERY, using the
 * current body and status fields, so a test sets those fields before it starts the player.
 */
package com.pelvador.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LivePlayTest {
    /**
     * Two rtmp_url entries, same and 720p, and one hls_domainname entry, 480p. The tests expect
     * same by default, 720p after a definition change, and 480p when HLS is chosen.
     */
    static final String DISPATCH = "{\"rtmp_url\":{\"same\":\"rtmp://127.0.0.1/live/same\",\"720p\":\"rtmp://127.0.0.1/live/720\"},"
            + "\"hls_domainname\":{\"480p\":\"http://127.0.0.1/live/480.m3u8\"}}";

    /** Records what reaches the player's listener, in order. */
    public static class Recorder implements VHPlayerListener {
        /**
         * Entries look like START, -260:same or error 4, so tests compare them as plain strings.
         */
        public final List<String> calls = new ArrayList<>();

        @Override public void onStateChanged(Constants.State state) { calls.add(state.name()); }
        @Override public void onEvent(int code, String msg) { calls.add(code + ":" + msg); }
        @Override public void onError(int type, int what, String errorMsg) { calls.add("error " + type); }

        /** Runs the main looper until a call equal to wanted arrives, for at most 10 s. */
        public void await(String wanted) throws InterruptedException {
            for (int i = 0; i < 1000 && !calls.contains(wanted); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // On a timeout the message lists every call seen, which shows what arrived instead.
            assertTrue(wanted + " not in " + calls, calls.contains(wanted));
        }
    }

    /** A long token, as dispatch URLs carry. */
    static final String QUERY = "token=" + new String(new char[300]).replace('\0', 't');

    private HttpServer server;
    private String body = DISPATCH;
    private int status = 200;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void serveDispatch() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dispatch", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Any other query gets 404 whatever status holds, so the tests also check that the
            // player sends the query, long token included, unchanged.
            exchange.sendResponseHeaders(QUERY.equals(exchange.getRequestURI().getQuery()) ? status : 404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String dispatchUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dispatch?" + QUERY;
    }

    private MPlayer livePlayer(Recorder recorder) {
        MPlayer player = new MPlayer(context, MPlayer.PLAYER_TYPE_LIVE);
        player.setListener(recorder);
        return player;
    }

    @Test
    public void dispatchPicksTheUrlAndThePlayerStarts() throws Exception {
        Recorder recorder = new Recorder();
        MPlayer player = livePlayer(recorder);
        player.startPlay(dispatchUrl(), "");
        recorder.await("START");
        // Expected order: event -261 carrying the rtmp_url keys same,720p, then -260 carrying the
        // one taken, then START, BUFFER and START again.
        assertEquals("[-261:same,720p, -260:same, START, BUFFER, START]", recorder.calls.toString());
        assertEquals("rtmp://127.0.0.1/live/same", player.currentUrl);
        assertTrue(player.isPlaying());
        assertEquals(6, player.getRealityBufferTime());

        // a new definition while playing stops and dispatches again
        recorder.calls.clear();
        // A change while playing is expected to give STOP first, then -260:720p, then a new START
        // on the 720 URL.
        player.setDefinition(Constants.Rate.DPI_XHD);
        recorder.await("-260:720p");
        recorder.await("START");
        assertEquals("rtmp://127.0.0.1/live/720", player.currentUrl);
        assertEquals("STOP", recorder.calls.get(0));

        player.stop();
        recorder.await("STOP");
        assertTrue(player.resumeAble());
        player.release();
        assertTrue(!player.resumeAble());
    }

    @Test
    public void aFailingDispatchServerFallsBackToTheDefaultUrls() throws Exception {
        status = 500;
        Recorder recorder = new Recorder();
        MPlayer player = livePlayer(recorder);
        // Status 500 makes the dispatch request fail. The second startPlay argument, the same
        // JSON, is then expected to serve as the fallback, and with HLS chosen the player plays
        // its 480p entry.
        player.setStreamType(Constants.Rate.HLS_URL);
        player.startPlay(dispatchUrl(), DISPATCH);
        recorder.await("START");
        assertEquals("http://127.0.0.1/live/480.m3u8", player.currentUrl);
        assertTrue(recorder.calls.contains("-261:480p"));
    }

    @Test
    public void aUrlTheEngineRefusesEndsInOnError() throws Exception {
        // A URL with no scheme: dispatch succeeds, but the player is expected to report
        // ERROR_CONNECT and not to be playing.
        body = "{\"rtmp_url\":{\"same\":\"127.0.0.1/live\"}}";
        Recorder recorder = new Recorder();
        MPlayer player = livePlayer(recorder);
        player.startPlay(dispatchUrl(), "");
        recorder.await("error " + Constants.ErrorCode.ERROR_CONNECT);
        assertTrue(!player.isPlaying());
    }

    @Test
    public void unusableDispatchDataIsAnError() throws Exception {
        // A body that is not JSON is expected to give the same ERROR_CONNECT as a refused URL.
        body = "not json";
        Recorder recorder = new Recorder();
        livePlayer(recorder).startPlay(dispatchUrl(), "");
        recorder.await("error " + Constants.ErrorCode.ERROR_CONNECT);
    }
}
