package com.obsalin.core;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A full-screen window does not resize its content for the soft keyboard (Android issue 5497):
 * this sizes the content to the visible height whenever that changes.
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private final FrameLayout.LayoutParams frameLayoutParams;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        if (usableHeightNow != usableHeightPrevious && usableHeightNow > 0) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            // more than a quarter of the screen hidden: the keyboard is up
            if (usableHeightSansKeyboard - usableHeightNow > usableHeightSansKeyboard / 4) {
                frameLayoutParams.height = usableHeightNow;
            } else {
                frameLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
