package com.pelvador.example;

import com.pelvador.player.Constants;
import com.pelvador.player.MPlayer;
import com.pelvador.player.VHPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK's example, run under Robolectric (see README):
 * mvn -q test -Prun -Dtest=PlayerExample -Ddispatch=URL -Ddefaults=JSON [-Dseconds=N]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void live() throws InterruptedException {
        MPlayer player = new MPlayer(RuntimeEnvironment.getApplication(), MPlayer.PLAYER_TYPE_LIVE);
        player.setListener(new VHPlayerListener() {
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
        });
        player.startPlay(System.getProperty("dispatch", ""), System.getProperty("defaults", ""));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        System.out.println("playing " + player.currentUrl + ", buffer " + player.getRealityBufferTime() + " s");
        player.release();
    }
}
