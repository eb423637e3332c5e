package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

import com.tapsdk.tapad.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Touch regions registered for provider-managed controls.
 *
 * <p>These slots decide whether a touch on the media surface may be forwarded, and they are
 * grouped into provider interaction roles by their role tag.
 */
public final class ProviderActionSlots {
    /**
     * Slots are kept in registration order without duplicates, because register() skips any view
     * already present.
     */
    private final List<View> slots = new ArrayList<>();
    /**
     * Listeners are also held without duplicates, because addListener() skips any listener already
     * present.
     */
    private final List<Listener> listeners = new ArrayList<>();

    /**
     * The point must be in the view's local coordinates. The range is half-open: x = width or y =
     * height falls outside.
     */
    private static boolean containsPoint(View view, float[] point) {
        return point[0] >= 0f
            && point[1] >= 0f
            && point[0] < view.getWidth()
            && point[1] < view.getHeight();
    }

    private static boolean isDescendantOrSame(View descendant, View ancestor) {
        View current = descendant;
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * The chain must reach the ancestor, and the ancestor itself must also be VISIBLE. A view that
     * is detached or sits outside the ancestor gives false.
     */
    private static boolean isEffectivelyVisibleDescendant(View descendant, View ancestor) {
        View current = descendant;
        if (current == null || ancestor == null) {
            return false;
        }
        while (current != null) {
            if (current.getVisibility() != View.VISIBLE) {
                return false;
            }
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * On top of visibility, every view from the descendant up to and including the ancestor must
     * be enabled and have alpha above zero.
     */
    private static boolean isTouchVisibleDescendant(View descendant, View ancestor) {
        if (!isEffectivelyVisibleDescendant(descendant, ancestor)) {
            return false;
        }
        View current = descendant;
        while (current != null) {
            if (current.getAlpha() <= 0f || !current.isEnabled()) {
                return false;
            }
            if (current == ancestor) {
                return true;
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * The ancestor-to-parent mapping is done first by recursion, and only then is this view's own
     * offset removed. For example, with left 30, parent scrollX 10 and an identity matrix, a
     * parent x of 100 becomes a local x of 80.
     */
    private static boolean mapFromAncestor(View view, View ancestorOrSelf, float[] coords) {
        if (view == ancestorOrSelf) {
            return true;
        }
        ViewParent parent = view.getParent();
        if (!(parent instanceof View) || !mapFromAncestor((View) parent, ancestorOrSelf, coords)) {
            return false;
        }
        View parentView = (View) parent;
        coords[0] -= view.getLeft() - parentView.getScrollX();
        coords[1] -= view.getTop() - parentView.getScrollY();
        Matrix inverse = new Matrix();
        // A matrix that cannot be inverted, such as a zero scale, has no local point, so the
        // mapping fails.
        if (!view.getMatrix().invert(inverse)) {
            return false;
        }
        inverse.mapPoints(coords);
        return true;
    }

    /**
     * Each step applies the view's own transform before adding its offset in the parent, which is
     * the reverse of mapFromAncestor. This fails if the ancestor is never reached.
     */
    private static boolean mapToAncestor(View view, View ancestorOrSelf, float[] coords) {
        View current = view;
        while (current != ancestorOrSelf) {
            ViewParent parent = current.getParent();
            if (!(parent instanceof View)) {
                return false;
            }
            View parentView = (View) parent;
            current.getMatrix().mapPoints(coords);
            coords[0] += current.getLeft() - parentView.getScrollX();
            coords[1] += current.getTop() - parentView.getScrollY();
            current = parentView;
        }
        return true;
    }

    private void notifyChanged() {
        // One snapshot is built and shared by all listeners. The listener list is copied so that a
        // callback can add or remove listeners safely.
        List<View> snapshot = snapshot();
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onSlotsChanged(snapshot);
        }
    }

    /**
     * Adds a listener that is notified whenever the set of registered slots changes.
     *
     * <p>The snapshot passed to the listener is the same snapshot returned by
     * {@link #snapshot()} after the change; callers should not mutate it.
     */
    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns whether the media click surface may receive a touch at {@code (x, y)}.
     *
     * <p>The target must be visible and enabled up to {@code rootCard}, and at least one
     * registered slot must contain the touched point. Overlapping slots report true when any
     * one of them includes the point.
     */
    public boolean allowsMediaTouch(View rootCard, View target, float x, float y) {
        // Here x and y are in the local coordinates of target.
        if (!isTouchVisibleDescendant(target, rootCard)) {
            return false;
        }
        for (View slot : slots) {
            if (!isTouchVisibleDescendant(slot, rootCard)) {
                continue;
            }
            // Each slot gets a fresh copy of the point, because the mapping functions change the
            // array in place.
            float[] point = new float[]{x, y};
            // A touch is mapped up when the target is inside the slot, and mapped down when the
            // slot is inside the target. Views with no ancestor relation never match.
            boolean contains = isDescendantOrSame(target, slot)
                ? mapToAncestor(target, slot, point) && containsPoint(slot, point)
                : isDescendantOrSame(slot, target)
                    && mapFromAncestor(slot, target, point)
                    && containsPoint(slot, point);
            if (contains) {
                return true;
            }
        }
        return false;
    }

    /** Removes all registered slots and listeners. */
    public void clear() {
        // Listeners are not notified here, and the listeners themselves are dropped too.
        slots.clear();
        listeners.clear();
    }

    /**
     * Notifies listeners when a changed view affects a registered slot.
     *
     * <p>A slot is considered affected when it is {@code changed} itself or any descendant of
     * {@code changed}. This keeps listeners informed when parent visibility hides a slot.
     */
    public void onVisibilityChanged(View changed) {
        if (changed == null) {
            return;
        }
        // This notifies at most once, however many slots lie under the changed view.
        for (View slot : slots) {
            if (isDescendantOrSame(slot, changed)) {
                notifyChanged();
                return;
            }
        }
    }

    /** Adds a slot and notifies listeners unless it was already registered. */
    public void register(View slot) {
        if (slot == null || slots.contains(slot)) {
            return;
        }
        slots.add(slot);
        notifyChanged();
    }

    /** Removes a previously registered listener. */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns an unmodifiable snapshot of registered slots in registration order.
     *
     * <p>When no slots are registered, the shared immutable empty list is returned.
     */
    public List<View> snapshot() {
        // Callers get a copy, so later register or unregister calls never change a list they
        // already hold.
        if (slots.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(slots));
    }

    /** Removes a slot and notifies listeners only when it was actually registered. */
    public void unregister(View slot) {
        if (slots.remove(slot)) {
            notifyChanged();
        }
    }

    /** Splits slots currently reachable from {@code rootCard} into provider interaction roles. */
    public ProviderInteractionViews snapshot(View rootCard) {
        List<View> clickViews = new ArrayList<>();
        List<View> directDownloadViews = new ArrayList<>();
        List<View> actionViews = new ArrayList<>();
        for (View slot : slots) {
            // Only visibility is checked here; alpha and enabled state are ignored, unlike
            // allowsMediaTouch().
            if (!isEffectivelyVisibleDescendant(slot, rootCard)) {
                continue;
            }
            Object tag = slot.getTag(R.id.tapad_dirichlet_provider_action_role_tag);
            // A tag that is null or not recognised puts the slot into actionViews.
            List<View> target = "click".equals(tag)
                ? clickViews
                : "direct_download".equals(tag)
                    ? directDownloadViews
                    : actionViews;
            if (!target.contains(slot)) {
                target.add(slot);
            }
        }
        // The constructor takes the lists in the order click, action, then direct download.
        return new ProviderInteractionViews(clickViews, actionViews, directDownloadViews);
    }

    /** Receives the full registered-slot snapshot after a registration or visibility change. */
    public interface Listener {
        void onSlotsChanged(List<View> slots);
    }
}
