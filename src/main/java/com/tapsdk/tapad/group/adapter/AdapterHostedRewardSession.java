package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

/**
 * A reward ad the network renders itself: show plays it over the activity.
 */
public interface AdapterHostedRewardSession extends AdapterRewardSession {
    void show(Activity activity);
}
