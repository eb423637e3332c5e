// Stand-in for Godot's GodotPlugin base class: the members the plugins use. emitSignal checks
// the signal the way the engine does (registered, argument count and types) before the game
// hears it.
package org.godotengine.godot.plugin;

import android.app.Activity;
import android.util.Log;

import org.godotengine.godot.Godot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * In this stub, emitSignal always throws IllegalArgumentException when a signal is not registered
 * or its arguments have the wrong count or type, whereas Godot's GodotPlugin catches that
 * exception, logs a warning and rethrows it only in debug builds.
 */
public abstract class GodotPlugin {
    private static final String TAG = "GodotPlugin";

    private final Godot godot;
    private Map<String, SignalInfo> registeredSignals;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    protected Godot getGodot() {
        return godot;
    }

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    public abstract String getPluginName();

    public Set<SignalInfo> getPluginSignals() {
        return Collections.emptySet();
    }

    public void onMainDestroy() {
    }

    protected void emitSignal(String signalName, Object... signalArgs) {
        SignalInfo signalInfo = registeredSignals().get(signalName);
        if (signalInfo == null) {
            throw new IllegalArgumentException("Signal " + signalName + " is not registered for plugin " + getPluginName());
        }
        Object[] args = signalArgs == null ? new Object[0] : signalArgs;
        Class<?>[] types = signalInfo.getParamTypes();
        if (args.length != types.length) {
            throw new IllegalArgumentException("Invalid arguments count for signal " + signalName
                    + ": expected " + types.length + ", got " + args.length);
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !boxed(types[i]).isInstance(args[i])) {
                throw new IllegalArgumentException("Invalid type for argument #" + i + " of signal " + signalName
                        + ": expected " + types[i].getName() + ", got " + args[i].getClass().getName());
            }
        }
        Log.d(TAG, getPluginName() + " emits " + signalName);
        godot.onPluginSignal(getPluginName(), signalName, args);
    }

    private synchronized Map<String, SignalInfo> registeredSignals() {
        if (registeredSignals == null) {
            registeredSignals = new HashMap<>();
            for (SignalInfo info : getPluginSignals()) {
                registeredSignals.put(info.getName(), info);
            }
        }
        return registeredSignals;
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return Object.class;
    }
}
