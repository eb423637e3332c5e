/*
 * Runs the BD adapter classes through AdapterRun. Init fails with -1 for a blank app id, a load
 * fails with 9999 after a failed init and with -1 for a blank placement, Utils.getSecondInfo puts
 * the second price under "ecpm", and a loaded session drives the sink through show, complete,
 * reward and close and is then no longer valid.
 */
package com.tapsdk.tapad.lib_bdadapter;

import com.tapsdk.tapad.AdapterRun;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TapBDAdapterTest {
    private final AdapterRun run = new AdapterRun();

    @Test
    public void initSucceedsForAnAppIdAndFailsForABlankOne() {
        // The key is empty in both calls; only the app id decides the result.
        assertEquals("failure -1", run.init(new TapBDManagerHolder(), " ", ""));
        assertEquals("success", run.init(new TapBDManagerHolder(), "e866cfb0", ""));
    }

    @Test
    public void rewardLoadFailsWithoutInitAndForABlankPlacement() {
        run.init(new TapBDManagerHolder(), "", "");
        // The init just before fails on its empty id, so the load reports 9999.
        assertEquals("failure 9999", run.load(new TapBDRewardedAdLoader(), "901121"));
        run.init(new TapBDManagerHolder(), "e866cfb0", "");
        assertEquals("failure -1", run.load(new TapBDRewardedAdLoader(), ""));
    }

    @Test
    public void aWonBidReportsTheSecondPrice() {
        // Of 1500 and 1200, the second value is what ends up under "ecpm", as a string.
        assertEquals("1200", Utils.getSecondInfo(1500, 1200).get("ecpm"));
    }

    @Test
    public void showDrivesTheSinkAndEndsTheSession() {
        run.init(new TapBDManagerHolder(), "e866cfb0", "");
        assertEquals("success 1", run.load(new TapBDRewardedAdLoader(), "901121"));
        assertTrue(run.session.isValid());
        // The reward carries the 10 coin from AdapterRun's request.
        assertEquals(Arrays.asList("show", "complete", "reward true 10 coin", "close"), run.show());
        assertFalse(run.session.isValid());

        run.load(new TapBDRewardedAdLoader(), "901121");
        run.session.destroy();
        assertFalse(run.session.isValid());
        // A session destroyed before showing gives no sink events at all.
        assertEquals(Arrays.asList(), run.show());
    }
}
