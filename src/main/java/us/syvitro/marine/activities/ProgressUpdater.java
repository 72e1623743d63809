/*
 * Each time it runs, it reads the current playback position once and copies it into the play queue
 * activity's progress slider and elapsed-time label.
 */
package us.syvitro.marine.activities;

import us.syvitro.utils.FormatUtils;
import us.syvitro.marine.helpers.PlaybackHelper;

final class ProgressUpdater implements Runnable {
    final PlayQueueActivity activity;

    ProgressUpdater(PlayQueueActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The position is read a single time, so the slider and the text show the same value.
        int position = PlaybackHelper.getPosition();
        activity.progressSlider
                .setProgress(position);
        activity.currentDuration.setText(FormatUtils
                .formatTime(position));
    }

}
