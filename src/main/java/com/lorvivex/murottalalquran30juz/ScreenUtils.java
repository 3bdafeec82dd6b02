/*
 * Reads screen facts from the context's resources: whether the layout size class is large or
 * bigger, and the length of the screen's shorter side.
 */
package com.lorvivex.murottalalquran30juz;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width held upright: its narrower side, in pixels. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is taken, so the answer does not depend on rotation: 1920×1080 and
        // 1080×1920 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
