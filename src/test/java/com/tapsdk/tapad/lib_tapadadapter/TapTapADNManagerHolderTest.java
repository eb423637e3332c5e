/*
 * Checks that TapTapADNManagerHolder's init succeeds for media id "1000" with a key, and fails
 * with 3001 for id "0" or a blank key.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import com.tapsdk.tapad.AdapterRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TapTapADNManagerHolderTest {
    private final AdapterRun run = new AdapterRun();

    @Test
    public void initSucceedsForAMediaIdAndKeyAndFailsOtherwise() {
        assertEquals("success", run.init(new TapTapADNManagerHolder(), "1000", "media-key"));
        assertEquals("failure 3001", run.init(new TapTapADNManagerHolder(), "0", "media-key"));
        assertEquals("failure 3001", run.init(new TapTapADNManagerHolder(), "1000", " "));
    }
}
