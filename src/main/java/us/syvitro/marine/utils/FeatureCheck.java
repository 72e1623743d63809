/*
 * Compares the running SDK level with API 26 and nothing else; the private constructor keeps the
 * class static-only.
 */
package us.syvitro.marine.utils;

import android.os.Build;

/**
 * What the device supports.
 */
public final class FeatureCheck {

    private FeatureCheck() {
    }

    /** Launchers take pinned shortcuts from Android 8 (API 26) on. */
    public static boolean isShortcutSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
