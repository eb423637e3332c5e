/*
 * Creates LinearLayout containers that start horizontal with children centered vertically, then
 * applies base properties and overrides orientation and gravity, plus child clipping from props.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

public class LinearContainerViewManager extends BaseViewManager<LinearLayout, ContainerViewProps> {

    public static final String NAME = "linear";
    public static final int VIEW_TYPE = 103;

    private final float mDensity;

    public LinearContainerViewManager(Context context) {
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
    public LinearLayout createView(Context context, String type) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    @Override
    public void updateProps(LinearLayout view, ContainerViewProps props) {
        if (props == null) return;
        applyBaseProps(view, props, mDensity);
        if (props.orientation != null) {
            // Only the exact string "vertical" selects vertical; any other value selects
            // horizontal.
            view.setOrientation("vertical".equals(props.orientation)
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        if (props.gravity != null) {
            view.setGravity(parseGravity(props.gravity));
        }
        if (props.clipChildren != null) {
            view.setClipChildren(props.clipChildren);
            view.setClipToPadding(props.clipChildren);
        }
    }

    @Override
    public void setStyle(LinearLayout view, String propertyName, String value) {
        if (applyBaseStyle(view, propertyName, value, mDensity)) return;
        switch (propertyName) {
            case "orientation":
                // As in updateProps, any value other than "vertical", including null, gives
                // horizontal.
                view.setOrientation("vertical".equals(value)
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                break;
            case "gravity":
                view.setGravity(parseGravity(value));
                break;
        }
    }

    /**
     * Maps a gravity keyword to one Gravity constant. "end" and "right" both give END, while
     * "start", "left" and any unrecognized word give START. The value must be non-null, since a
     * switch on a null String throws NullPointerException.
     */
    private int parseGravity(String value) {
        switch (value) {
            case "center": return Gravity.CENTER;
            case "center_vertical": return Gravity.CENTER_VERTICAL;
            case "center_horizontal": return Gravity.CENTER_HORIZONTAL;
            case "end":
            case "right": return Gravity.END;
            case "bottom": return Gravity.BOTTOM;
            case "start":
            case "left":
            default: return Gravity.START;
        }
    }
}
