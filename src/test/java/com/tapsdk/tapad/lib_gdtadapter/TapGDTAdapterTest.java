/*
 * Runs the GDT adapter classes through AdapterRun. Init fails with 9999 for a blank app id and,
 * once it succeeds, the pinned partner version equals the actual one; a load fails with 9999 after
 * a failed init and with 4001 for a blank placement; a loaded session drives the sink through
 * show, complete, reward and close and then stops being valid.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import com.tapsdk.tapad.AdapterRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TapGDTAdapterTest {
    private final AdapterRun run = new AdapterRun();

    @Test
    public void initSucceedsForAnAppIdAndFailsForABlankOne() {
        assertEquals("failure 9999", run.init(new TapGDTManagerHolder(), " ", ""));
        assertEquals("success", run.init(new TapGDTManagerHolder(), "1109", ""));
        assertEquals(TapGDTManagerHolder.dirichletPinnedPartnerVersion(), TapGDTManagerHolder.dirichletActualPartnerVersion());
    }

    @Test
    public void rewardLoadFailsWithoutInitAndForABlankPlacement() {
        run.init(new TapGDTManagerHolder(), "", "");
        // The init just before fails on its empty id, so the load reports 9999.
        assertEquals("failure 9999", run.load(new TapGDTRewardedAdLoader(), "901121"));
        run.init(new TapGDTManagerHolder(), "1109", "");
        assertEquals("failure 4001", run.load(new TapGDTRewardedAdLoader(), ""));
    }

    @Test
    public void showDrivesTheSinkAndEndsTheSession() {
        run.init(new TapGDTManagerHolder(), "1109", "");
        assertEquals("success 1", run.load(new TapGDTRewardedAdLoader(), "901121"));
        assertTrue(run.session.isValid());
        // The reward carries the 10 coin from AdapterRun's request.
        assertEquals(Arrays.asList("show", "complete", "reward true 10 coin", "close"), run.show());
        assertFalse(run.session.isValid());

        run.load(new TapGDTRewardedAdLoader(), "901121");
        run.session.destroy();
        assertFalse(run.session.isValid());
        // A session destroyed before showing gives no sink events at all.
        assertEquals(Arrays.asList(), run.show());
    }
}
