/*
 * Applies subtitle settings from a Bundle to the TextView with id video_player_subtitle, which is
 * looked up once in the given activity's layout at construction.
 */
package com.obsalin.media;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obsalin.R;

public class VideoPlayerSubTitle {

    Activity activity;
    TextView subtitle;

    public VideoPlayerSubTitle(Activity activity) {
        this.activity = activity;
        subtitle = activity.findViewById(R.id.video_player_subtitle);
    }

    /**
     * Only keys with a non-empty value are applied, in a fixed order, so later keys can override
     * earlier ones: {text:"Hi", show:"0"} sets the text, makes it visible, then hides it. Any
     * "show" value other than "1" hides the subtitle. Colors go through Color.parseColor, and
     * fontsize is parsed as a float and passed to setTextSize, which uses sp.
     */
    public void adapter(Bundle bundle) {
        if (!bundle.getString("text", "").isEmpty()) {
            subtitle.setText(bundle.getString("text"));
            subtitle.setVisibility(View.VISIBLE);
        }
        if (!bundle.getString("show", "").isEmpty()) {
            if(bundle.getString("show").equals("1")) {
                subtitle.setVisibility(View.VISIBLE);
            }else {
                subtitle.setVisibility(View.GONE);
            }
        }
        if (!bundle.getString("color", "").isEmpty()) {
            try {
                int color = Color.parseColor(bundle.getString("color"));
                subtitle.setTextColor(color);
            } catch (IllegalArgumentException e) {
                // an unknown color leaves the current text color unchanged
            }
        }
        if (!bundle.getString("bgcolor", "").isEmpty()) {
            try {
                int bgcolor = Color.parseColor(bundle.getString("bgcolor"));
                subtitle.setBackgroundColor(bgcolor);
            } catch (IllegalArgumentException e) {
                // an unknown color leaves the current background unchanged
            }
        }
        if (!bundle.getString("fontsize", "").isEmpty()) {
            try {
                subtitle.setTextSize(Float.parseFloat(bundle.getString("fontsize")));
            } catch (NumberFormatException e) {
                // a non-numeric size leaves the current text size unchanged
            }
        }
    }

}
