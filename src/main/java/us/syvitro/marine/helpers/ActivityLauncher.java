/*
 * Starts activities from a screen and catches the launch failures, so a missing or refusing target
 * shows a short toast instead of crashing; openEqualizer sends the in-app equalizer screen through
 * the same path.
 */
package us.syvitro.marine.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import us.syvitro.marine.activities.EqualizerActivity;

/**
 * Starts activities, with a toast instead of a crash when nothing can handle the intent.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    /**
     * errorMessage is a string resource id, shown when no activity matches the intent or the
     * system refuses the launch.
     */
    public static void startActivitySafely(Activity activity, Intent intent, int errorMessage) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openEqualizer(Activity activity) {
        startActivitySafely(activity, new Intent(activity, EqualizerActivity.class),
                mobilevalley.mp3player.mp3cutter.ringtonemaker.R.string.no_app_found);
    }
}
