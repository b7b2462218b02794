package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Vitamio video player, which no registry serves (see README): only what the app calls. The playback controls, with none here.
 */
public class MediaController extends FrameLayout {

    public MediaController(Context context) {
        super(context);
    }
}
