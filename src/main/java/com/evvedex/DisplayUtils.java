/*
 * Answers two static screen queries from the context's resources: a size class from the
 * configuration, and a pixel width from the display metrics.
 */
package com.evvedex;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts that ColumnGridLayoutManager's span rule rests on.
 */
public final class DisplayUtils {
    /**
     * A tablet is a screen whose shorter side is at least 600dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The screen's width held upright (its shorter side), in pixels, so that in landscape the wider
     * container gets more columns of about the same width.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the same in both orientations. For example, a 1080x1920 screen gives
        // 1080 whether it is held upright or turned.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
