package com.tapsdk.tapad.internal.runtime;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The mediation runtime's one serial queue: settings projections, deferred adapter claims and
 * registry updates run here in order.
 */
public final class DirichletRuntime {
    private static final DirichletRuntime INSTANCE = new DirichletRuntime();
    private final Handler handler;

    private DirichletRuntime() {
        HandlerThread thread = new HandlerThread("dirichlet_runtime");
        thread.setDaemon(true);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    public boolean isOnRuntimeQueue() {
        return Looper.myLooper() == handler.getLooper();
    }

    /**
     * @return false when the queue no longer accepts work
     */
    public boolean runOnRuntimeQueue(Runnable task) {
        return handler.post(task);
    }
}
