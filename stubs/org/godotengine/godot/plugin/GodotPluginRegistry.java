// Stand-in for Godot's plugin registry: finds the plugins the way the engine does, from the
// app manifest's <meta-data android:name="org.godotengine.plugin.v2.NAME" android:value="CLASS"/>
// entries, and builds each class with the Godot object.
package org.godotengine.godot.plugin;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.godotengine.godot.Godot;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GodotPluginRegistry {
    private static final String TAG = "GodotPluginRegistry";
    private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v2.";

    private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();

    private GodotPluginRegistry() {
    }

    public static GodotPluginRegistry initializePluginRegistry(Godot godot) {
        // Each call builds a new registry with new plugin instances, unlike Godot, which keeps a
        // single registry and returns it on later calls.
        GodotPluginRegistry registry = new GodotPluginRegistry();
        try {
            ApplicationInfo info = godot.getActivity().getPackageManager().getApplicationInfo(
                    godot.getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return registry;
            }
            for (String key : metaData.keySet()) {
                if (!key.startsWith(PLUGIN_PREFIX)) {
                    continue;
                }
                String name = key.substring(PLUGIN_PREFIX.length());
                String className = metaData.getString(key);
                try {
                    GodotPlugin plugin = (GodotPlugin) Class.forName(className)
                            .getConstructor(Godot.class).newInstance(godot);
                    if (!name.equals(plugin.getPluginName())) {
                        Log.w(TAG, "Meta-data plugin name does not match the value returned by getPluginName(): " + name);
                    }
                    registry.plugins.put(plugin.getPluginName(), plugin);
                } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                    Log.e(TAG, "Unable to load Godot plugin " + name + " (" + className + ")", e);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to load Godot plugins", e);
        }
        return registry;
    }

    public GodotPlugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public Collection<GodotPlugin> getAllPlugins() {
        return Collections.unmodifiableCollection(plugins.values());
    }
}
