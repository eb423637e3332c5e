// Stand-in for the 4399 anti-addiction (compliance) SDK: no network and no dialogs. Init checks
// the game id it is given and reports a user built from it; release ends the session.
package com.m3839.sdk.single;

import android.app.Activity;
import android.util.Log;

import java.util.UUID;

public final class UnionFcmSDK {
    private static final String TAG = "UnionFcmSDK";
    public static final int CODE_PARAM_ERROR = 2001;
    public static final int CODE_NO_ACTIVITY = 2002;

    private static UnionFcmUser currentUser;

    private UnionFcmSDK() {
    }

    public static synchronized void init(Activity activity, UnionFcmParam param, UnionV2FcmListener listener) {
        if (activity == null) {
            listener.onFailed(CODE_NO_ACTIVITY, "activity is null");
            return;
        }
        String gameId = param == null ? null : param.getGameId();
        if (gameId == null || gameId.trim().isEmpty()) {
            listener.onFailed(CODE_PARAM_ERROR, "gameId is empty");
            return;
        }
        if (currentUser == null) {
            String userId = UUID.nameUUIDFromBytes((activity.getPackageName() + "/" + gameId).getBytes()).toString();
            currentUser = new UnionFcmUser(userId, "player_" + userId.substring(0, 8), "adult", UUID.randomUUID().toString());
        }
        listener.onSucceed(currentUser);
    }

    public static synchronized void releaseSDK() {
        Log.i(TAG, "released");
        currentUser = null;
    }

    public static synchronized boolean isInitialized() {
        return currentUser != null;
    }
}
