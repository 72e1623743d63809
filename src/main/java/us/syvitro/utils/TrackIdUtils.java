/*
 * Turns lists and MediaStore queries into arrays of audio ids for playback. The library, artist
 * and album lookups all go through query, which reads each row's file path so
 * MusicUtils.isBlacklisted can drop excluded tracks. Every method returns null instead of an empty
 * array when no id remains. getSongIds works on items already in memory and honours their
 * selection flags.
 */
package us.syvitro.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import us.syvitro.models.TrackItem;

/**
 * Track ids for playback: from lists, albums, artists and the whole library (without what the
 * blacklist excludes), and the time text.
 */
public final class TrackIdUtils {

    private TrackIdUtils() {
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String makeTimeString(Context context, long secs) {
        // The same split as FormatUtils.formatDuration but from seconds: 3725 gives 1:02:05 and 59
        // gives 0:59. The context is not read.
        long h = secs / 3600;
        long m = secs / 60 % 60;
        long s = secs % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /** The ids of the list in order; null for a null or empty list. */
    public static long[] toIdArray(List<TrackItem> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            return null;
        }
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).id;
        }
        return ids;
    }

    /** The ids of the selected entries, or of all entries when none is selected. */
    public static long[] getSongIds(Context context, List<TrackItem> entries) {
        if (entries == null) {
            return null;
        }
        boolean anySelected = false;
        // The first pass finds out whether anything is selected. With three entries and only the
        // second selected, only its id is returned; with none selected, all three are.
        for (TrackItem entry : entries) {
            anySelected |= entry.isSelected();
        }
        List<Long> ids = new ArrayList<Long>();
        for (TrackItem entry : entries) {
            if (!anySelected || entry.isSelected()) {
                ids.add(entry.id);
            }
        }
        return toArray(ids);
    }

    /** Every music track of the library, by title. */
    public static long[] getAllSongIds(Context context) {
        // IS_MUSIC != 0 leaves out audio not flagged as music. The tracks are ordered by
        // MediaStore's sortable title key.
        return query(context, MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                MediaStore.Audio.Media.TITLE_KEY);
    }

    /** The tracks of an artist, by album and track number; null for a null id. */
    public static long[] getArtistTrackIds(Context context, Long artistId) {
        if (artistId == null) {
            return null;
        }
        // The id is bound as an argument instead of being spliced into the selection text.
        // ALBUM_KEY groups the tracks by album before TRACK orders them.
        return query(context, MediaStore.Audio.Media.ARTIST_ID + " = ?",
                new String[] {String.valueOf(artistId)},
                MediaStore.Audio.Media.ALBUM_KEY + ", " + MediaStore.Audio.Media.TRACK);
    }

    /** The tracks of an album, by track number. */
    public static long[] getAlbumTrackIds(Context context, long albumId) {
        return query(context, MediaStore.Audio.Media.ALBUM_ID + " = ?",
                new String[] {String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK);
    }

    /** The key of an album's art (see ShortcutUtils). */
    public static String getAlbumArtKey(Long albumId) {
        // Uses the same ALBUM prefix as ShortcutUtils, so album id 12 gives album:12. A null id
        // gives album:null.
        return ShortcutUtils.ALBUM + albumId;
    }

    private static long[] query(Context context, String where, String[] args, String order) {
        // Only _ID and DATA are requested; their order fixes the column indexes 0 and 1 read
        // below.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                where, args, order);
        if (cursor == null) {
            return null;
        }
        List<Long> ids = new ArrayList<Long>();
        MusicUtils settings = MusicUtils.getInstance(context);
        try {
            while (cursor.moveToNext()) {
                if (!settings.isBlacklisted(cursor.getString(1))) {
                    ids.add(cursor.getLong(0));
                }
            }
        } finally {
            cursor.close();
        }
        return toArray(ids);
    }

    private static long[] toArray(List<Long> ids) {
        if (ids.isEmpty()) {
            return null;
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
