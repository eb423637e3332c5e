/*
 * Runs a line-based game script against the Godot plugins the manifest registers, inside
 * Robolectric. run prepares the host: an activity, a keystore, app signing, a Play Store install
 * when a referrer is given, a Godot instance and its plugin registry. Each script line is then
 * either a wait, which sleeps while advancing the main looper, or a call, which call parses,
 * matches to a @UsedByGodot method and invokes with arguments that convert builds from JSON.
 * Signals, return values, plugin exceptions, Kotlin callbacks and new toasts are all printed to
 * standard output. At the end every plugin gets onMainDestroy, and the looper is drained once
 * more.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part, as Godot does on a device, and runs a game script against the
 * plugins the manifest registers. Run with
 * {@code mvn -B -q test -Dtest=GodotHostExample -Dgodot.script=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    /**
     * How many toasts were already printed, so printToasts prints only the new ones across lines.
     */
    private int toastsShown;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("godot.script");
        if (script == null) {
            throw new IllegalArgumentException("give the script with -Dgodot.script=FILE");
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HostParts.installKeystore();
        HostParts.signApp(activity);
        String referrer = System.getProperty("godot.referrer");
        // The Play Store part is set up only when a referrer property is given.
        if (referrer != null) {
            HostParts.installPlayStore(activity, referrer);
        }
        Godot godot = new Godot(activity);
        // Each signal prints as "signal PLUGIN SIGNAL" followed by its arguments as a JSON array.
        godot.setSignalListener((plugin, signal, args) ->
                System.out.println("signal " + plugin + " " + signal + " " + json(args)));
        GodotPluginRegistry registry = GodotPluginRegistry.initializePluginRegistry(godot);

        for (String raw : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            // Blank lines and lines starting with "#" are skipped; "wait 500" lets 500 ms pass.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("wait ")) {
                waitMillis(Long.parseLong(line.substring(5).trim()));
            } else {
                call(registry, line);
            }
            // Toasts are printed after every line, so each shows up next to the step that caused
            // it.
            printToasts();
        }
        for (GodotPlugin plugin : registry.getAllPlugins()) {
            plugin.onMainDestroy();
        }
        // With zero the wait loop is skipped and only the idle runs, carrying out what
        // onMainDestroy posted.
        waitMillis(0);
        printToasts();
    }

    private void call(GodotPluginRegistry registry, String line) throws Exception {
        // The first dot ends the plugin name and the first "(" ends the method name: Ads.load("x",
        // 3) gives plugin Ads, method load and arguments ["x",3]. A line with no dot, with "("
        // before the dot or not ending in ")" is refused.
        int dot = line.indexOf('.');
        int open = line.indexOf('(');
        if (dot < 0 || open < dot || !line.endsWith(")")) {
            throw new IllegalArgumentException("not a call: " + line);
        }
        String pluginName = line.substring(0, dot);
        String methodName = line.substring(dot + 1, open);
        // Wrapping the text in brackets lets JSON parse the argument list; empty parentheses give
        // zero arguments.
        JSONArray args = new JSONArray("[" + line.substring(open + 1, line.length() - 1) + "]");
        GodotPlugin plugin = registry.getPlugin(pluginName);
        if (plugin == null) {
            throw new IllegalArgumentException("no plugin " + pluginName);
        }
        Method method = null;
        // as Godot does: the plugin class's own annotated methods, whatever their visibility
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UsedByGodot.class)
                    && m.getParameterCount() == args.length()) {
                // With several matches, the last one the declared-method order yields is used.
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UsedByGodot method " + methodName + " with "
                    + args.length() + " arguments on " + pluginName);
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each argument is converted to its parameter type, with the call's name kept for
            // callback output.
            values[i] = convert(args.get(i), types[i], pluginName + "." + methodName);
        }
        try {
            // Needed because the matched method may be private.
            method.setAccessible(true);
            Object result = method.invoke(plugin, values);
            if (method.getReturnType() != void.class) {
                System.out.println("return " + pluginName + "." + methodName + " -> " + result);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            System.out.println("error " + pluginName + "." + methodName + ": "
                    + cause.getClass().getName() + ": " + cause.getMessage());
        }
    }

    private static Object convert(Object value, Class<?> type, String where) throws Exception {
        // A JSON null becomes Java null whatever the type.
        if (value == org.json.JSONObject.NULL) return null;
        // Any value can become a String through String.valueOf, so 3 is passed as "3"; numbers are
        // narrowed by Number, so 2.7 for an int gives 2.
        if (type == String.class) return String.valueOf(value);
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == boolean.class || type == Boolean.class) return (Boolean) value;
        if (type == String[].class) {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) strings[i] = array.getString(i);
            return strings;
        }
        // A Kotlin function parameter gets a proxy: equals and hashCode go by identity and
        // toString returns "callback"; any other call prints "callback PLUGIN.METHOD" with its
        // arguments and returns Unit.
        if (type.getName().startsWith("kotlin.jvm.functions.Function")) {
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                if (m.getDeclaringClass() == Object.class) {
                    return m.getName().equals("equals") ? proxy == a[0]
                            : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "callback";
                }
                System.out.println("callback " + where + " " + json(a));
                return kotlin.Unit.INSTANCE;
            });
        }
        throw new IllegalArgumentException("cannot pass " + value + " as " + type.getName());
    }

    private static JSONArray json(Object[] values) {
        JSONArray array = new JSONArray();
        // A null array prints as empty, and null elements become JSON null so they print as null.
        for (Object value : values == null ? new Object[0] : values) {
            array.put(value == null ? org.json.JSONObject.NULL : value);
        }
        return array;
    }

    /** Lets the time pass for the plugins' own threads while the main looper runs what is due. */
    private static void waitMillis(long millis) throws InterruptedException {
        // Real sleep lets the plugins' own threads run while idleFor moves the looper clock by the
        // same step; the loop runs in whole 10 ms steps, so "wait 15" passes 20 ms.
        long step = 10;
        for (long passed = 0; passed < millis; passed += step) {
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        // A last idle runs whatever is due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The text is read through reflection from the shadow's "text" field.
            System.out.println("toast " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text"));
        }
    }
}
