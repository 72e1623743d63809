/*
 * Adds tracks to MediaStore playlists and deletes playlists. addToPlaylist reads the existing
 * playlists and lists them with a final new-playlist entry. The chosen playlist gets the tracks
 * through addMembers; the new-playlist entry asks for a name, creates the playlist with
 * createPlaylist and then calls addMembers. After each change, broadcasts tell the screens that
 * show playlists to reload. The track, artist and album entry points differ only in how they build
 * the id array.
 */
package us.syvitro.marine.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import mobilevalley.mp3player.mp3cutter.ringtonemaker.R;
import us.syvitro.utils.TrackIdUtils;

/**
 * Playlists in MediaStore: the add-to-playlist dialog (an existing playlist or a new one by name),
 * adding members, and deleting a playlist.
 */
public final class PlaylistUtils {

    /**
     * Called after the user confirms, even when no playlist id was given and nothing was removed.
     */
    public interface DeleteConfirmListener {
        void onDeleted();
    }

    private PlaylistUtils() {
    }

    /** A negative id (nothing playing) adds nothing. */
    public static void addTrackToPlaylist(Activity activity, long trackId) {
        if (trackId >= 0) {
            addToPlaylist(activity, new long[] {trackId});
        }
    }

    public static void addArtistToPlaylist(Activity activity, long artistId) {
        // The artist's track ids come from TrackIdUtils; a null or empty array makes addToPlaylist
        // return without showing a dialog.
        addToPlaylist(activity, TrackIdUtils.getArtistTrackIds(activity, artistId));
    }

    public static void addAlbumToPlaylist(Activity activity, long albumId) {
        addToPlaylist(activity, TrackIdUtils.getAlbumTrackIds(activity, albumId));
    }

    /** Asks for a playlist, existing or new, and adds the tracks to it. */
    public static void addToPlaylist(final Activity activity, final long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        final List<Long> playlistIds = new ArrayList<Long>();
        final List<String> names = new ArrayList<String>();
        // Playlists are read sorted by name, and their ids and names go into two parallel lists
        // with matching indices.
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        // A null cursor leaves only the new-playlist entry in the dialog.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                playlistIds.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        // The new-playlist entry follows all playlists, so its index equals playlistIds.size():
        // with two playlists, items 0 and 1 are existing ones and item 2 opens the name dialog.
        names.add(activity.getString(R.string.playlist_new));
        new MaterialDialog.Builder(activity)
                .title(R.string.add_to_playlist)
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which,
                            CharSequence text) {
                        if (which < playlistIds.size()) {
                            addMembers(activity, playlistIds.get(which), ids);
                        } else {
                            askNewPlaylist(activity, ids);
                        }
                    }
                })
                .show();
    }

    private static void askNewPlaylist(final Activity activity, final long[] ids) {
        new MaterialDialog.Builder(activity)
                .title(R.string.playlist_new)
                .input(activity.getString(R.string.playlist_name), "", false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog,
                                    CharSequence input) {
                                long id = createPlaylist(activity, input.toString().trim());
                                // createPlaylist returns -1 when the insert fails; then no members
                                // are added and no toast shows.
                                if (id >= 0) {
                                    addMembers(activity, id, ids);
                                }
                            }
                        })
                .positiveText(R.string.playlist_create)
                .negativeText(android.R.string.cancel)
                .show();
    }

    /** Makes a playlist with that name and returns its id, or -1. */
    public static long createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The insert returns the URI of the new row, whose last path segment is its numeric id, so
        // a URI ending in 42 gives id 42.
        Uri uri = context.getContentResolver().insert(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        return uri == null ? -1 : Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Appends the tracks to the playlist, after its last member, and tells the open playlist
     * screen ("Main1.UPDATE_PLAYLIST_TRACK") and the playlist lists to reload.
     */
    public static void addMembers(Context context, long playlistId, long[] ids) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        String order = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        // Sorting PLAY_ORDER descending puts the highest value first, so one row tells where to
        // append.
        Cursor cursor = resolver.query(uri, new String[] {order}, null, null, order + " DESC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // With members ordered 0 to 4, base becomes 5 and three new ids get 5, 6 and 7; an
                // empty playlist keeps base 0.
                base = cursor.getInt(0) + 1;
            }
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = new ContentValues(2);
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
        }
        // bulkInsert reports how many rows were actually inserted, and that count, not ids.length,
        // goes into the toast.
        int added = resolver.bulkInsert(uri, rows);
        Toast.makeText(context, context.getString(R.string.playlist_added, added),
                Toast.LENGTH_SHORT).show();
        // This broadcast refreshes the open playlist's track list; notifyPlaylistChanged refreshes
        // the lists of playlists.
        context.sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_TRACK"));
        notifyPlaylistChanged(context);
    }

    /** Tells the lists that show playlists to reload. */
    public static void notifyPlaylistChanged(Context context) {
        context.sendBroadcast(new Intent("Main1.UPDATE_PLAYLIST_INTENT"));
    }

    /** Asks whether to delete the playlist; on yes deletes it and tells the listener. */
    public static Dialog createDeleteDialog(final Context context, final Long playlistId,
            String name, final DeleteConfirmListener listener) {
        // The dialog is built but not shown; the caller must show it.
        return new MaterialDialog.Builder(context)
                .title(R.string.playlist_delete)
                .content(R.string.playlist_delete_ask, name)
                .positiveText(R.string.delete)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A null id skips the delete but still reaches the listener below.
                        if (playlistId != null) {
                            context.getContentResolver().delete(
                                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                                    MediaStore.Audio.Playlists._ID + " = ?",
                                    new String[] {String.valueOf(playlistId)});
                            notifyPlaylistChanged(context);
                        }
                        if (listener != null) {
                            listener.onDeleted();
                        }
                    }
                })
                .build();
    }
}
