/*
 * Turns a MediaStore cursor into TrackItem lists. query reads a fixed column set, swapping in the
 * caller's id column, and filters each row through MusicUtils.isBlacklisted unless all is set.
 * byIds builds an IN query for a list of ids, then rebuilds the list in the ids' order from a map,
 * so cursor order never matters there.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;

/**
 * Reads tracks from MediaStore, leaving out what the blacklist excludes.
 */
public final class TrackQuery {

    /**
     * Column positions are fixed: the row reader uses indexes 0 to 9. Index 0 is replaced per call
     * by the id column. Index 9 keeps _id, which in member tables is the member row and in the
     * media table the track itself.
     */
    static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media._ID
    };

    private TrackQuery() {
    }

    /**
     * The tracks of a query in cursor order. idColumn names the column with the audio id (it is
     * "audio_id" for playlist and genre members).
     */
    public static List<TrackItem> query(Context context, Uri uri, String idColumn, String where,
            String[] args, String order) {
        return query(context, uri, idColumn, where, args, order, false);
    }

    /** As above; with all, the excluded tracks too. */
    static List<TrackItem> query(Context context, Uri uri, String idColumn, String where,
            String[] args, String order, boolean all) {
        // A clone, so replacing index 0 never changes the shared COLUMNS array for other calls.
        String[] columns = COLUMNS.clone();
        columns[0] = idColumn;
        List<TrackItem> tracks = new ArrayList<TrackItem>();
        Cursor c = context.getContentResolver().query(uri, columns, where, args, order);
        if (c == null) {
            return tracks;
        }
        MusicUtils settings = MusicUtils.getInstance(context);
        try {
            while (c.moveToNext()) {
                TrackItem t = new TrackItem();
                t.id = c.getLong(0);
                t.title = c.getString(1);
                t.artist = c.getString(2);
                t.artistId = c.getLong(3);
                t.album = c.getString(4);
                t.albumId = c.getLong(5);
                t.path = c.getString(6);
                t.duration = c.getLong(7);
                t.trackNumber = c.getInt(8);
                t.memberId = c.getLong(9);
                // all skips the blacklist; byIds turns it on for the queue so that entries stay
                // index for index with the service's queue.
                if (all || !settings.isBlacklisted(t.path)) {
                    tracks.add(t);
                }
            }
        } finally {
            c.close();
        }
        return tracks;
    }

    /** The tracks with these ids, in the order of the ids (repeats included). */
    public static List<TrackItem> byIds(Context context, long[] ids) {
        return byIds(context, ids, false);
    }

    /**
     * As above; for the play queue (queue true) an entry for every id, index for index with the
     * service's queue: excluded tracks too, and the id alone where MediaStore has no track.
     */
    public static List<TrackItem> byIds(Context context, long[] ids, boolean queue) {
        List<TrackItem> ordered = new ArrayList<TrackItem>();
        if (ids == null || ids.length == 0) {
            return ordered;
        }
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        Map<Long, TrackItem> byId = new HashMap<Long, TrackItem>();
        for (TrackItem t : query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID, where.append(')').toString(), args, null, queue)) {
            // One entry per id. The cursor returns each row once, so the ordered list below is
            // what restores repeats.
            byId.put(t.id, t);
        }
        for (long id : ids) {
            TrackItem t = byId.get(id);
            // Only for the queue does a track that MediaStore lacks keep its place, as an item
            // holding just its id; elsewhere it is skipped.
            if (t == null && queue) {
                t = new TrackItem();
                t.id = id;
            }
            if (t != null) {
                // A fresh copy per position, so an id that repeats gives separate objects rather
                // than one shared item.
                TrackItem copy = new TrackItem();
                copy.id = t.id;
                copy.title = t.title;
                copy.artist = t.artist;
                copy.artistId = t.artistId;
                copy.album = t.album;
                copy.albumId = t.albumId;
                copy.path = t.path;
                copy.duration = t.duration;
                copy.trackNumber = t.trackNumber;
                ordered.add(copy);
            }
        }
        return ordered;
    }
}
