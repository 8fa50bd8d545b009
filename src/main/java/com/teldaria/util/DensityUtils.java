/*
 * Converts density-independent pixels to pixels for the current screen, rounded to the nearest
 * pixel.
 */
package com.teldaria.util;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
