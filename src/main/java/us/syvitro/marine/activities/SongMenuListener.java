/*
 * Handles taps in a track's popup menu on the play queue screen. Each item is dispatched to the
 * activity's track actions or to the playlist helper, using the track and queue position captured
 * at construction.
 */
package us.syvitro.marine.activities;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;

import us.syvitro.models.TrackItem;
import us.syvitro.marine.helpers.PlaylistUtils;

public final class SongMenuListener implements
        PopupMenu.OnMenuItemClickListener {
    final PlayQueueActivity activity;
    final TrackItem item;
    final int position;

    public SongMenuListener(PlayQueueActivity activity,
            TrackItem item, int position) {
        this.activity = activity;
        this.item = item;
        this.position = position;

    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuitem) {
        // Items are matched by string resource IDs, so the popup menu must be built with those IDs
        // as its item IDs. An unknown ID does nothing.
        switch (menuitem.getItemId()) {
            case R.string.go_artist:
                activity.goToArtist(item);
                break;
            case R.string.go_album:
                activity.goToAlbum(item);
                break;
            case R.string.play:
                PlayQueueActivity.playTrack(item);
                break;
            case R.string.add_to_playlist:
                PlaylistUtils.addTrackToPlaylist(activity,
                        item.getId());
                break;
            case R.string.share:
                activity.shareTrack(item);
                break;
            case R.string.delete:
                activity.deleteTrack(item);
                break;
            // Remove is the only action that uses the stored queue position. Every other action
            // works from the track item.
            case R.string.remove:
                activity.removeQueueItem(position);
                break;
        }
        return false;
    }
}
