/*
 * Compares the running SDK level with fixed platform versions, builds a tint that only colors the
 * pressed state, and looks up the status bar height from the platform's resources.
 */
package us.syvitro.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;

/**
 * Platform checks and small device helpers.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Views cast their own shadows from Lollipop on. */
    public static boolean supportsViewElevation() {
        return hasLollipop();
    }

    /** A tint that uses the color for the pressed state and leaves the other states untinted. */
    public static ColorStateList createTintList(int pressedColor) {
        // Entries are matched in order, so the pressed entry must come first. The empty state
        // array then matches every other state and maps it to 0, a fully transparent color.
        return new ColorStateList(new int[][] {
                new int[] {android.R.attr.state_pressed}, new int[0]
        }, new int[] {
                pressedColor, 0
        });
    }

    public static int getStatusBarHeight(Context context) {
        // The dimension is looked up by name in the platform package. An id of 0 means no such
        // resource, and the height is then reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
