/*
 * Runs a reward ad load as a fallback chain. The composition root prepares a plan asynchronously,
 * and only then does the load read the plan's "routes" array. Each route gets its own callback,
 * and every step is posted to the main thread. A route that fails or has nothing usable posts the
 * next index. The shared finished flag lets exactly one outcome reach the listener: a success, a
 * no-fill after the last route, or a plan error.
 */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.log.TapADLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 广告加载器. A load asks the composition root for its plan, then tries the plan's routes in
 * order through each network's reward loader, on the main thread. The first route that loads a
 * hosted reward ad serves the load; a load reports one outcome, on the main thread.
 */
public final class DirichletAdNative {
    /**
     * Reported when the routes run out without a hosted ad, or when the plan has no routes.
     */
    public static final int NO_FILL = 200003;
    public static final String NO_FILL_MESSAGE = "无填充";

    private final Context context;

    DirichletAdNative(Context context) {
        this.context = context;
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
    }

    public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener) {
        // Each call gets its own RewardLoad, so concurrent loads share no routes or finished flag.
        final RewardLoad load = new RewardLoad(context, listener, ADAPTER_LOADERS);
        MediationCompositionRoot.getInstance().prepareLoad(context, request, AdType.RewardedAd,
                new MediationControlBridge.Callback() {
                    @Override
                    public void onReady(JSONObject plan) {
                        // optJSONArray gives null when "routes" is absent or is not an array;
                        // tryRoute then reports no fill.
                        load.start(plan.optJSONArray("routes"));
                    }

                    @Override
                    public void onError(int code, String message, Throwable error) {
                        // This passes through the same finished guard as route outcomes, so a plan
                        // error and a route result can never both reach the listener.
                        load.fail(code, message);
                    }
                });
    }

    /** Creates the reward loader of a route's network. */
    interface RewardLoaders {
        /**
         * May throw; tryRoute turns any throwable into a failure of that route.
         */
        AdapterRewardLoader create(AdNetworkType networkType) throws Exception;
    }

    /**
     * Instantiates the adapter class through its no-arg constructor. For the direct or unknown
     * network the class name is null, so Class.forName throws, and tryRoute moves on to the next
     * route.
     */
    private static final RewardLoaders ADAPTER_LOADERS = networkType -> (AdapterRewardLoader)
            Class.forName(rewardLoaderClassName(networkType)).getDeclaredConstructor().newInstance();

    /**
     * The adapter's reward loader for a network; the direct network has none.
     */
    private static String rewardLoaderClassName(AdNetworkType networkType) {
        switch (networkType) {
            case AD_CSJ:
                return "com.tapsdk.tapad.lib_csjadapter.TapCSJRewardedAdLoader";
            case AD_GDT:
                return "com.tapsdk.tapad.lib_gdtadapter.TapGDTRewardedAdLoader";
            case AD_BD:
                return "com.tapsdk.tapad.lib_bdadapter.TapBDRewardedAdLoader";
            default:
                return null;
        }
    }

    /**
     * One load over the routes of its plan.
     */
    static final class RewardLoad {
        private final Context context;
        private final RewardVideoAdListener listener;
        private final RewardLoaders loaders;
        /**
         * Route attempts and listener calls run on the main thread, whichever thread an adapter
         * answers on.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Set once, by whichever of succeed or fail runs first.
         */
        private final AtomicBoolean finished = new AtomicBoolean();
        private JSONArray routes;

        RewardLoad(Context context, RewardVideoAdListener listener, RewardLoaders loaders) {
            this.context = context;
            this.listener = listener;
            this.loaders = loaders;
        }

        void start(JSONArray planRoutes) {
            routes = planRoutes;
            // Posting instead of calling directly starts the first route on the main thread even
            // when the plan arrives on another thread.
            main.post(() -> tryRoute(0));
        }

        void tryRoute(int index) {
            // Stale posts that run after the outcome stop here.
            if (finished.get()) return;
            // For example, with two routes, index 2 ends the load with no fill.
            if (routes == null || index >= routes.length()) {
                fail(NO_FILL, NO_FILL_MESSAGE);
                return;
            }
            // Created before the try block so that a parse or creation error is routed through the
            // same callback and advances to the next route.
            RouteCallback callback = new RouteCallback(this, index);
            try {
                JSONObject route = routes.getJSONObject(index);
                AdapterRewardLoader loader = loaders.create(
                        AdNetworkType.getAdNetworkForValue(route.getInt("network_type")));
                // Routes load hosted ads only: the core renders no reward ad itself.
                AdapterRewardLoadRequest request = new AdapterRewardLoadRequest.Builder()
                        .setCommon(new AdapterLoadRequest.Builder()
                                .setPlacementId(route.getString("placement_id"))
                                .build())
                        .setSelfRendered(false)
                        .build();
                loader.load(context, request, callback);
            } catch (Throwable error) {
                // A code of -1 marks a local failure. The callback logs it and posts index + 1.
                callback.onFailure(-1, String.valueOf(error));
            }
        }

        void succeed(AdapterHostedRewardSession session) {
            // A hosted session that arrives after the outcome is destroyed, since no listener will
            // take it.
            if (!finished.compareAndSet(false, true)) {
                session.destroy();
                return;
            }
            final DirichletRewardVideoAd ad = new DirichletRewardVideoAd(session);
            main.post(() -> listener.onRewardVideoAdLoad(ad));
        }

        void fail(int code, String message) {
            // Only the first outcome is delivered; later calls do nothing.
            if (!finished.compareAndSet(false, true)) return;
            main.post(() -> listener.onError(code, message));
        }
    }

    /**
     * One route's answer; only its first counts, and extra or late sessions are destroyed.
     */
    private static final class RouteCallback implements AdapterLoadCallback<AdapterRewardSession> {
        private final RewardLoad load;
        private final int index;
        /**
         * Guards against a loader that answers a route twice.
         */
        private final AtomicBoolean answered = new AtomicBoolean();

        RouteCallback(RewardLoad load, int index) {
            this.load = load;
            this.index = index;
        }

        @Override
        public void onSuccess(List<AdapterRewardSession> sessions) {
            // True only for this route's first answer. Sessions from later answers are all
            // destroyed.
            boolean first = answered.compareAndSet(false, true);
            AdapterHostedRewardSession chosen = null;
            if (sessions != null) {
                for (AdapterRewardSession session : sessions) {
                    if (session == null) continue;
                    // Keeps the first non-null, valid, hosted session. For example, [non-hosted,
                    // hosted valid, hosted valid] destroys the first and the third sessions and
                    // keeps the second.
                    if (first && chosen == null && session instanceof AdapterHostedRewardSession && session.isValid()) {
                        chosen = (AdapterHostedRewardSession) session;
                    } else {
                        session.destroy();
                    }
                }
            }
            if (chosen != null) {
                load.succeed(chosen);
            } else if (first) {
                next("no hosted reward ad");
            }
        }

        @Override
        public void onFailure(int code, String message) {
            // A failure that comes after any earlier answer is ignored.
            if (answered.compareAndSet(false, true)) next(code + " " + message);
        }

        private void next(String reason) {
            TapADLogger.d("reward route " + index + " failed: " + reason);
            // Posted rather than called, so the next route starts on the main thread after this
            // callback returns.
            load.main.post(() -> load.tryRoute(index + 1));
        }
    }
}
