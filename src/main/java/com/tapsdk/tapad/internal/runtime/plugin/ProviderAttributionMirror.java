/*
 * Mirrors a provider attribution view into host-owned slots as a bitmap. attachView starts a
 * ProviderTagCapture that renders the provider view off-screen on pre-draw or from a posted
 * callback. A bitmap with visible pixels goes through applyBitmap, which stops capture and swaps
 * in a new AttributionBitmapInstaller registered as a listener on the slots. Each time a slot
 * reports itself available, the installer saves the slot's look, hides its children, adds the
 * image and hides the source view. The mirror-level hiddenSources map outlives installers and is
 * restored only by release, after which applyBitmap and attachView return false.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mirrors provider attribution chrome into the host card's local slots.
 *
 * <p>This mirror captures the current provider view as a bitmap, installs it into every
 * host-owned slot, and restores source visibility when the host releases the mirror.
 */
public final class ProviderAttributionMirror {
    public final class AttributionBitmapInstaller implements ProviderAttributionSlots.Listener {
        /**
         * State is saved only the first time a slot is seen, so a repeated install keeps the
         * slot's original background and padding rather than the cleared ones.
         */
        private final Map<ViewGroup, SlotState> slotStates = new IdentityHashMap<>();
        /**
         * Keeps each host child's visibility from before its first hiding, so later installs that
         * find it already INVISIBLE do not overwrite it.
         */
        private final Map<View, Integer> fallbackVisibility = new IdentityHashMap<>();
        private final Bitmap bitmap;
        /**
         * True only for bitmaps made by capture; release recycles only these, so a bitmap passed
         * to the public applyBitmap is never recycled here.
         */
        private final boolean owned;
        /**
         * Provider view to hide once installed; it is null for caller-supplied bitmaps, and
         * hideSource ignores null.
         */
        private final View source;

        public AttributionBitmapInstaller(Bitmap bitmap, boolean owned, View source) {
            this.bitmap = bitmap;
            this.owned = owned;
            this.source = source;
        }

