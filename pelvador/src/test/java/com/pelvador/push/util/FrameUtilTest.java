/*
 * Checks the frame geometry and frame-dropping helpers. The fit tests scale a source frame to the
 * largest size that fits inside the view, centred: 1920x1080 in 1000x1000 scales by 1000/1920,
 * giving 1000x562.5 at y (1000-562.5)/2 = 218.75. The fill tests scale until the view is covered,
 * centred, with the overflow cropped.
 */
package com.pelvador.push.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameUtilTest {

    private static void assertRect(float x, float y, float w, float h, CGRectUtil.CGRect rect) {
        assertEquals(x, rect.x, 0.01f);
        assertEquals(y, rect.y, 0.01f);
        assertEquals(w, rect.width, 0.01f);
        assertEquals(h, rect.height, 0.01f);
    }

    @Test
    public void fitKeepsTheWholeFrameInside() {
        CGRectUtil.CGRect view = new CGRectUtil.CGRect(0, 0, 1000, 1000);
        assertRect(0, 218.75f, 1000, 562.5f, CGRectUtil.adjustFitScreenFrame(new CGRectUtil.CGRect(0, 0, 1920, 1080), view));
        assertRect(218.75f, 0, 562.5f, 1000, CGRectUtil.adjustFitScreenFrame(new CGRectUtil.CGRect(0, 0, 1080, 1920), view));
        CGRectUtil.CGRect moved = new CGRectUtil.CGRect(5, 5, 500, 500);
        // The view rect is written in place and returned, and its origin is reset: 5,5 becomes
        // 0,0.
        assertSame(moved, CGRectUtil.adjustFitScreenFrame(new CGRectUtil.CGRect(0, 0, 100, 100), moved));
        assertRect(0, 0, 500, 500, moved);
        // A view with zero width yields an all-zero rect rather than a centred one.
        assertRect(0, 0, 0, 0, CGRectUtil.adjustFitScreenFrame(new CGRectUtil.CGRect(0, 0, 100, 100), new CGRectUtil.CGRect(0, 0, 0, 10)));
    }

    @Test
    public void fillCoversTheViewAndCropsTheRest() {
        CGRectUtil.CGRect view = new CGRectUtil.CGRect(0, 0, 1000, 1000);
        // The fill scale is 1000/1080: 1920 becomes 1777.78, and x is (1000-1777.78)/2 = -388.89.
        assertRect(-388.89f, 0, 1777.78f, 1000, CGRectUtil.adjustFullScreenFrame(new CGRectUtil.CGRect(0, 0, 1920, 1080), view));
        assertRect(0, -388.89f, 1000, 1777.78f, CGRectUtil.adjustFullScreenFrame(new CGRectUtil.CGRect(0, 0, 1080, 1920), view));
        assertRect(0, 0, 1000, 1000, CGRectUtil.adjustFullScreenFrame(new CGRectUtil.CGRect(0, 0, 300, 300), view));
    }

    @Test
    public void framesAboveTheRateAreDroppedAndBelowItKept() throws InterruptedException {
        DropFrameUtil drop = new DropFrameUtil();
        // At 10 fps a frame is due at most every 100 ms, so three frames back to back exceed the
        // rate.
        drop.setVideoFps(10);
        drop.addFrameData();
        assertFalse(drop.isNeedDrop());
        drop.addFrameData();
        drop.addFrameData();
        assertTrue(drop.isNeedDrop());

        // Clears the frames counted so far, so the 400 ms gap below is measured from a fresh
        // start.
        drop.reset();
        drop.addFrameData();
        Thread.sleep(400);
        drop.addFrameData();
        assertFalse(drop.isNeedDrop());
    }
}
