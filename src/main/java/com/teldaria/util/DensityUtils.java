/*
 * Converts density-independent pixels to pixels for the current screen, rounded to the nearest
 * pixel. Callers use three names for the one conversion: dpToPx, dip2px and dipToPx.
 */
package com.teldaria.util;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
