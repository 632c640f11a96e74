package com.velnovex.HaschakSistersSongsOffline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtils {
    /**
     * Columns adapt to the width on screens of normal size and larger.
     */
    static public boolean useAdaptiveColumns(final Context context) {
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    /**
     * The width of the screen held upright, in pixels: its shorter side, so a wider view (a
     * screen turned sideways, a tablet) gets more columns of about the same width.
     */
    static public int getScreenWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
