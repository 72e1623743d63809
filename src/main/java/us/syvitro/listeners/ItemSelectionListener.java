/*
 * Track-list callbacks by position; the menu callback also gets the anchor view and the row's
 * track.
 */
package us.syvitro.listeners;

import android.view.View;

import us.syvitro.models.TrackItem;

/**
 * Row events of a track list.
 */
public interface ItemSelectionListener {
    void onMenuClick(View view, TrackItem entry, int position);

    void onItemClick(int position);

    boolean onItemLongClick(int position);
}
