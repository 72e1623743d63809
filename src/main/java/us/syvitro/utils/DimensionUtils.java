package us.syvitro.utils;

import android.content.Context;

/**
 * Converts between density-independent pixels and pixels.
 */
public final class DimensionUtils {

    private static final DimensionUtils INSTANCE = new DimensionUtils();

    private DimensionUtils() {
    }

    public static DimensionUtils getInstance() {
        return INSTANCE;
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
