/*
 * Asks the package manager for one package's info and turns its presence into a boolean.
 */
package us.syvitro.marine.j;

import android.content.Context;
import android.content.pm.PackageManager;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Whether the user has the paid version: its package (R.string.pro_package_name) is installed.
 */
public final class ProChecker {

    private ProChecker() {
    }

    public static boolean isPro(Context context) {
        try {
            // Flags 0 requests only basic info; the lookup serves purely as an existence test.
            context.getPackageManager().getPackageInfo(
                    context.getString(R.string.pro_package_name), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
