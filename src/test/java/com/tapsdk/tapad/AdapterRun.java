/*
 * Test helper that plays the mediation core's part against one adapter and turns each callback
 * into a short string. init and load pass anonymous callbacks that append to the shared events
 * list, then outcomes drains the main looper, joins what was recorded and clears the list. load
 * keeps the first returned session in the public session field, and show uses it: show attaches a
 * recording sink, shows the session and returns the sink's events. Calls go init, load, show,
 * since session stays null until a load succeeds.
 */
package com.tapsdk.tapad;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Drives an adapter as the mediation core does and writes down what it answers. */
public final class AdapterRun {
    /**
     * A real activity built through Robolectric's lifecycle, used as the context for init, load
     * and show alike.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * One list shared by all three calls; outcomes and show clear it, so each call reports only
     * the callbacks it caused.
     */
    public final List<String> events = new ArrayList<>();
    public AdapterHostedRewardSession session;

    /** "success" or "failure CODE" (every outcome, comma-separated). */
    public String init(AdapterInitializer holder, String appId, String appKey) {
        holder.initialize(activity, new AdapterInitConfig.Builder().setMediaId(appId).setMediaKey(appKey).build(),
                new AdapterInitCallback() {
                    @Override
                    public void onSuccess() {
                        events.add("success");
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        events.add("failure " + code);
                    }
                });
        return outcomes();
    }

    /** "success N" (the first session kept) or "failure CODE". */
    public String load(AdapterRewardLoader loader, String placementId) {
        AdapterRewardLoadRequest request = new AdapterRewardLoadRequest.Builder()
                .setCommon(new AdapterLoadRequest.Builder().setPlacementId(placementId).build())
                .setReward(10, "coin")
                .build();
        loader.load(activity, request, new AdapterLoadCallback<AdapterRewardSession>() {
            @Override
            public void onSuccess(List<AdapterRewardSession> sessions) {
                // Only the first session is kept, cast to the hosted type that show needs, while
                // the count still records how many came back: two sessions give "success 2".
                session = (AdapterHostedRewardSession) sessions.get(0);
                events.add("success " + sessions.size());
            }

            @Override
            public void onFailure(int code, String message) {
                events.add("failure " + code);
            }
        });
        return outcomes();
    }

    /** The sink events of showing the loaded session. */
    public List<String> show() {
        // Clearing first drops anything left over from load, so the list holds only sink events.
        events.clear();
        session.setEventSink(new AdapterAdEventSink() {
            @Override
            public void onShow(View view) {
                events.add("show");
            }

            @Override
            public void onVideoComplete(long durationMs) {
                events.add("complete");
            }

            @Override
            public void onRewardVerify(boolean verified, int amount, String name, int errorCode, String errorMessage) {
                events.add("reward " + verified + " " + amount + " " + name);
            }

            @Override
            public void onClose() {
                events.add("close");
            }
        });
        session.show(activity);
        // Idling lets sink calls the adapter posts to the main looper arrive before returning; the
        // list returned is the live field, so a later call changes it.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private String outcomes() {
        // Idling before reading counts callbacks posted to the main looper as well as direct ones;
        // a success followed by a failure reads "success,failure 9".
        shadowOf(Looper.getMainLooper()).idle();
        String outcomes = String.join(",", events);
        events.clear();
        return outcomes;
    }
}
