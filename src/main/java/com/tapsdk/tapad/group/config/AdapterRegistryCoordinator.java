package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.log.TapADLogger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the networks of one registry epoch: builds each binding's manager holder by class name
 * and initialises it on the main thread. A network is ready once its init succeeded; the
 * completion runs once per epoch, after every binding settled. replace never waits for the
 * networks, so it may be called under a lock that the completion takes.
 */
final class AdapterRegistryCoordinator {
    /** The binding's adapter may not run here (absent, unsupported or of another version). */
    static final int NOT_ELIGIBLE = -9607;
    static final int INIT_EXCEPTION = -9608;

    interface Completion {
        void onComplete(long epoch, boolean success, int errorCode, String errorMessage);
    }

    private final Context context;
    private final Completion completion;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Guarded by this. */
    private long epoch;
    private final List<Started> started = new ArrayList<>();
    private int pending;
    private int firstErrorCode;
    private String firstErrorMessage;

    AdapterRegistryCoordinator(Context context, Completion completion) {
        this.context = context;
        this.completion = completion;
    }

    /**
     * Drops the current epoch: its networks are no longer ready and its late results are
     * ignored.
     */
    synchronized void cancel() {
        epoch = 0L;
        started.clear();
        pending = 0;
    }

    void replace(long registryEpoch, List<Binding> bindings) {
        List<Runnable> starts = new ArrayList<>();
        synchronized (this) {
            epoch = registryEpoch;
            started.clear();
            pending = bindings.size();
            firstErrorCode = 0;
            firstErrorMessage = null;
            for (Binding binding : bindings) {
                Started entry = new Started(binding);
                started.add(entry);
                starts.add(() -> start(registryEpoch, entry));
            }
        }
        if (bindings.isEmpty()) {
            completion.onComplete(registryEpoch, true, 0, "");
            return;
        }
        for (Runnable start : starts) main.post(start);
    }

    private void start(long registryEpoch, Started entry) {
        // A network of an epoch dropped before its start came up is not started at all.
        if (!isCurrent(registryEpoch)) return;
        Binding binding = entry.binding;
        if (!binding.registryFact.optBoolean("eligible", false)) {
            if (binding.showAdnVersionMismatchToast) {
                Toast.makeText(context, "Dirichlet: " + binding.networkType.getName()
                        + " SDK 不可用或版本不匹配", Toast.LENGTH_SHORT).show();
            }
            settle(registryEpoch, entry, false, NOT_ELIGIBLE, binding.networkType.getName() + " adapter not eligible");
            return;
        }
        try {
            AdapterInitializer initializer = (AdapterInitializer) Class.forName(binding.managerHolderClassName)
                    .getDeclaredConstructor().newInstance();
            entry.initializer = initializer;
            initializer.initialize(context, binding.config, new AdapterInitCallback() {
                @Override
                public void onSuccess() {
                    settle(registryEpoch, entry, true, 0, "");
                }

                @Override
                public void onFailure(int code, String message) {
                    settle(registryEpoch, entry, false, code, message);
                }
            });
        } catch (Throwable error) {
            settle(registryEpoch, entry, false, INIT_EXCEPTION, String.valueOf(error));
        }
    }

    private synchronized boolean isCurrent(long registryEpoch) {
        return registryEpoch > 0L && epoch == registryEpoch;
    }

    /**
     * Only the first answer of each binding in the current epoch counts.
     */
    private void settle(long registryEpoch, Started entry, boolean success, int code, String message) {
        boolean complete;
        boolean allSucceeded;
        synchronized (this) {
            if (!isCurrent(registryEpoch) || entry.settled) return;
            entry.settled = true;
            entry.ready = success;
            if (!success && firstErrorMessage == null) {
                firstErrorCode = code;
                firstErrorMessage = message == null ? "" : message;
            }
            complete = --pending == 0;
            allSucceeded = firstErrorMessage == null;
        }
        TapADLogger.d(entry.binding.networkType.getName() + " init " + (success ? "succeeded" : "failed: " + code + " " + message));
        if (complete) {
            completion.onComplete(registryEpoch, allSucceeded, allSucceeded ? 0 : firstErrorCode,
                    allSucceeded ? "" : firstErrorMessage);
        }
    }

    synchronized ReadyAdapters readyAdapters() {
        List<Integer> ids = new ArrayList<>();
        for (Started entry : started) {
            if (entry.ready) ids.add(entry.binding.networkType.getValue());
        }
        return ids.isEmpty() ? ReadyAdapters.EMPTY : new ReadyAdapters(epoch, toArray(ids));
    }

    /**
     * Hands a changed publisher setting to every network of the current epoch whose init
     * succeeded, with its config rebuilt from the new projection.
     */
    void updatePublisherSettings(JSONObject projection, String key, String value) {
        List<Started> ready = new ArrayList<>();
        synchronized (this) {
            for (Started entry : started) {
                if (entry.ready) ready.add(entry);
            }
        }
        for (Started entry : ready) {
            try {
                entry.initializer.updateGlobalSettings(
                        AdapterInitConfigFactory.withPublisher(entry.binding.config, projection), key, value);
            } catch (Throwable error) {
                TapADLogger.d(entry.binding.networkType.getName() + " settings update failed: " + error);
            }
        }
    }

    private static int[] toArray(List<Integer> ids) {
        int[] values = new int[ids.size()];
        for (int i = 0; i < values.length; i++) values[i] = ids.get(i);
        return values;
    }

    private static final class Started {
        final Binding binding;
        AdapterInitializer initializer;
        boolean settled;
        boolean ready;

        Started(Binding binding) {
            this.binding = binding;
        }
    }

    static final class Binding {
        final AdNetworkType networkType;
        final AdapterInitConfig config;
        final String managerHolderClassName;
        final JSONObject registryFact;
        final boolean showAdnVersionMismatchToast;

        Binding(AdNetworkType networkType, AdapterInitConfig config, String managerHolderClassName,
                JSONObject registryFact, boolean showAdnVersionMismatchToast) {
            this.networkType = networkType;
            this.config = config;
            this.managerHolderClassName = managerHolderClassName;
            this.registryFact = registryFact;
            this.showAdnVersionMismatchToast = showAdnVersionMismatchToast;
        }
    }

    /**
     * The networks of one epoch whose init succeeded, by network_type value.
     */
    static final class ReadyAdapters {
        static final ReadyAdapters EMPTY = new ReadyAdapters(0L, new int[0]);
        final long registryEpoch;
        final int[] networkIds;

        ReadyAdapters(long registryEpoch, int[] networkIds) {
            this.registryEpoch = registryEpoch;
            this.networkIds = networkIds;
        }

        boolean isEmpty() {
            return networkIds.length == 0;
        }

        /**
         * Keeps the core's epoch; the deferred networks join only when they belong to it.
         */
        static ReadyAdapters merge(ReadyAdapters core, ReadyAdapters deferred) {
            if (deferred.isEmpty() || deferred.registryEpoch != core.registryEpoch) return core;
            int[] ids = new int[core.networkIds.length + deferred.networkIds.length];
            System.arraycopy(core.networkIds, 0, ids, 0, core.networkIds.length);
            System.arraycopy(deferred.networkIds, 0, ids, core.networkIds.length, deferred.networkIds.length);
            return new ReadyAdapters(core.registryEpoch, ids);
        }
    }
}
