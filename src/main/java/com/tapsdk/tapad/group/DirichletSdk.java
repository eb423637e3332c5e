/*
 * Starts SDK initialization and forwards global media settings and version values. The debug flag
 * from the config turns diagnostics on or off first. The caller's listener is wrapped so its
 * callbacks run on the main thread, and the arguments are checked. An InitCallbackGuard, timed by
 * a main-looper Handler and elapsed realtime, becomes the single path for every outcome. The
 * application context is stored and the reward capsule bridge is set up on the calling thread.
 * Device id and composition root setup then run as an IO task, with the guard passed on as the
 * composition root's listener.
 */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.RewardCapsuleProcessBridge;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.internal.utils.GUIDHelper;

/**
 * 广告聚合sdk
 */
public final class DirichletSdk {

    private DirichletSdk() {
    }

    public static String getVersionName() {
        return "5.3.0.4";
    }

    /**
     * SDK 定义需要初始化的接口。
     */
    public interface InitListener {

        /**
         * SDK 初始化成功。
         */
        void onInitSuccess();

        /**
         * SDK 初始化失败。
         *
         * @param code 异常代码
         * @param msg  异常描述
         */
        void onInitFail(int code, String msg);
    }

    public static void init(Context context, DirichletAdConfig adConfig, final InitListener listener) {
        if (adConfig != null) {
            // Set before the guard is built, because the guard's constructor already emits the
            // start event and that event should follow this flag.
            SdkDiagnostics.setEnabled(adConfig.mIsDebug);
        }
        // Wrapped before checkArgs, so any callback that checkArgs makes on this listener also
        // lands on the main thread.
        final InitListener mainListener = onMainThread(listener);
        if (DirichletAdManager.get().checkArgs(context, adConfig, mainListener)) {
            // Timeout tasks run on the main looper, and cancel can only remove them if it receives
            // the same Runnable instance that was scheduled.
            final Handler handler = new Handler(Looper.getMainLooper());
            final InitCallbackGuard guard = new InitCallbackGuard(
                mainListener,
                adConfig.initTimeoutMs,
                new InitCallbackGuard.Timer() {
                    @Override
                    public long now() {
                        // Elapsed realtime does not jump when the wall clock changes, so timeouts
                        // and logged durations stay consistent.
                        return SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void schedule(Runnable task, long delayMs) {
                        handler.postDelayed(task, delayMs);
                    }

                    @Override
                    public void cancel(Runnable task) {
                        handler.removeCallbacks(task);
                    }
                }
            );
            AppContextHolder.init(context);
            // Failing through the guard rather than the listener cancels the pending timeout and
            // keeps the outcome to a single report.
            if (AppContextHolder.appContext == null) {
                guard.onInitFail(-1,
                        "请使用 application context 初始化");
                return;
            }
            // 初始化奖励胶囊进程桥
            final Context applicationContext = AppContextHolder.appContext;
            RewardCapsuleProcessBridge.getInstance().init(applicationContext);

            // A false result means the IO task was never accepted, so it is reported as a busy
            // failure instead of waiting for the timeout.
            if (!AsyncExecutor.tryExecuteIO(new Runnable() {
                @Override
                public void run() {
                    // Logged separately from the start event, so diagnostics can tell queue time
                    // apart from run time.
                    guard.ioStarted();
                    try {
                        // 初始化唯一设备id
                        GUIDHelper.INSTANCE.init(applicationContext);
                        // 组合根初始化
                        MediationCompositionRoot.getInstance().init(applicationContext, adConfig, guard);
                    } catch (Throwable t) {
                        // Any throwable from device id or composition root setup becomes a
                        // failure. If the guard already finished, it is only logged as a late
                        // result.
                        guard.onInitFail(-1,
                                "SDK 初始化失败");
                    }
                }
            })) {
                guard.onInitFail(-1,
                        "SDK 初始化任务繁忙");
            }
        }
    }

    /**
     * Returns null for a null listener, and the guard then skips callbacks. Otherwise each
     * callback is reposted with runOnMain, which keeps code and message as given.
     */
    private static InitListener onMainThread(final InitListener listener) {
        if (listener == null) {
            return null;
        }
        return new InitListener() {
            @Override
            public void onInitSuccess() {
                AsyncExecutor.runOnMain(listener::onInitSuccess);
            }

            @Override
            public void onInitFail(int code, String msg) {
                AsyncExecutor.runOnMain(() -> listener.onInitFail(code, msg));
            }
        };
    }

    /**
     * 设置Media全局参数。
     *
     * @param key   Media参数的key
     * @param value Media参数的value
     */
    public static void putMediaGlobalSettings(String key, String value) {
        MediationCompositionRoot.getInstance().putMediaGlobalSettings(key, value);
    }

    /**
     * 获取SDK版本号。
     *
     * @return SDK版本号
     */
    public static int getVersion() {
        return 50300004;
    }
}
