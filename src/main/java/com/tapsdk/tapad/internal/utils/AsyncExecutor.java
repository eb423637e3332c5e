package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's IO pool and its way to the main thread.
 */
public final class AsyncExecutor {
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            4, 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(64), task -> {
                Thread thread = new Thread(task, "dirichlet_io_" + THREAD_COUNT.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });

    static {
        IO.allowCoreThreadTimeOut(true);
    }
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AsyncExecutor() {
    }

    /**
     * @return false when the pool refused the task (its queue is full)
     */
    public static boolean tryExecuteIO(Runnable task) {
        try {
            IO.execute(task);
            return true;
        } catch (RejectedExecutionException rejected) {
            return false;
        }
    }

    /**
     * Always posted, so the task runs after the caller's current work even on the main thread.
     */
    public static void runOnMain(Runnable task) {
        MAIN.post(task);
    }
}
