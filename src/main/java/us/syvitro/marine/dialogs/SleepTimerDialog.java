/*
 * Shows a list of sleep-timer durations and passes the chosen one to PlaybackHelper. The labels
 * are built from MINUTES in the same order, so the tapped index maps straight back to a minute
 * value, with 0 shown as Off and passed on as 0.
 */
package us.syvitro.marine.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.marine.helpers.PlaybackHelper;

/**
 * The sleep timer: the user picks the minutes, and playback stops when they run out.
 */
public class SleepTimerDialog extends DialogFragment {

    static final int[] MINUTES = {0, 5, 10, 15, 30, 45, 60, 90};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[MINUTES.length];
        for (int i = 0; i < MINUTES.length; i++) {
            // For example, 15 becomes "15 minutes".
            labels[i] = MINUTES[i] == 0 ? "Off" : MINUTES[i] + " minutes";
        }
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.sleep_timer)
                .items(labels)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which,
                            CharSequence text) {
                        // which indexes MINUTES directly, because the labels were built in the
                        // same order.
                        PlaybackHelper.setSleepTimer(MINUTES[which]);
                        // text is the tapped label, so choosing 30 shows "Playback stops in 30
                        // minutes".
                        Toast.makeText(dialog.getContext(), MINUTES[which] == 0 ? "Sleep timer off"
                                : "Playback stops in " + text, Toast.LENGTH_SHORT).show();
                    }
                })
                .build();
    }
}
