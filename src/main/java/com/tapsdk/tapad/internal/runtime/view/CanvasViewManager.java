/*
 * Turns string style properties into drawing commands and variable updates on a CanvasView.
 * setStyle routes by property name: names prefixed "var_" set a numeric variable, names prefixed
 * "animate_" animate one, and fixed names such as "fillRect" or "strokeArc" parse a
 * comma-separated argument list and hand it to the matching CanvasView method. Start and end
 * values for strokeArc and clearStrokeArc may be literals or variable references, read by
 * parseFloatValue, and colors go through parseCanvasColor. Parse failures are caught inside each
 * branch, so malformed input is dropped without raising.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Color;

public class CanvasViewManager extends BaseViewManager<CanvasView, CanvasViewProps> {

    private static final String TAG = "CanvasViewManager";

    @Override
    public String getName() {
        return "Canvas";
    }

    @Override
    public Class<CanvasViewProps> getPropsClass() {
        return CanvasViewProps.class;
    }

    @Override
    public int getViewType() {
        return 6;
    }

    @Override
    public CanvasView createView(Context context, String type) {
        return new CanvasView(context);
    }

    @Override
    public void updateProps(CanvasView view, CanvasViewProps props) {
    }

    @Override
    public void setStyle(CanvasView view, String propertyName, String value) {
        // Both must be non-null before any branch runs. Even "clearCommands", which ignores its
        // value, needs a non-null value to take effect, and a null name never reaches the switch
        // below.
        if (propertyName == null || value == null) return;
        // The variable name is everything after the 4-character prefix: "var_progress" with "0.5"
        // sets progress to 0.5. A value that is not a number leaves the variable unchanged.
        if (propertyName.startsWith("var_")) {
            String varName = propertyName.substring(4);
            try {
                float varValue = Float.parseFloat(value);
                view.setVariable(varName, varValue);
            } catch (NumberFormatException e) {
                // ignore
            }
            return;
        }
        // Four or more fields "from,to,duration,easing" first set the variable to from and then
        // animate it to to; e.g. "0,1,500,linear" snaps to 0 and animates to 1 over 500. With one
        // to three fields the animation starts from the current value, duration defaults to 300
        // and easing to "linear", so "1" means to 1 over 300. Any parse failure, including an
        // empty value, skips the update.
        if (propertyName.startsWith("animate_")) {
            String varName = propertyName.substring(8);
            try {
                String[] p = value.split(",");
                if (p.length >= 4) {
                    float from = Float.parseFloat(p[0]);
                    float to = Float.parseFloat(p[1]);
                    int duration = Integer.parseInt(p[2]);
                    String easing = p[3];
                    view.setVariable(varName, from);
                    view.animateVariable(varName, to, duration, easing);
                } else if (p.length >= 1) {
                    float to = Float.parseFloat(p[0]);
                    int duration = p.length > 1 ? Integer.parseInt(p[1]) : 300;
                    String easing = p.length > 2 ? p[2] : "linear";
                    view.animateVariable(varName, to, duration, easing);
                }
            } catch (Exception e) {
                // ignore
            }
            return;
        }
        // Names not listed below are ignored. Each drawing case splits the value on commas and
        // reads fixed positions. Too few fields throw ArrayIndexOutOfBoundsException and a bad
        // number throws NumberFormatException; both are caught, so that command is simply not
        // passed to the view.
        switch (propertyName) {
            // Fields are x1,y1,x2,y2,x3,y3,color, seven in all.
            case "fillTriangle": {
                try {
                    String[] p = value.split(",");
                    float x1 = Float.parseFloat(p[0]), y1 = Float.parseFloat(p[1]);
                    float x2 = Float.parseFloat(p[2]), y2 = Float.parseFloat(p[3]);
                    float x3 = Float.parseFloat(p[4]), y3 = Float.parseFloat(p[5]);
                    int color = parseCanvasColor(p[6]);
                    view.addFillTriangle(x1, y1, x2, y2, x3, y3, color);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            // Fields are x,y,w,h,color; e.g. "10,20,100,50,#FF0000" gives a 100 by 50 red
            // rectangle at (10,20). Fields beyond the fifth are ignored.
            case "fillRect": {
                try {
                    String[] p = value.split(",");
                    float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
                    float w = Float.parseFloat(p[2]), h = Float.parseFloat(p[3]);
                    int color = parseCanvasColor(p[4]);
                    view.addFillRect(x, y, w, h, color);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            case "clearRect": {
                try {
                    String[] p = value.split(",");
                    float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
                    float w = Float.parseFloat(p[2]), h = Float.parseFloat(p[3]);
                    view.addClearRect(x, y, w, h);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            case "clearCircle": {
                try {
                    String[] p = value.split(",");
                    float x = Float.parseFloat(p[0]), y = Float.parseFloat(p[1]);
                    float r = Float.parseFloat(p[2]);
                    view.addClearCircle(x, y, r);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            // Fields are cx,cy,r,start,end,width. Start and end may be variable references such as
            // "var:angle*3.6", parsed by parseFloatValue.
            case "clearStrokeArc": {
                try {
                    String[] p = value.split(",");
                    float cx = Float.parseFloat(p[0]), cy = Float.parseFloat(p[1]);
                    float r = Float.parseFloat(p[2]);
                    CanvasView.FloatValue start = parseFloatValue(p[3]);
                    CanvasView.FloatValue end = parseFloatValue(p[4]);
                    float width = Float.parseFloat(p[5]);
                    view.addClearStrokeArc(cx, cy, r, start, end, width);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            // Same layout as clearStrokeArc but with a color inserted before the width, seven
            // fields in all.
            case "strokeArc": {
                try {
                    String[] p = value.split(",");
                    float cx = Float.parseFloat(p[0]), cy = Float.parseFloat(p[1]);
                    float r = Float.parseFloat(p[2]);
                    CanvasView.FloatValue start = parseFloatValue(p[3]);
                    CanvasView.FloatValue end = parseFloatValue(p[4]);
                    int color = parseCanvasColor(p[5]);
                    float width = Float.parseFloat(p[6]);
                    view.addStrokeArc(cx, cy, r, start, end, color, width);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            // Start and end here are variable names passed through as raw, untrimmed strings, not
            // the "var:" syntax used by strokeArc.
            case "fillArcVar": {
                try {
                    String[] p = value.split(",");
                    float cx = Float.parseFloat(p[0]), cy = Float.parseFloat(p[1]);
                    float r = Float.parseFloat(p[2]);
                    String startVar = p[3], endVar = p[4];
                    int color = parseCanvasColor(p[5]);
                    view.addFillArcVar(cx, cy, r, startVar, endVar, color);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            case "fillArc": {
                try {
                    String[] p = value.split(",");
                    float cx = Float.parseFloat(p[0]), cy = Float.parseFloat(p[1]);
                    float r = Float.parseFloat(p[2]);
                    float startAngle = Float.parseFloat(p[3]), endAngle = Float.parseFloat(p[4]);
                    int color = parseCanvasColor(p[5]);
                    view.addFillArc(cx, cy, r, startAngle, endAngle, color);
                } catch (Exception e) {
                    // ignore
                }
                break;
            }
            // Takes no arguments; the value is not read beyond the non-null check above.
            case "clearCommands":
                view.clearCommands();
                break;
        }
    }

    /**
     * Returns a variable reference for "var:name" or "var:name*multiplier", otherwise a literal.
     * "var:angle*3.6" gives variable angle scaled by 3.6, "var:angle" gives angle alone, and " 90
     * " gives literal 90. A non-numeric literal or multiplier throws NumberFormatException into
     * the caller's catch.
     */
    private CanvasView.FloatValue parseFloatValue(String raw) {
        String trimmed = raw.trim();
        if (trimmed.startsWith("var:")) {
            String content = trimmed.substring(4);
            int starIdx = content.indexOf('*');
            // A '*' at position 0 does not count as a multiplier, so "var:*2" makes the whole "*2"
            // the variable name.
            if (starIdx > 0) {
                String varName = content.substring(0, starIdx).trim();
                float multiplier = Float.parseFloat(content.substring(starIdx + 1).trim());
                return CanvasView.FloatValue.variable(varName, multiplier);
            }
            return CanvasView.FloatValue.variable(content);
        }
        return CanvasView.FloatValue.literal(Float.parseFloat(trimmed));
    }

    /**
     * Uses Color.parseColor, so hex forms like "#RRGGBB" and the color names it knows are
     * accepted. Null, empty or unparseable input becomes white rather than failing the command.
     */
    private int parseCanvasColor(String raw) {
        if (raw == null || raw.isEmpty()) return Color.WHITE;
        try {
            return Color.parseColor(raw.trim());
        } catch (Exception e) {
            return Color.WHITE;
        }
    }
}
