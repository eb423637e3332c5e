/*
 * Robolectric tests of the core rules behind init and reward loads. checkArgs is checked against
 * each bad argument, InitCallbackGuard against a hand-run timer, and DirichletAdNative.RewardLoad
 * against a map of fake loaders. network fills loaders so that each fake records the placement id
 * it was asked for in asked and keeps its callback in callbacks; load then builds the route list
 * and reports, through the listener, either an error code or the ad. The tests read events, asked
 * and callbacks afterwards, and may answer a kept callback again to check that late answers count
 * for nothing.
 */
package com.tapsdk.tapad.group;

import android.app.Activity;
import android.os.Looper;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules init and reward loads rest on: argument checks, one init outcome, route order. */
@RunWith(RobolectricTestRunner.class)
public class DirichletCoreRulesTest {
    /**
     * Filled by every listener initListener makes, as "success" or "fail CODE", so a test can
     * compare the whole sequence.
     */
    private final List<String> events = new ArrayList<>();

    private DirichletSdk.InitListener initListener() {
        return new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                events.add("success");
            }

            @Override
            public void onInitFail(int code, String msg) {
                events.add("fail " + code);
            }
        };
    }

    private static DirichletAdConfig config(long id, String name, String key) {
        return new DirichletAdConfig.Builder().withMediaId(id).withMediaName(name).withMediaKey(key).build();
    }

    @Test
    public void checkArgsReportsEachBadArgumentToTheListener() {
        DirichletAdManager manager = DirichletAdManager.get();
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertFalse(manager.checkArgs(null, config(1, "n", "k"), initListener()));
        assertFalse(manager.checkArgs(app, null, initListener()));
        assertFalse(manager.checkArgs(app, config(0, "n", "k"), initListener()));
        assertFalse(manager.checkArgs(app, config(1, " ", "k"), initListener()));
        assertFalse(manager.checkArgs(app, config(1, "n", null), initListener()));
        // This bad call has a null listener, so it fails without adding to events; that is why
        // five failures are expected, not six.
        assertFalse(manager.checkArgs(app, config(-1, "n", "k"), null));
        // Every bad argument reports the same code, -9661.
        assertEquals(Collections.nCopies(5, "fail -9661"), events);
        // A valid config passes and reports nothing, leaving the count at five.
        assertTrue(manager.checkArgs(app, config(1, "n", "k"), initListener()));
        assertEquals(5, events.size());
    }

    /** A timer the test runs by hand. */
    private static final class ManualTimer implements InitCallbackGuard.Timer {
        long now;
        final List<Runnable> scheduled = new ArrayList<>();

        @Override
        public long now() {
            return now;
        }

        @Override
        public void schedule(Runnable task, long delayMs) {
            scheduled.add(task);
        }

        @Override
        public void cancel(Runnable task) {
            scheduled.remove(task);
        }
    }

    @Test
    public void initOutcomeIsReportedOnceAndTimeoutMakesLaterResultsLate() {
        ManualTimer timer = new ManualTimer();
        InitCallbackGuard timedOut = new InitCallbackGuard(initListener(), 1000, timer);
        // Running the queued task plays the timeout: the guard reports TIMEOUT_CODE, and the
        // success and failure that follow are dropped.
        timer.scheduled.get(0).run();
        timedOut.onInitSuccess();
        timedOut.onInitFail(5, "late");
        assertEquals(Arrays.asList("fail " + InitCallbackGuard.TIMEOUT_CODE), events);

        events.clear();
        InitCallbackGuard succeeded = new InitCallbackGuard(initListener(), 1000, timer);
        succeeded.onInitSuccess();
        // The list is shared with the first guard, so this check needs both guards' tasks gone: an
        // outcome leaves no timeout waiting.
        assertTrue(timer.scheduled.isEmpty());
        succeeded.onInitFail(5, "late");
        succeeded.onInitSuccess();
        assertEquals(Arrays.asList("success"), events);

        // A zero timeout schedules nothing.
        new InitCallbackGuard(initListener(), 0, timer);
        assertTrue(timer.scheduled.isEmpty());
    }

    /** A hosted reward session that keeps what is done to it. */
    private static class FakeSession implements AdapterHostedRewardSession {
        boolean destroyed;

        @Override
        public void setEventSink(AdapterAdEventSink sink) {
        }

        @Override
        public boolean isValid() {
            return !destroyed;
        }

        @Override
        public void destroy() {
            destroyed = true;
        }

        @Override
        public long getPrice() {
            return 0;
        }

        @Override
        public Map<String, Object> getMetadata() {
            return Collections.emptyMap();
        }

        @Override
        public void sendWin(long secondPrice, long ownPrice, String awardedTo) {
        }

        @Override
        public void sendLoss(long winnerPrice, String reason, String winnerBidder) {
        }

        @Override
        public void show(Activity activity) {
        }
    }

    /**
     * Read by load through loaders::get, so a network with no entry, such as TAP in the route
     * test, has no loader.
     */
    private final Map<AdNetworkType, AdapterRewardLoader> loaders = new EnumMap<>(AdNetworkType.class);
    /**
     * Placement ids in the order the loaders were called.
     */
    private final List<String> asked = new ArrayList<>();
    /**
     * Every callback a loader got, kept so a test can answer it again after the load.
     */
    private final List<AdapterLoadCallback<AdapterRewardSession>> callbacks = new ArrayList<>();

    /**
     * A network whose loader answers with the given sessions (none: an empty success), fails for
     * a null array, or keeps its callback unanswered for a single null session.
     */
    private void network(AdNetworkType type, AdapterRewardSession... sessions) {
        // The id and callback are recorded before any answer, so even a route left silent shows up
        // in asked and callbacks.
        loaders.put(type, (context, request, callback) -> {
            asked.add(request.getCommon().getPlacementId());
            callbacks.add(callback);
            if (sessions == null) callback.onFailure(9, "no ad");
            else if (sessions.length > 0 && sessions[0] == null) return;
            else callback.onSuccess(Arrays.asList(sessions));
        });
    }

    private List<Object> load(AdNetworkType... routeNetworks) throws Exception {
        List<Object> outcomes = new ArrayList<>();
        JSONArray routes = new JSONArray();
        for (AdNetworkType type : routeNetworks) {
            // Each route's placement id is the network's name, so asked reads as names such as
            // "BD".
            routes.put(new JSONObject().put("network_type", type.getValue()).put("placement_id", type.getName()));
        }
        DirichletAdNative.RewardLoad load = new DirichletAdNative.RewardLoad(RuntimeEnvironment.getApplication(),
                new DirichletAdNative.RewardVideoAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        outcomes.add(code);
                    }

                    @Override
                    public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                        outcomes.add(ad);
                    }
                }, loaders::get);
        load.start(routes);
        // Idling lets results posted to the main looper reach outcomes before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return outcomes;
    }

    @Test
    public void routesAreTriedInOrderUntilOneLoadsAHostedAd() throws Exception {
        FakeSession gdtAd = new FakeSession();
        // Cast to the array type so null is the whole array, which makes the loader fail, not a
        // single null session.
        network(AdNetworkType.AD_CSJ, (AdapterRewardSession[]) null);
        network(AdNetworkType.AD_GDT, gdtAd);
        network(AdNetworkType.AD_BD);
        // BD (empty success), TAP (no reward loader), CSJ (failure), then GDT serves.
        List<Object> outcomes = load(AdNetworkType.AD_BD, AdNetworkType.AD_TAP, AdNetworkType.AD_CSJ,
                AdNetworkType.AD_GDT, AdNetworkType.AD_BD);
        // TAP is missing because it has no loader, and the second BD is never asked because GDT
        // served first.
        assertEquals(Arrays.asList("BD", "CSJ", "GDT"), asked);
        assertEquals(1, outcomes.size());
        // Exactly one outcome arrives, and the hosted ad it wraps is still valid.
        assertTrue(((DirichletRewardVideoAd) outcomes.get(0)).isValid());

        asked.clear();
        // When every route fails or comes back empty, and when there are no routes at all, a
        // single NO_FILL is reported.
        assertEquals(Arrays.<Object>asList(DirichletAdNative.NO_FILL), load(AdNetworkType.AD_CSJ, AdNetworkType.AD_BD));
        assertEquals(Arrays.<Object>asList(DirichletAdNative.NO_FILL), load());
    }

    @Test
    public void onlyTheFirstOutcomeOfALoadCounts() throws Exception {
        FakeSession first = new FakeSession();
        FakeSession extra = new FakeSession();
        FakeSession late = new FakeSession();
        // CSJ answers two sessions at once: the first is kept and the extra one is destroyed.
        network(AdNetworkType.AD_CSJ, first, extra);
        network(AdNetworkType.AD_GDT, new FakeSession());
        List<Object> outcomes = load(AdNetworkType.AD_CSJ, AdNetworkType.AD_GDT);
        // Answering CSJ's callback again after its success: the new session is destroyed and the
        // failure ignored, and GDT is never asked.
        callbacks.get(0).onSuccess(Collections.singletonList(late));
        callbacks.get(0).onFailure(9, "after success");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, outcomes.size());
        assertEquals(Arrays.asList("CSJ"), asked);
        assertFalse(first.destroyed);
        assertTrue(extra.destroyed && late.destroyed);

        // A route still loading when its failure and a success both arrive: the failure counts.
        FakeSession tooLate = new FakeSession();
        // A single null session keeps BD's callback unanswered, so the test answers it by hand
        // below.
        network(AdNetworkType.AD_BD, (AdapterRewardSession) null);
        outcomes = load(AdNetworkType.AD_BD);
        // The last kept callback is BD's, since this load adds one.
        callbacks.get(callbacks.size() - 1).onFailure(9, "no ad");
        callbacks.get(callbacks.size() - 1).onSuccess(Collections.singletonList(tooLate));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.<Object>asList(DirichletAdNative.NO_FILL), outcomes);
        assertTrue(tooLate.destroyed);
    }
}
