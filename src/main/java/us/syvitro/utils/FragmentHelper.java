/*
 * Puts the given fragment in place of the current one in the container, without adding the change
 * to the back stack.
 */
package us.syvitro.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

/**
 * Shows a fragment in the activity's R.id.container, in place of the one there.
 */
public final class FragmentHelper {

    private FragmentHelper() {
    }

    public static void showFragment(FragmentActivity activity, Fragment fragment) {
        // commitAllowingStateLoss still runs after the activity has saved its state, but the
        // change can be lost if the activity is later restored.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }
}
