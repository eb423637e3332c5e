/*
 * Converts requested banner pixel sizes into matching dp and px sizes. A missing dimension is
 * derived from the other at a 2:1 width-to-height ratio. When both are missing, the screen width
 * is used, or 300 dp if that is unusable. Every returned value is at least 1.
 */
package com.tapsdk.tapad.lib_csjadapter;

final class TapCSJBannerSizeResolver {

    private static final int DEFAULT_WIDTH_DP = 300;
    private static final int DEFAULT_ASPECT_WIDTH = 2;
    private static final int DEFAULT_ASPECT_HEIGHT = 1;

    private TapCSJBannerSizeResolver() {
    }

    static Size resolve(int widthPx, int heightPx, float density, int screenWidthPx) {
        // A density that is zero, negative, NaN or infinite is replaced by 1, so toDp never
        // divides by zero or a non-finite value.
        float safeDensity = density > 0f && !Float.isNaN(density) && !Float.isInfinite(density)
                ? density
                : 1f;
        int widthDp = toDp(widthPx, safeDensity);
        int heightDp = toDp(heightPx, safeDensity);

        // Example: both sizes 0 with a 720 px screen at density 2 give 360x180 dp. A height of 100
        // px alone at density 2 gives 50 dp high and 100 dp wide.
        if (widthDp <= 0 && heightDp <= 0) {
            widthDp = toDp(screenWidthPx, safeDensity);
            if (widthDp <= 0) {
                widthDp = DEFAULT_WIDTH_DP;
            }
            heightDp = scale(widthDp, DEFAULT_ASPECT_HEIGHT, DEFAULT_ASPECT_WIDTH);
        } else if (widthDp <= 0) {
            widthDp = scale(heightDp, DEFAULT_ASPECT_WIDTH, DEFAULT_ASPECT_HEIGHT);
        } else if (heightDp <= 0) {
            heightDp = scale(widthDp, DEFAULT_ASPECT_HEIGHT, DEFAULT_ASPECT_WIDTH);
        }

        return new Size(widthDp, heightDp, toPx(widthDp, safeDensity), toPx(heightDp, safeDensity));
    }

    private static int toDp(int valuePx, float density) {
        // A non-positive pixel value returns -1 as the missing marker. A positive one rounds to at
        // least 1 dp, so 1 px at density 3 still yields 1.
        return valuePx > 0 ? Math.max(1, Math.round(valuePx / density)) : -1;
    }

    private static int toPx(int valueDp, float density) {
        return Math.max(1, Math.round(valueDp * density));
    }

    private static int scale(int value, int multiplier, int divisor) {
        // Math.round rounds halves up, e.g. scale(301, 1, 2) gives 151. The result is clamped to
        // the range 1 to Integer.MAX_VALUE.
        long scaled = Math.round((double) value * multiplier / divisor);
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, scaled));
    }

    static final class Size {
        final int widthDp;
        final int heightDp;
        final int widthPx;
        final int heightPx;

        Size(int widthDp, int heightDp, int widthPx, int heightPx) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
        }
    }
}