        /**
         * Counts only slots still present in the current snapshot, so a slot that was installed
         * into and later removed does not make this true.
         */
        public boolean hasCurrentMirror() {
            for (ViewGroup slot : slots.snapshot()) {
                if (slotStates.containsKey(slot)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onSlotAvailable(ViewGroup slot) {
            if (slot == null || bitmap.isRecycled()) {
                return;
            }
            // Running this after the slot is cleared below would record a transparent background
            // and zero padding as the state to restore.
            if (!slotStates.containsKey(slot)) {
                slotStates.put(slot, new SlotState(slot));
            }
            slot.setBackgroundColor(Color.TRANSPARENT);
            slot.setPadding(0, 0, 0, 0);
            // Walks backwards so removeViewAt does not shift children not yet visited; old mirror
            // images are dropped so repeat calls leave one image, and host children go INVISIBLE,
            // keeping their layout space.
            for (int index = slot.getChildCount() - 1; index >= 0; index -= 1) {
                View child = slot.getChildAt(index);
                if (child instanceof ProviderAttributionImageView) {
                    slot.removeViewAt(index);
                } else {
                    if (!fallbackVisibility.containsKey(child)) {
                        fallbackVisibility.put(child, child.getVisibility());
                    }
                    child.setVisibility(View.INVISIBLE);
                }
            }
            // The image fills the slot, and FIT_CENTER scales the bitmap inside it without
            // changing its aspect ratio.
            ImageView mirror = new ProviderAttributionImageView(slot.getContext());
            mirror.setImageBitmap(bitmap);
            mirror.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mirror.setAdjustViewBounds(false);
            mirror.setContentDescription("provider attribution");
            slot.addView(mirror, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            hideSource(source);
        }

        /**
         * Undoes every slot touched by this installer. It does not restore the source view; that
         * happens in the mirror's release through hiddenSources.
         */
        public void release() {
            for (Map.Entry<ViewGroup, SlotState> entry : slotStates.entrySet()) {
                ViewGroup slot = entry.getKey();
                for (int index = slot.getChildCount() - 1; index >= 0; index -= 1) {
                    View child = slot.getChildAt(index);
                    if (child instanceof ProviderAttributionImageView) {
                        slot.removeViewAt(index);
                    } else if (fallbackVisibility.containsKey(child)) {
                        child.setVisibility(fallbackVisibility.get(child));
                    }
                }
                entry.getValue().restore(slot);
            }
            slotStates.clear();
            fallbackVisibility.clear();
            // Only bitmaps this code created are recycled, and a recycled bitmap is not recycled
            // twice.
            if (owned && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * One-shot renderer for a provider-owned attribution view.
     *
     * <p>Capture runs on pre-draw and on a posted callback, rendering the view into an off-screen
     * bitmap that is used only when it contains visible pixels. A successful bitmap stops the
     * renderer; empty or failed captures retry on later pre-draws until it is stopped.
     */
    public final class ProviderTagCapture implements ViewTreeObserver.OnPreDrawListener,
        View.OnAttachStateChangeListener,
        Runnable {
        private final View providerTag;
        /**
         * Guards against adding the pre-draw listener twice.
         */
        private boolean registered;
        /**
         * Final once set: captureIfReady and registerPreDraw do nothing afterwards, so a stopped
         * capture is never restarted.
         */
        private boolean stopped;

        public ProviderTagCapture(View providerTag) {
            this.providerTag = providerTag;
        }

        private void captureIfReady() {
            // A view not yet laid out has zero size, and a bitmap cannot be made for it; a later
            // pre-draw retries after layout.
            if (stopped || providerTag.getWidth() <= 0 || providerTag.getHeight() <= 0) {
                return;
            }
            Bitmap bitmap;
            // Allocation or drawing failures are swallowed, so capture simply tries again on the
            // next pre-draw.
            try {
                bitmap = Bitmap.createBitmap(
                    providerTag.getWidth(),
                    providerTag.getHeight(),
                    Bitmap.Config.ARGB_8888);
                providerTag.draw(new Canvas(bitmap));
            } catch (Throwable ignored) {
                return;
            }
            // A fully transparent render is discarded and retried, so a view drawn before its
            // content loads is not mirrored.
            if (!hasVisiblePixels(bitmap)) {
                bitmap.recycle();
                return;
            }
            // When applyBitmap rejects the bitmap, it has already recycled it, and capture keeps
            // running.
            if (applyBitmap(bitmap, true, providerTag)) {
                stop();
            }
        }

        private void registerPreDraw() {
            if (registered || stopped) {
                return;
            }
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            // With a dead observer nothing is registered, and a later attach to a window calls
            // this again.
            if (observer.isAlive()) {
                observer.addOnPreDrawListener(this);
                registered = true;
            }
        }

        @Override
        public boolean onPreDraw() {
            captureIfReady();
            // Returning true never cancels the frame being drawn.
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            registerPreDraw();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            stop();
        }

        @Override
        public void run() {
            captureIfReady();
        }

        /**
         * Three triggers: the attach listener covers later window attachment, pre-draw covers
         * relayouts, and the posted run covers a view that is already laid out.
         */
        public void start() {
            providerTag.addOnAttachStateChangeListener(this);
            registerPreDraw();
            providerTag.post(this);
        }

        /**
         * Safe to call again; the pre-draw listener is removed only if it was added and the
         * observer is still alive.
         */
        public void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            providerTag.removeCallbacks(this);
            providerTag.removeOnAttachStateChangeListener(this);
            ViewTreeObserver observer = providerTag.getViewTreeObserver();
            if (registered && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            registered = false;
        }
    }

    /**
     * Marker type that lets the installer tell its own image views apart from host children in a
     * slot.
     */
    public static final class ProviderAttributionImageView extends ImageView {
        public ProviderAttributionImageView(Context context) {
            super(context);
        }
    }

    /** Visual state owned by a host slot and restored when the mirrored image is released. */
    public static final class SlotState {
        private final Drawable background;
        private final int paddingLeft;
        private final int paddingTop;
        private final int paddingRight;
        private final int paddingBottom;

        public SlotState(ViewGroup slot) {
            Drawable source = slot.getBackground();
            Drawable.ConstantState constantState = source == null ? null : source.getConstantState();
            // A drawable with constant state is copied and mutated so later changes to the live
            // background do not alter the saved one; otherwise the same instance is kept.
            this.background = constantState == null
                ? source
                : constantState.newDrawable(slot.getResources()).mutate();
            this.paddingLeft = slot.getPaddingLeft();
            this.paddingTop = slot.getPaddingTop();
            this.paddingRight = slot.getPaddingRight();
            this.paddingBottom = slot.getPaddingBottom();
        }

        public void restore(ViewGroup slot) {
            slot.setBackground(background);
            slot.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    private final FrameLayout hostRoot;
    private final ProviderAttributionSlots slots;
    /**
     * Original visibility of every source hidden so far, first value kept; it survives installer
     * swaps and is restored only in release.
     */
    private final Map<View, Integer> hiddenSources = new IdentityHashMap<>();
    private AttributionBitmapInstaller bitmapInstaller;
    private ProviderTagCapture providerTagCapture;
    private boolean released;

    public ProviderAttributionMirror(FrameLayout hostRoot, ProviderAttributionSlots slots) {
        if (hostRoot == null) {
            throw new IllegalArgumentException("missing provider attribution host");
        }
        this.hostRoot = hostRoot;
        this.slots = slots == null ? new ProviderAttributionSlots() : slots;
    }

    /**
     * Converts dp to pixels, never below 1; at density 2.75, 20 gives 55, and 0 gives 1.
     */
    private int dp(int value) {
        return Math.max(
            1,
            Math.round(value * hostRoot.getResources().getDisplayMetrics().density));
    }

    /**
     * Skips children that are registered slots and returns the last child whose params are the
     * same object or match size, gravity and margins; null when none match.
     */
    private View findDirectChild(FrameLayout.LayoutParams params) {
        View matched = null;
        for (int index = 0; index < hostRoot.getChildCount(); index += 1) {
            View child = hostRoot.getChildAt(index);
            if (child instanceof ViewGroup && slots.contains((ViewGroup) child)) {
                continue;
            }
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            if (childParams == params
                || childParams instanceof FrameLayout.LayoutParams
                && sameInitialPlacement((FrameLayout.LayoutParams) childParams, params)) {
                matched = child;
            }
        }
        return matched;
    }

    private static boolean hasVisiblePixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return false;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pixel : pixels) {
            if (Color.alpha(pixel) != 0) {
                return true;
            }
        }
        return false;
    }

    private void hideSource(View source) {
        if (source == null) {
            return;
        }
        if (!hiddenSources.containsKey(source)) {
            hiddenSources.put(source, source.getVisibility());
        }
        source.setVisibility(View.INVISIBLE);
    }

    /**
     * The old installer stops listening before its release, so it cannot reinstall into a slot it
     * has just restored.
     */
    private void replaceInstaller(AttributionBitmapInstaller installer) {
        AttributionBitmapInstaller old = bitmapInstaller;
        if (old != null) {
            slots.removeListener(old);
            old.release();
        }
        bitmapInstaller = installer;
        if (installer != null) {
            slots.addListener(installer);
        }
    }

    private static boolean sameInitialPlacement(
        FrameLayout.LayoutParams params,
        FrameLayout.LayoutParams other) {
        return params.width == other.width
            && params.height == other.height
            && params.gravity == other.gravity
            && params.leftMargin == other.leftMargin
            && params.topMargin == other.topMargin
            && params.rightMargin == other.rightMargin
            && params.bottomMargin == other.bottomMargin;
    }

    private void stopCapture() {
        if (providerTagCapture != null) {
            providerTagCapture.stop();
            providerTagCapture = null;
        }
    }

    public boolean applyBitmap(Bitmap bitmap) {
        return applyBitmap(bitmap, false, null);
    }

    private boolean applyBitmap(Bitmap bitmap, boolean owned, View source) {
        // A rejected owned bitmap is recycled here, so the capture does not have to.
        if (released || bitmap == null || bitmap.isRecycled() || !hasVisiblePixels(bitmap)) {
            if (owned && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return false;
        }
        // Stopping capture first keeps a pending capture from later replacing this bitmap.
        stopCapture();
        replaceInstaller(new AttributionBitmapInstaller(bitmap, owned, source));
        return true;
    }

    /**
     * Returns true once capture has started, before any bitmap exists.
     */
    public boolean attachView(View providerTag) {
        if (released || providerTag == null) {
            return false;
        }
        AttributionBitmapInstaller installer = bitmapInstaller;
        // With a mirror already showing, sources the host may have made visible are hidden again,
        // and the new view is hidden at once rather than after its capture.
        if (installer != null && installer.hasCurrentMirror()) {
            for (View hiddenSource : hiddenSources.keySet()) {
                hiddenSource.setVisibility(View.INVISIBLE);
            }
            hideSource(providerTag);
        }
        // Only one capture runs at a time; a new attach replaces the previous one.
        stopCapture();
        providerTagCapture = new ProviderTagCapture(providerTag);
        providerTagCapture.start();
        return true;
    }

    public boolean attachView(FrameLayout.LayoutParams layoutParams) {
        // False when no direct child matches the params, since attachView(null) returns false.
        return !released && layoutParams != null && attachView(findDirectChild(layoutParams));
    }

    /**
     * Sizes under 1 are raised to 1 before scaling, so a width of 0 becomes dp(1); the view sits
     * top-right with 20 dp margins.
     */
    public FrameLayout.LayoutParams createLayoutParams(int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            dp(Math.max(1, width)),
            dp(Math.max(1, height)));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = dp(20);
        params.rightMargin = dp(20);
        return params;
    }

    public List<ViewGroup> getSlots() {
        return slots.snapshot();
    }

    /**
     * Idempotent; capture stops first, then the installer restores the slots, then hidden sources
     * get back their saved visibility.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        stopCapture();
        replaceInstaller(null);
        for (Map.Entry<View, Integer> entry : hiddenSources.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        hiddenSources.clear();
    }
}
