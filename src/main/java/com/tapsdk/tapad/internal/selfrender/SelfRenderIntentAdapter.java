/*
 * Tracks whether a click on a self-rendered ad actually takes the user away from the host activity
 * and back, and reports each outcome to a ProviderEventSink. A click or motion request arms an
 * interaction with a five-second timeout. An activity pause or a window focus loss moves it to
 * AWAY, and a resume or regained focus completes it with a returned event. A provider pause
 * request shows a tiny transparent dialog over the activity, and while it is shown its decor view
 * becomes the focus-observed view. Most entry points re-post themselves to the main looper so all
 * state changes happen on the main thread; bind must precede successful requests, and release
 * unregisters from the Application and turns later calls into no-ops.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.tapsdk.tapad.LabelBuilder;
import com.tapsdk.tapad.internal.runtime.plugin.SurfaceWindowFocus;

import java.lang.ref.WeakReference;
import java.util.List;

final class SelfRenderIntentAdapter implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "SelfRenderIntentAdapter";
    /**
     * If an armed interaction is still ARMED with the same id after this delay,
     * expireUnopenedInteraction clears it and reports that it did not start.
     */
    private static final long INTERACTION_ARM_TIMEOUT_MS = 5_000L;

    /**
     * IDLE means no interaction is pending, ARMED means a click was issued and departure is
     * awaited, and AWAY means the host paused or lost focus after arming, so a return is awaited.
     */
    public enum InteractionState {
        IDLE,
        ARMED,
        AWAY
    }

    /**
     * Width and height in pixels of both the probe's content view and its window.
     */
    private static final int PAUSE_PROBE_SIZE_PX = 2;
    /**
     * Ids allocated by onProviderClickObserved stay in this range and wrap: after 2,000,000,000
     * the next id is 1,000,000,000. Because the counter is advanced before use, the first id
     * handed out is 1,000,000,001.
     */
    private static final int PROVIDER_CALLBACK_INTERACTION_ID_MIN = 1_000_000_000;
    private static final int PROVIDER_CALLBACK_INTERACTION_ID_MAX = 2_000_000_000;

    private final ProviderEventSink eventSink;
    /**
     * When true, no SurfaceWindowFocus is looked up, the pause probe skips the surface-focus
     * checks, only complete-template actions are observed, and no away event (28) is emitted.
     */
    private final boolean rewardFormat;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WeakReference<Activity> boundActivity = new WeakReference<>(null);
    private Application registeredApplication;
    private SurfaceWindowFocus surfaceWindowFocus;
    /**
     * The currently shown probe dialog, or null; the dismiss listener clears it only if it still
     * points at that same dialog.
     */
    private Dialog pauseProbeWindow;
    /**
     * Kept after the pause request so a later bind or focus regain can show the probe again.
     */
    private boolean mediaPauseRequested;
    private boolean hostPaused;
    private boolean released;

    /**
     * Zero means no active interaction; clearInteraction resets it to zero.
     */
    private int activeInteractionId;
    private InteractionState interactionState = InteractionState.IDLE;
    private WeakReference<View> interactionFocusView = new WeakReference<>(null);
    private int nextProviderCallbackInteractionId = PROVIDER_CALLBACK_INTERACTION_ID_MIN;
    /**
     * Set by each pause request; when false, the pause stays recorded but no probe is shown.
     */
    private boolean pauseProbeAllowed = true;

    /**
     * Held in a field so that the same listener instance can later be removed from the observer.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener interactionFocusListener =
            this::onInteractionWindowFocusChanged;

    /**
     * Defaults to reward format.
     */
    public SelfRenderIntentAdapter(ProviderEventSink eventSink) {
        this(eventSink, true);
    }

    public SelfRenderIntentAdapter(ProviderEventSink eventSink, boolean rewardFormat) {
        this.eventSink = eventSink;
        this.rewardFormat = rewardFormat;
    }

    public void bind(Activity activity) {
        bind(activity, null);
    }

    /**
     * Dismisses any probe when the activity or surface focus helper changes, because the probe
     * belongs to the old pair. hostPaused is reset only for a new activity. Focus is observed on
     * the probe's decor view if the probe is still showing, otherwise on the activity's decor
     * view. The probe is shown again if a pause is still pending.
     */
    public void bind(Activity activity, View renderedView) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> bind(activity, renderedView));
            return;
        }
        if (released || !isUsable(activity)) {
            return;
        }
        Activity previous = boundActivity.get();
        SurfaceWindowFocus nextSurfaceWindowFocus = rewardFormat ? null : SurfaceWindowFocus.find(renderedView);
        if (previous != activity || surfaceWindowFocus != nextSurfaceWindowFocus) {
            dismissPauseProbeWindowOnMain();
        }
        boundActivity = new WeakReference<>(activity);
        registerLifecycleCallbacks(activity.getApplication());
        if (previous != activity) {
            hostPaused = false;
        }
        surfaceWindowFocus = nextSurfaceWindowFocus;
        View observedView;
        if (pauseProbeWindow != null && pauseProbeWindow.isShowing()) {
            observedView = pauseProbeWindow.getWindow().getDecorView();
        } else {
            observedView = activity.getWindow().getDecorView();
        }
        observeInteractionFocus(observedView);
        if (mediaPauseRequested) {
            showPauseProbeWindowOnMain();
        }
    }

    /**
     * Wraps a MotionAction: if perform returns false, a positive interaction id is cleared and a
     * failure is emitted with the given actionId.
     */
    public void onProviderMotionRequest(int interactionId, int actionId, MotionAction action) {
        onProviderMotionRequest(interactionId, () -> {
            if (!action.perform()) {
                if (interactionId > 0) {
                    clearInteraction(interactionId);
                }
                emitClickRequestFailed(interactionId, actionId,
                        "Provider motion click bridge is unavailable");
            }
        });
    }

    /**
     * With no action id available here, an unusable activity is reported with action id 2. Arming
     * happens before action.run so that a pause or focus loss caused by the action is counted as
     * departure.
     */
    public void onProviderMotionRequest(int interactionId, Runnable action) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderMotionRequest(interactionId, action));
            return;
        }
        if (released) {
            return;
        }
        if (!isUsable(boundActivity.get())) {
            emitClickRequestFailed(interactionId, 2, "Provider action surface is unavailable");
            return;
        }
        if (interactionId > 0) {
            armInteraction(interactionId, "core_motion");
        }
        action.run();
    }

    /**
     * Arms the interaction, then performs the reward intent. On failure it clears the arm and
     * reports the error. On success with a positive id it emits simple event 25.
     */
    public void onProviderClickRequest(
            int interactionId,
            int actionId,
            View target,
            List<View> registeredViews
    ) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderClickRequest(interactionId, actionId, target, registeredViews));
            return;
        }
        if (released) {
            return;
        }
        if (!isUsable(boundActivity.get())) {
            emitClickRequestFailed(interactionId, actionId, "Reward provider action surface is unavailable");
            return;
        }
        if (interactionId > 0) {
            armInteraction(interactionId, "core_intent");
        }
        if (!ProviderMotionAction.performRewardIntent(actionId, target, registeredViews)) {
            if (interactionId > 0) {
                clearInteraction(interactionId);
            }
            emitClickRequestFailed(interactionId, actionId, "Reward provider click bridge is unavailable");
            return;
        }
        if (interactionId > 0) {
            if (eventSink != null) {
                eventSink.accept(ProviderEvent.simple(25, interactionId));
            }
        }
    }

    /**
     * Returns 0 off the main thread, after release, for an ineligible action, or when no usable
     * activity is bound. An already armed id is returned unchanged, so the provider callback and
     * the core request share one interaction. Otherwise a new id from the range is armed.
     */
    public int onProviderClickObserved(int actionId) {
        if (Looper.myLooper() != Looper.getMainLooper()
                || released
                || (rewardFormat
                        ? !ProviderClickCallbacks.isCompleteTemplateAction(actionId)
                        : actionId <= 0)
                || !isUsable(boundActivity.get())) {
            return 0;
        }
        if (interactionState == InteractionState.ARMED && activeInteractionId > 0) {
            return activeInteractionId;
        }
        nextProviderCallbackInteractionId = nextProviderCallbackInteractionId >= PROVIDER_CALLBACK_INTERACTION_ID_MAX
                ? PROVIDER_CALLBACK_INTERACTION_ID_MIN
                : nextProviderCallbackInteractionId + 1;
        armInteraction(nextProviderCallbackInteractionId, LabelBuilder.concat("provider_callback:", actionId));
        return nextProviderCallbackInteractionId;
    }

    public void onProviderVideoPauseRequest() {
        onProviderVideoPauseRequest(true);
    }

    /**
     * Passing false records the pause but suppresses the probe dialog until a later request allows
     * it.
     */
    public void onProviderVideoPauseRequest(boolean shouldProbePauseWindow) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onProviderVideoPauseRequest(shouldProbePauseWindow));
            return;
        }
        if (released) {
            return;
        }
        mediaPauseRequested = true;
        pauseProbeAllowed = shouldProbePauseWindow;
        showPauseProbeWindowOnMain();
    }

    /**
     * Does not check released; dismissing with no probe returns immediately.
     */
    public void onProviderVideoResumeRequest() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::onProviderVideoResumeRequest);
            return;
        }
        mediaPauseRequested = false;
        dismissPauseProbeWindowOnMain();
    }

    /**
     * released is set first, so the probe dismissal below does not re-observe the activity's decor
     * view. Passing the active id to clearInteraction always matches, including zero.
     */
    public void release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::release);
            return;
        }
        if (released) {
            return;
        }
        released = true;
        mediaPauseRequested = false;
        clearInteraction(activeInteractionId);
        stopObservingInteractionFocus();
        dismissPauseProbeWindowOnMain();
        surfaceWindowFocus = null;
        boundActivity = new WeakReference<>(null);
        if (registeredApplication != null) {
            registeredApplication.unregisterActivityLifecycleCallbacks(this);
            registeredApplication = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * Only the bound activity counts, and a return completes only an interaction that is already
     * AWAY.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (released || !isBoundActivity(activity)) {
            return;
        }
        hostPaused = false;
        completeInteractionReturn("activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (released || !isBoundActivity(activity)) {
            return;
        }
        hostPaused = true;
        markInteractionAway("activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * The binding is cleared before the dismissal so that dismissPauseProbeWindowOnMain finds no
     * usable activity and does not observe the dying activity's window.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!isBoundActivity(activity)) {
            return;
        }
        boundActivity = new WeakReference<>(null);
        clearInteraction(activeInteractionId);
        stopObservingInteractionFocus();
        dismissPauseProbeWindowOnMain();
    }

    /**
     * Keeps at most one Application registration, unregistering from the old Application before
     * registering with a new one.
     */
    private void registerLifecycleCallbacks(Application application) {
        if (registeredApplication == application) {
            return;
        }
        if (registeredApplication != null) {
            registeredApplication.unregisterActivityLifecycleCallbacks(this);
        }
        registeredApplication = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Each arm posts its own timeout. A timeout left from an earlier arm finds a different id or
     * state and does nothing. The source argument is unused.
     */
    private void armInteraction(int interactionId, String source) {
        activeInteractionId = interactionId;
        interactionState = InteractionState.ARMED;
        mainHandler.postDelayed(
                () -> expireUnopenedInteraction(interactionId),
                INTERACTION_ARM_TIMEOUT_MS);
    }

    /**
     * Leaves alone any interaction that has gone AWAY, been cleared or been replaced by another
     * id.
     */
    private void expireUnopenedInteraction(int interactionId) {
        if (activeInteractionId != interactionId
                || interactionState != InteractionState.ARMED) {
            return;
        }
        clearInteraction(interactionId);
        if (eventSink != null && !released) {
            eventSink.accept(ProviderEvent.interactionNotStarted(interactionId));
        }
    }

    /**
     * A positive id clears only if it matches the active one: with active id 7,
     * clearInteraction(5) does nothing. Zero or a negative id clears unconditionally.
     */
    private void clearInteraction(int interactionId) {
        if (interactionId > 0 && activeInteractionId != interactionId) {
            return;
        }
        activeInteractionId = 0;
        interactionState = InteractionState.IDLE;
    }

    /**
     * Only the ARMED to AWAY transition happens here, so repeated pauses or focus losses after the
     * first do nothing.
     */
    private void markInteractionAway(String source) {
        if (interactionState != InteractionState.ARMED || activeInteractionId <= 0) {
            return;
        }
        interactionState = InteractionState.AWAY;
        if (!rewardFormat) {
            if (eventSink != null) {
                eventSink.accept(ProviderEvent.simple(28, activeInteractionId));
            }
        }
    }

    /**
     * Window focus and activity lifecycle feed the same state machine; whichever reports departure
     * or return first wins. Showing the probe is posted rather than run directly, so it happens
     * after the current focus dispatch.
     */
    public void onInteractionWindowFocusChanged(boolean hasFocus) {
        if (released) {
            return;
        }
        if (!hasFocus) {
            markInteractionAway("window");
            return;
        }
        completeInteractionReturn("window");
        if (!rewardFormat && mediaPauseRequested) {
            mainHandler.post(this::showPauseProbeWindowOnMain);
        }
    }

    /**
     * The id is captured first because clearInteraction resets activeInteractionId to 0.
     */
    private void completeInteractionReturn(String source) {
        if (interactionState != InteractionState.AWAY) {
            return;
        }
        int interactionId = activeInteractionId;
        clearInteraction(interactionId);
        if (eventSink != null && interactionId > 0) {
            eventSink.accept(ProviderEvent.interactionReturned(interactionId));
        }
    }

    private void emitClickRequestFailed(int interactionId, int actionId, String reason) {
        if (eventSink == null || released) {
            return;
        }
        eventSink.accept(ProviderEvent.clickRequestFailed(interactionId, actionId, reason));
    }

    /**
     * Outside reward format the probe also requires that the host is not paused and that the
     * rendered surface currently has focus.
     */
    private void showPauseProbeWindowOnMain() {
        if (released || !mediaPauseRequested || !pauseProbeAllowed) {
            return;
        }
        if (pauseProbeWindow != null && pauseProbeWindow.isShowing()) {
            return;
        }
        Activity activity = boundActivity.get();
        if (!isUsable(activity)) {
            return;
        }
        if (!rewardFormat) {
            if (hostPaused || surfaceWindowFocus == null || !surfaceWindowFocus.hasFocus()) {
                return;
            }
        }

        // Builds a 2x2 transparent, non-cancelable dialog with no dim or animation.
        // FLAG_NOT_TOUCH_MODAL lets touches outside it reach the activity.
        View anchor = new View(activity);
        anchor.setBackgroundColor(Color.TRANSPARENT);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(anchor,
                new ViewGroup.LayoutParams(PAUSE_PROBE_SIZE_PX, PAUSE_PROBE_SIZE_PX));

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) {
            return;
        }
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialogWindow.setWindowAnimations(0);
        // A local copy, so the dismiss listener and error path remove the view from the same
        // helper even if the field later changes or becomes null.
        SurfaceWindowFocus windowFocus = surfaceWindowFocus;
        View pauseProbeView = dialogWindow.getDecorView();
        if (windowFocus != null) {
            windowFocus.addWindow(pauseProbeView);
        }
        dialog.setOnDismissListener(ignored -> {
            if (windowFocus != null) {
                windowFocus.removeWindow(pauseProbeView);
            }
            if (pauseProbeWindow == dialog) {
                pauseProbeWindow = null;
            }
        });
        try {
            // The field is assigned before show, and the catch block resets it if show fails. Size
            // and position can only be applied through the window attributes once the dialog is
            // showing.
            pauseProbeWindow = dialog;
            dialog.show();
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.width = PAUSE_PROBE_SIZE_PX;
            params.height = PAUSE_PROBE_SIZE_PX;
            params.alpha = 1f;
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.x = 0;
            params.y = 0;
            params.dimAmount = 0f;
            dialogWindow.setAttributes(params);
            observeInteractionFocus(dialogWindow.getDecorView());
        } catch (WindowManager.BadTokenException ignored) {
            if (windowFocus != null) {
                windowFocus.removeWindow(pauseProbeView);
            }
            pauseProbeWindow = null;
        }
    }

    /**
     * The field is cleared before dismiss, so the dismiss listener's identity check is a no-op.
     * Afterwards focus observation returns to the activity's decor view unless released or
     * unusable.
     */
    private void dismissPauseProbeWindowOnMain() {
        Dialog dialog = pauseProbeWindow;
        pauseProbeWindow = null;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException ignored) {
            // The window may no longer be attached to the window manager.
        }
        Activity activity = boundActivity.get();
        if (!released && isUsable(activity)) {
            observeInteractionFocus(activity.getWindow().getDecorView());
        }
    }

    private boolean isBoundActivity(Activity activity) {
        return activity != null && activity == boundActivity.get();
    }

    private static boolean isUsable(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * The listener is kept on at most one view. The same view is skipped to avoid a double
     * registration, and nothing is recorded if the observer is not alive.
     */
    private void observeInteractionFocus(View view) {
        if (view == null || interactionFocusView.get() == view) {
            return;
        }
        stopObservingInteractionFocus();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnWindowFocusChangeListener(interactionFocusListener);
            interactionFocusView = new WeakReference<>(view);
        }
    }

    /**
     * The reference is cleared even when the observer is dead, so the next observeInteractionFocus
     * always registers afresh.
     */
    private void stopObservingInteractionFocus() {
        View previous = interactionFocusView.get();
        interactionFocusView = new WeakReference<>(null);
        if (previous == null) {
            return;
        }
        ViewTreeObserver observer = previous.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnWindowFocusChangeListener(interactionFocusListener);
        }
    }

    /**
     * Returning false sends the request down the failure path: the interaction is cleared and a
     * click failure is emitted.
     */
    public interface MotionAction {
        boolean perform();
    }
}
