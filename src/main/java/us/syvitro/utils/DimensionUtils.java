/*
 * Multiplies dp by the display density without rounding; for example, 8 dp at density 2.0 gives 16
 * px.
 */
package us.syvitro.utils;

import android.content.Context;

/**
 * Converts between density-independent pixels and pixels.
 */
public final class DimensionUtils {

    private DimensionUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
