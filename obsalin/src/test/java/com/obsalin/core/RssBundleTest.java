/*
 * Checks RssBundle's JSON conversion both ways. Page arguments keep their JSON types in the
 * Bundle, unparsable text becomes an onError event, and events are written back as JSON.
 */
package com.obsalin.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssBundleTest {

    @Test
    public void pageArgumentsKeepTheirTypes() {
        RssBundle args = new RssBundle().parseJson(
                "{\"adapter\":\"live\",\"n\":3,\"big\":12345678901,\"d\":1.5,\"mute\":false,\"o\":{\"a\":1}}");
        Bundle b = args.getBundle();
        assertEquals("live", args.getString("adapter"));
        assertEquals(3, b.getInt("n"));
        // 12345678901 exceeds the int range, so it is read back as a long, while 3 fits and comes
        // back through getInt.
        assertEquals(12345678901L, b.getLong("big"));
        assertEquals(1.5, b.getDouble("d"), 0);
        assertFalse(b.getBoolean("mute", true));
        // A nested object is kept as its JSON text.
        assertEquals("{\"a\":1}", args.getString("o"));
        // a number is no String
        assertEquals("", args.getString("n"));
    }

    @Test
    public void badJsonGivesOnError() {
        // The event name given to the constructor does not survive the failed parse: only the
        // adapter and error keys remain, two in all.
        RssBundle args = new RssBundle("live").parseJson("{not json");
        assertEquals("onError", args.getString("adapter"));
        assertTrue(args.has("error"));
        assertEquals(2, args.getBundle().size());
    }

    @Test
    public void eventsAreWrittenAsJson() {
        // onStart replaces the earlier adapter name and drops the k key, leaving only the onStart
        // event.
        assertEquals("{\"adapter\":\"onStart\"}", new RssBundle("x").keyvalue("k", "v").onStart().toJson());
        String json = new RssBundle().onProgress(50).toJson();
        // The progress 50 is written as the string "50", not as a number.
        assertTrue(json, json.contains("\"adapter\":\"onProgress\"") && json.contains("\"progress\":\"50\""));
        assertEquals("{\"adapter\":\"onError\",\"error\":\"lost\"}", new RssBundle().onError("lost").toJson());
    }
}
