// Stand-in for the Godot engine (host program): only the part of org.godotengine.godot.Godot
// that the plugins reach, the activity, plus the hand-over of emitted signals to the game.
package org.godotengine.godot;

import android.app.Activity;

public class Godot {
    /** What the game hears: every signal a plugin emits, after it passed the engine's checks. */
    public interface SignalListener {
        void onSignal(String pluginName, String signalName, Object[] args);
    }

    private final Activity activity;
    private SignalListener signalListener;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setSignalListener(SignalListener signalListener) {
        this.signalListener = signalListener;
    }

    public void onPluginSignal(String pluginName, String signalName, Object[] args) {
        SignalListener listener = signalListener;
        if (listener != null) {
            listener.onSignal(pluginName, signalName, args);
        }
    }
}
