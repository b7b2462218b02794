/*
 * Feeds audio and video through PelvadorLiveObs in the engine's place and checks that they reach a
 * VHVideoPlayerView shown in an activity and an AudioTrack under Robolectric's shadow. The single
 * test goes in order: audio format event, PCM, a video frame with a screenshot pending, release
 * and re-init, then the watermark.
 */
package com.pelvador.player.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.view.View;

import com.pelvador.jni.PelvadorLiveObs;
import com.pelvador.player.stream.play.impl.VHAudioPlayer;
import com.pelvador.player.stream.play.impl.VHVideoPlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LiveRenderingTest {

    @Test
    public void framesAndAudioFromTheEngineReachTheViewAndTheAudioTrack() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        VHVideoPlayerView view = new VHVideoPlayerView(activity);
        activity.setContentView(view);
        VHAudioPlayer audio = new VHAudioPlayer();
        LivePlayer player = new LivePlayer.Builder().videoPlayer(view).audioPlayer(audio).build();
        PelvadorLiveObs obs = new PelvadorLiveObs(player);

        final List<byte[]> written = new ArrayList<>();
        // Robolectric reports each AudioTrack write here, so the bytes given to onRawAudio can be
        // compared with what the track got.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        // The format arrives as JSON, 16-bit mono at 44100 Hz, and is expected to make the audio
        // player ready.
        obs.onEvent(PelvadorLiveObs.INFO_Decoded_Audio, "{\"bitsPerSample\":16,\"numOfChannels\":1,\"samplesPerSecond\":44100}");
        assertTrue(audio.isReady());
        byte[] pcm = {1, 2, 3, 4};
        assertEquals(1, obs.onRawAudio(pcm, pcm.length));
        assertArrayEquals(pcm, written.get(0));
        // a format the device cannot play leaves the player not ready
        assertFalse(new VHAudioPlayer().init(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_AC3));

        final Bitmap[] shot = new Bitmap[1];
        // The screenshot is asked for before any frame has arrived. The bitmap is expected only
        // after a frame and a main-looper idle.
        view.takeVideoScreenshot(bitmap -> shot[0] = bitmap);
        // Sized as width*height*3/2 for an 8x4 frame: 48 bytes.
        byte[] frame = new byte[8 * 4 * 3 / 2];
        obs.onRawVideo(frame, frame.length, 8, 4);
        assertTrue(view.isReady());
        ShadowLooper.idleMainLooper();
        assertNotNull(shot[0]);
        // a released view takes frames again
        view.release();
        assertTrue(view.init(8, 4));

        view.setWaterMark(new ColorDrawable(Color.RED));
        // Child 1 of the view holds the watermark: visible with a drawable, gone with null.
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
        view.setWaterMark(null);
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
    }
}
