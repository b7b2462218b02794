/*
 * Runs the player in live or on-demand mode under Robolectric, printing each state change, event
 * and error it reports. Both tests build a player on the test application, attach the shared
 * printing listener and start it. They then pump the main looper for the requested time and print
 * a final reading before releasing the player. The live test needs a dispatch address and a JSON
 * of defaults, and the on-demand test needs a media URL, all as system properties.
 */
package com.pelvador.example;

import android.os.Looper;

import com.pelvador.player.Constants;
import com.pelvador.player.MPlayer;
import com.pelvador.player.VHPlayerListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The SDK's example, run under Robolectric (see README):
 * mvn -q test -Prun -Dtest=PlayerExample#live -Ddispatch=URL -Ddefaults=JSON [-Dseconds=N]
 * mvn -q test -Prun -Dtest=PlayerExample#vod -Durl=URL [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Shared by both tests; the 'what' code of an error is not printed.
     */
    private static final VHPlayerListener PRINTER = new VHPlayerListener() {
        @Override
        public void onStateChanged(Constants.State state) {
            System.out.println("state " + state);
        }

        @Override
        public void onEvent(int code, String msg) {
            System.out.println("event " + code + " " + msg);
        }

        @Override
        public void onError(int type, int what, String errorMsg) {
            System.out.println("error " + type + " " + errorMsg);
        }
    };

    /**
     * Runs for the seconds property, default 3, so -Dseconds=5 gives 5000 ms. Each pass runs the
     * main-looper tasks due in the next 20 ms of looper time, then sleeps 20 ms of real time so
     * background threads can work.
     */
    private static void runFor() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void live() throws InterruptedException {
        MPlayer player = new MPlayer(RuntimeEnvironment.getApplication(), MPlayer.PLAYER_TYPE_LIVE);
        player.setListener(PRINTER);
        // Missing properties become empty strings rather than null.
        player.startPlay(System.getProperty("dispatch", ""), System.getProperty("defaults", ""));
        runFor();
        // Read after the looper has run, so this reflects the URL and buffer reached during the
        // run.
        System.out.println("playing " + player.currentUrl + ", buffer " + player.getRealityBufferTime() + " s");
        player.release();
    }

    @Test
    public void vod() throws InterruptedException {
        MPlayer player = new MPlayer(RuntimeEnvironment.getApplication(), MPlayer.PLAYER_TYPE_VOD);
        player.setListener(PRINTER);
        player.startPlay(System.getProperty("url", ""));
        runFor();
        System.out.println("position " + player.getPosition() + " of " + player.getDuration() + " ms");
        player.release();
    }
}
