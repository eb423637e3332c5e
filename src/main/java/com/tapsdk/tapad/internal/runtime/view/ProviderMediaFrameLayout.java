/*
 * Decides at each ACTION_DOWN, through the bound TouchPermission, whether a gesture may reach
 * child views. Allowed gestures pass to the children as usual. Blocked ones are consumed here and
 * sent to the core touch listener instead, with a fallback to the core click action on a tap the
 * listener did not consume. The gate is checked again on every event. If it turns an allowed
 * gesture down midway, the children get a synthetic ACTION_CANCEL and the rest of the gesture is
 * swallowed, using a stored copy of the latest event to build that cancel.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Allows a provider touch gate to block touches that would reach child views, while
 * blocked gestures are still routed to the core touch listener and click action.
 */
public final class ProviderMediaFrameLayout extends FrameLayout {

    public interface TouchPermission {
        boolean isAllowed(MotionEvent event);
    }

    private final int touchSlop;
    private TouchPermission permission;
    private View.OnTouchListener coreTouchListener;
    private Runnable coreClickAction;
    private boolean gestureActive;
    private boolean blockedGesture;
    private boolean swallowUntilDown;
    private boolean vendorDispatched;
    private boolean coreGesture;
    private boolean coreTouchConsumed;
    private boolean coreTapEligible;
    private boolean dispatchingCoreTouch;
    private float downX;
    private float downY;
    private MotionEvent lastEvent;

    public ProviderMediaFrameLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A null gate is rejected. Binding rechecks at once, so a gesture already in progress is cut
     * off if the new gate refuses it.
     */
    public void bindProviderTouchGate(TouchPermission permission) {
        if (permission == null) {
            throw new IllegalArgumentException("missing touch permission");
        }
        this.permission = permission;
        refreshProviderTouchPermission();
    }

    /**
     * The active gesture is cancelled before the gate goes away, and because that sets
     * swallowUntilDown, its remaining events are still dropped.
     */
    public void clearProviderTouchGate() {
        cancelActiveGesture();
        permission = null;
    }

    public void setCoreTouchListener(OnTouchListener listener) {
        coreTouchListener = listener;
    }

    public void setCoreClickAction(Runnable action) {
        coreClickAction = action;
    }

    /**
     * Outside a core dispatch it runs whenever an action is set. Called during one, such as from
     * the core listener, it runs only while the gesture is active and still counts as a tap, so
     * cancel dispatches never click.
     */
    public boolean performCoreClick() {
        if (dispatchingCoreTouch && (!gestureActive || !coreTapEligible)) return false;
        Runnable action = coreClickAction;
        if (action == null) return false;
        action.run();
        return true;
    }

    public boolean isDispatchingCoreTouch() {
        return dispatchingCoreTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Fast path: with no gate and no gesture or swallow pending, this behaves as a plain
        // FrameLayout.
        if (permission == null && !gestureActive && !swallowUntilDown) {
            return super.dispatchTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new DOWN first cancels any unfinished gesture, which sets swallowUntilDown, so
            // that flag is cleared right after.
            cancelActiveGesture();
            swallowUntilDown = false;
            gestureActive = true;
            blockedGesture = !isAllowed(event);
            // Only gestures blocked at DOWN go to the core listener. One blocked later keeps
            // coreGesture false and is swallowed silently.
            coreGesture = blockedGesture;
            coreTouchConsumed = false;
            coreTapEligible = true;
            downX = event.getX();
            downY = event.getY();
        } else if (!gestureActive) {
            // Events outside an active gesture are swallowed while a gate is bound or after a
            // cancel, and are otherwise dispatched normally.
            return swallowUntilDown || permission != null || super.dispatchTouchEvent(event);
        }
        remember(event);
        // Rechecks with the event just stored, which may flip an allowed gesture to blocked before
        // it is dispatched below.
        refreshProviderTouchPermission();

        boolean consumed;
        if (blockedGesture) {
            if (coreGesture) {
                dispatchCoreOnly(event);
            }
            consumed = true;
        } else {
            vendorDispatched = true;
            consumed = super.dispatchTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            finishGesture();
        }
        return consumed;
    }

    public void refreshProviderTouchPermission() {
        // Acts only on an active gesture that is still allowed and has a stored event which the
        // gate now refuses.
        if (!gestureActive || blockedGesture || lastEvent == null || isAllowed(lastEvent)) {
            return;
        }
        blockedGesture = true;
        coreGesture = false;
        cancelVendorGesture(lastEvent);
    }

    @Override
    public void onDetachedFromWindow() {
        cancelActiveGesture();
        super.onDetachedFromWindow();
    }

    /**
     * A gate that throws counts as refusing the event.
     */
    private boolean isAllowed(MotionEvent event) {
        if (permission == null) return true;
        try {
            return permission.isAllowed(event);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void dispatchCoreOnly(MotionEvent event) {
        int action = event.getActionMasked();
        // The tap stops counting once a second pointer appears, the gesture is cancelled, or the
        // pointer moves more than touchSlop on either axis. With slop 16, DOWN at (100,100) and UP
        // at (110,105) is still a tap, but UP at (130,100) is not.
        if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_CANCEL
                || Math.abs(event.getX() - downX) > touchSlop
                || Math.abs(event.getY() - downY) > touchSlop) {
            coreTapEligible = false;
        }
        OnTouchListener listener = coreTouchListener;
        // The flag is saved and restored, so a nested call leaves it as it was.
        boolean previousDispatching = dispatchingCoreTouch;
        dispatchingCoreTouch = true;
        try {
            if (listener != null) {
                // Consumption accumulates, so a single true return from the listener during the
                // gesture suppresses the click fallback on UP.
                coreTouchConsumed |= listener.onTouch(this, event);
            }
            if (action == MotionEvent.ACTION_UP && !coreTouchConsumed && coreTapEligible) {
                performCoreClick();
            }
        } finally {
            dispatchingCoreTouch = previousDispatching;
        }
    }

    /**
     * The view owns lastEvent; the previous copy is recycled before a new one is obtained.
     */
    private void remember(MotionEvent event) {
        if (lastEvent != null) {
            lastEvent.recycle();
        }
        lastEvent = MotionEvent.obtain(event);
    }

    /**
     * Sends ACTION_CANCEL to whichever side had the gesture. gestureActive is cleared first, so a
     * click attempted during the core cancel is refused.
     */
    private void cancelActiveGesture() {
        if (!gestureActive) {
            return;
        }
        gestureActive = false;
        if (lastEvent != null) {
            if (coreGesture) {
                MotionEvent cancel = MotionEvent.obtain(lastEvent);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                try {
                    dispatchCoreOnly(cancel);
                } finally {
                    cancel.recycle();
                }
            } else {
                cancelVendorGesture(lastEvent);
            }
        }
        finishGesture();
        swallowUntilDown = true;
    }

    private void cancelVendorGesture(MotionEvent event) {
        // Only runs if children received events in this gesture. The flag is cleared first, so the
        // cancel is sent at most once.
        if (!vendorDispatched) {
            return;
        }
        vendorDispatched = false;
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        try {
            super.dispatchTouchEvent(cancel);
        } finally {
            cancel.recycle();
        }
    }

    /**
     * blockedGesture, coreTouchConsumed and coreTapEligible are left as they are until the next
     * DOWN resets them.
     */
    private void finishGesture() {
        gestureActive = false;
        vendorDispatched = false;
        coreGesture = false;
        if (lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }
    }
}
