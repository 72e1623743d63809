/*
 * Wraps one support ActionMode for multi-select lists. update starts it on demand and keeps the
 * title at the selected count, and finish ends it. Menu taps go to the ActionModeCallback. When
 * the mode is destroyed, by finish or by the user, actionMode is cleared before the callback runs,
 * so the next update starts a fresh mode. Each menu item uses the same string id for its id and
 * its title.
 */
package us.syvitro.marine.helpers;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

/**
 * The selection action mode of the track and album lists: its items use string ids, and its
 * title shows how many rows are selected.
 */
public final class ActionModeHelper {

    public interface ActionModeCallback {
        boolean onActionItemClicked(MenuItem item);

        void onDestroyActionMode();
    }

    private static final int[] ITEMS = {
            R.string.select_all, R.string.play_next, R.string.add_to_queue, R.string.delete,
            R.string.add_to_playlist
    };

    private final ActionModeCallback callback;
    private ActionMode actionMode;

    public ActionModeHelper(ActionModeCallback callback) {
        this.callback = callback;
    }

    /** Starts the action mode on the first call; every call shows the count. */
    public void update(Activity activity, int count) {
        // Hosts that are not an AppCompatActivity get no action mode, and the count is then not
        // shown.
        if (actionMode == null && activity instanceof AppCompatActivity) {
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    for (int id : ITEMS) {
                        menu.add(Menu.NONE, id, Menu.NONE, id);
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returns false because the menu built in onCreateActionMode never changes.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return callback.onActionItemClicked(item);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Cleared first, so an update called from the callback starts a new mode
                    // instead of retitling the ended one.
                    actionMode = null;
                    callback.onDestroyActionMode();
                }
            });
        }
        if (actionMode != null) {
            // For example, three selected rows show the title 3.
            actionMode.setTitle(String.valueOf(count));
        }
    }

    public void finish() {
        // Does nothing when no mode is running.
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
