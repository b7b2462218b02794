/*
 * Checks the play and subtitle calls from the main page. play sends its url to the Vitamio
 * VideoView on the main screen, and subtitle sets the text, visibility, colours and size of the
 * subtitle TextView. callBridge idles the main looper, so each posted call has run before the
 * asserts.
 */
package com.obsalin.media;

import static com.obsalin.media.VedioLiveActivityTest.callBridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obsalin.R;
import com.obsalin.core.ObsaLinActivity;

import io.vov.vitamio.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoAndSubtitleTest {
    private ObsaLinActivity app;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(ObsaLinActivity.class).setup().get();
    }

    @Test
    public void playFromThePagePlaysInTheVideoViewAndANewUrlReplacesIt() {
        VideoView video = app.findViewById(R.id.vitamio_surface_view);
        callBridge(app.webView, "{\"adapter\":\"play\",\"url\":\"http://127.0.0.1/a.mp4\"}");
        assertEquals("http://127.0.0.1/a.mp4", video.getVideoPath());
        assertTrue(video.isPlaying());
        // A second play replaces the path and keeps playing, through the player that the first
        // call created.
        callBridge(app.webView, "{\"adapter\":\"play\",\"url\":\"http://127.0.0.1/b.mp4\"}");
        assertEquals("http://127.0.0.1/b.mp4", video.getVideoPath());
        assertTrue(video.isPlaying());
    }

    @Test
    public void subtitleFromThePageChangesTheTextView() {
        TextView subtitle = app.findViewById(R.id.video_player_subtitle);
        // Colours are #RRGGBB strings, so #FF0000 is Color.RED and #0000FF is Color.BLUE; fontsize
        // 20 is read as sp.
        callBridge(app.webView, "{\"adapter\":\"subtitle\",\"text\":\"Hello\",\"color\":\"#FF0000\","
                + "\"bgcolor\":\"#0000FF\",\"fontsize\":\"20\"}");
        assertEquals("Hello", subtitle.getText().toString());
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals(Color.RED, subtitle.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) subtitle.getBackground()).getColor());
        float size = subtitle.getTextSize();
        // getTextSize is in pixels, so the expected value is 20 sp converted with the display
        // metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics()), size, 0.01f);

        // show "0" hides the view. A fontsize that is not a number leaves the size as it was, and
        // an absent text key leaves the text unchanged.
        callBridge(app.webView, "{\"adapter\":\"subtitle\",\"show\":\"0\",\"fontsize\":\"big\"}");
        assertEquals(View.GONE, subtitle.getVisibility());
        assertEquals(size, subtitle.getTextSize(), 0f);
        assertEquals("Hello", subtitle.getText().toString());

        // Unparsable colours keep the earlier red and blue. 30 sp is 1.5 times the earlier 20 sp,
        // so the pixel size scales by 1.5.
        callBridge(app.webView, "{\"adapter\":\"subtitle\",\"color\":\"reddish\",\"bgcolor\":\"bluish\",\"fontsize\":\"30\"}");
        assertEquals(Color.RED, subtitle.getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) subtitle.getBackground()).getColor());
        assertEquals(size * 1.5f, subtitle.getTextSize(), 0.01f);
    }
}
