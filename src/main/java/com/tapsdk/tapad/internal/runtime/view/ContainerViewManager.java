/*
 * Builds container views as ProviderMediaFrameLayout instances and applies common base properties
 * plus child clipping, layout-change animation and an animated height change. Property objects
 * arrive through updateProps and single string styles through setStyle, and both end in the same
 * view calls and in animateHeight. Height animation keeps per-view state in a WeakHashMap keyed by
 * the view. That state holds the expanded size to return to and the animator currently running, so
 * consecutive shrink and restore requests build on a stable baseline instead of on half-finished
 * sizes.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

/**
 * Native container view manager. Handles frame layouts and common layout container properties.
 */
public class ContainerViewManager extends BaseViewManager<FrameLayout, ContainerViewProps> {

    public static final String NAME = "container";
    public static final int VIEW_TYPE = 0;
    private static final int HEIGHT_ANIMATION_DURATION_MS = 300;

    /**
     * Screen density captured once at construction and used to convert dp values to pixels.
     */
    private final float mDensity;
    /**
     * Weak keys let an entry go away once its view is no longer otherwise referenced; entries are
     * read and written only in animateHeight.
     */
    private final WeakHashMap<FrameLayout, HeightAnimationState> mHeightAnimationStates = new WeakHashMap<>();

    public ContainerViewManager(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }

    @Override
    public Class<ContainerViewProps> getPropsClass() {
        return ContainerViewProps.class;
    }

    @Override
    public FrameLayout createView(Context context, String type) {
        return new ProviderMediaFrameLayout(context);
    }

    @Override
    public void updateProps(FrameLayout view, ContainerViewProps props) {
        if (props == null) return;
        applyBaseProps(view, props, mDensity);

        // One flag drives both clipChildren and clipToPadding; null leaves both as they are.
        if (props.clipChildren != null) {
            view.setClipChildren(props.clipChildren);
            view.setClipToPadding(props.clipChildren);
        }

        // Tri-state: true installs a fresh LayoutTransition, false removes it, and null keeps
        // whatever is set.
        if (Boolean.TRUE.equals(props.animateLayoutChanges)) {
            view.setLayoutTransition(new LayoutTransition());
        } else if (Boolean.FALSE.equals(props.animateLayoutChanges)) {
            view.setLayoutTransition(null);
        }

        if (props.heightAnimate != null) {
            animateHeight(view, props.heightAnimate);
        }
    }

    @Override
    public void setStyle(FrameLayout view, String propertyName, String value) {
        // Properties handled by the base style return early; the rest fall to the switch, and
        // unknown names are ignored.
        if (applyBaseStyle(view, propertyName, value, mDensity)) return;
        switch (propertyName) {
            case "clipChildren": {
                // Only "true" or "1" enable clipping; any other value, including null, disables
                // it.
                boolean clip = "true".equals(value) || "1".equals(value);
                view.setClipChildren(clip);
                view.setClipToPadding(clip);
                break;
            }
            case "animateLayoutChanges": {
                if ("true".equals(value) || "1".equals(value)) {
                    view.setLayoutTransition(new LayoutTransition());
                } else {
                    view.setLayoutTransition(null);
                }
                break;
            }
            case "height_animate":
                animateHeight(view, value);
                break;
        }
    }

    /**
     * The value is a signed dp amount. A negative value shrinks the height by that amount and
     * pushes the top margin down by the same amount. A positive value restores the remembered
     * expanded height and margin, whatever its size. With density 2, expanded height 400 px and
     * margin 0, "-50" animates to height 300 and margin 100, and "50" then animates back to 400
     * and 0.
     */
    private void animateHeight(FrameLayout view, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        try {
            float delta = Float.parseFloat(raw);
            int heightDelta = dp2px(Math.abs(delta), mDensity);
            boolean shrink = delta < 0.0f;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // The start is the explicit layout height if there is one, otherwise the measured
            // height. A view of height 0 is not animated, unless it is one collapsed here that is
            // now restored.
            int startHeight = params != null && params.height > 0 ? params.height : view.getHeight();
            if (startHeight <= 0 && (shrink || !mHeightAnimationStates.containsKey(view))) {
                return;
            }
            int startTopMargin = params instanceof FrameLayout.LayoutParams
                    ? ((FrameLayout.LayoutParams) params).topMargin
                    : 0;
            // The first request for a view records its current size as the expanded baseline.
            HeightAnimationState animationState = mHeightAnimationStates.get(view);
            if (animationState == null) {
                animationState = new HeightAnimationState(startHeight, startTopMargin);
                mHeightAnimationStates.put(view, animationState);
            } else if (shrink && !animationState.targetCollapsed && animationState.animator == null) {
                animationState.expandedHeight = startHeight;
                animationState.expandedTopMargin = startTopMargin;
            }
            // Any running animation is cancelled first. The field is cleared before cancel, so the
            // cancel callback's identity check finds nothing to clear. startHeight was read from
            // the live layout params, so the new animation continues from wherever the old one
            // stopped.
            if (animationState.animator != null) {
                ValueAnimator pending = animationState.animator;
                animationState.animator = null;
                pending.cancel();
            }
            // Shrinking clamps at 0, so a delta larger than the baseline collapses the view fully
            // instead of giving a negative height.
            int endHeight = shrink ? Math.max(0, animationState.expandedHeight - heightDelta)
                : animationState.expandedHeight;
            int endTopMargin = shrink ? animationState.expandedTopMargin + heightDelta
                : animationState.expandedTopMargin;
            animationState.targetCollapsed = shrink;
            ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            animator.setDuration(HEIGHT_ANIMATION_DURATION_MS);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float progress = (Float) animation.getAnimatedValue();
                // Linear blend from start to end by the eased progress, truncated to whole pixels;
                // e.g. 400 to 300 at progress 0.5 gives 350.
                int height = (int) (startHeight + (endHeight - startHeight) * progress);
                int topMargin = (int) (startTopMargin + (endTopMargin - startTopMargin) * progress);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // If the view has lost its layout params, this frame is skipped.
                if (layoutParams == null) {
                    return;
                }
                layoutParams.height = height;
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) layoutParams).topMargin = topMargin;
                }
                view.setLayoutParams(layoutParams);
            });
            final HeightAnimationState currentState = animationState;
            // Clears the state's animator only if it is still this one, so the end of a replaced
            // animation cannot wipe out the reference to its successor.
            animator.addListener(new AnimatorListenerAdapter() {
                private void clearIfCurrent(Animator animation) {
                    if (currentState.animator == animation) {
                        currentState.animator = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    clearIfCurrent(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    clearIfCurrent(animation);
                }
            });
            animationState.animator = animator;
            animator.start();
        } catch (NumberFormatException e) {
            // Ignore invalid animation values.
        }
    }

    /**
     * Per-view height bookkeeping: the running animator or null, the height and top margin to
     * restore, and whether the latest request was a shrink.
     */
    public static final class HeightAnimationState {
        ValueAnimator animator;
        int expandedHeight;
        int expandedTopMargin;
        boolean targetCollapsed;

        public HeightAnimationState(int expandedHeight, int expandedTopMargin) {
            this.expandedHeight = expandedHeight;
            this.expandedTopMargin = expandedTopMargin;
        }
    }
}
