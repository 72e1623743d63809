/*
 * Keeps counters for each track in one SQLite table keyed by audio_id, through a single shared
 * helper. Every write first calls ensureRow, which inserts a bare row of defaults and ignores the
 * conflict when the row already exists, so the UPDATE that follows always has a row to change.
 * Reads go through readDouble, which returns 0 for a track with no row. That matches the column
 * defaults, so a track that was never written reads as not favourite and unrated. The list queries
 * share ids, which filters, orders and optionally limits the rows, then copies audio_id into an
 * array.
 */
package us.syvitro.marine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * What the service keeps of each track: when and how often it was played, whether it is a
 * favourite, and its rating.
 */
public final class PlaybackStatsDb extends SQLiteOpenHelper {

    static final String TABLE = "stats";

    private static PlaybackStatsDb instance;

    private PlaybackStatsDb(Context context) {
        super(context, "playback_stats.db", null, 1);
    }

    public static synchronized PlaybackStatsDb getInstance(Context context) {
        if (instance == null) {
            instance = new PlaybackStatsDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every counter defaults to 0, which the list filters below read as never played or not a
        // favourite.
        db.execSQL("CREATE TABLE " + TABLE + " (audio_id INTEGER PRIMARY KEY, last_played INTEGER"
                + " NOT NULL DEFAULT 0, play_count INTEGER NOT NULL DEFAULT 0, favourite INTEGER"
                + " NOT NULL DEFAULT 0, rating REAL NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void ensureRow(SQLiteDatabase db, long audioId) {
        ContentValues values = new ContentValues(1);
        values.put("audio_id", audioId);
        // CONFLICT_IGNORE leaves an existing row untouched, so only a new audio_id gets a fresh
        // row of zeros.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Records one play of the track now. */
    public void addToHistory(long audioId) {
        SQLiteDatabase db = getWritableDatabase();
        // Needed first because the UPDATE changes nothing when the row is missing.
        ensureRow(db, audioId);
        // play_count rises from its stored value, so a first play leaves it at 1, and last_played
        // becomes the current time in milliseconds.
        db.execSQL("UPDATE " + TABLE + " SET play_count = play_count + 1, last_played = ?"
                + " WHERE audio_id = ?", new Object[] {System.currentTimeMillis(), audioId});
    }

    public boolean isFavourite(long audioId) {
        // Any non-zero stored value counts as a favourite, and a missing row reads as 0.
        return readDouble("favourite", audioId) != 0;
    }

    public void setFavourite(long audioId, boolean favourite) {
        // Stored as 1 or 0 through the same double write path as the rating.
        write("favourite", audioId, favourite ? 1 : 0);
    }

    public float getRating(long audioId) {
        // The REAL column is read as a double and narrowed to float.
        return (float) readDouble("rating", audioId);
    }

    public void setRating(long audioId, float rating) {
        write("rating", audioId, rating);
    }

    /** Recently played first. */
    public long[] getRecentIds(int limit) {
        // Tracks that only have a favourite flag or a rating keep last_played at 0, so this filter
        // leaves them out.
        return ids("last_played > 0", "last_played DESC", limit);
    }

    /** Most played first. */
    public long[] getMostPlayedIds(int limit) {
        // Tracks with the same count fall back to the most recent play first.
        return ids("play_count > 0", "play_count DESC, last_played DESC", limit);
    }

    public long[] getFavouriteIds(int limit) {
        // Ordered by track id, not by when the track was marked.
        return ids("favourite != 0", "audio_id", limit);
    }

    private double readDouble(String column, long audioId) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {column}, "audio_id = ?",
                new String[] {String.valueOf(audioId)}, null, null, null);
        try {
            // A missing row gives 0, the same as an untouched default.
            return c.moveToFirst() ? c.getDouble(0) : 0;
        } finally {
            c.close();
        }
    }

    private void write(String column, long audioId, double value) {
        SQLiteDatabase db = getWritableDatabase();
        ensureRow(db, audioId);
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        // Only the named column changes, so the other counters keep their values.
        db.update(TABLE, values, "audio_id = ?", new String[] {String.valueOf(audioId)});
    }

    /** A limit of 0 or less means all rows. */
    private long[] ids(String where, String order, int limit) {
        Cursor c = getReadableDatabase().query(TABLE, new String[] {"audio_id"}, where, null,
                null, null, order, limit > 0 ? String.valueOf(limit) : null);
        try {
            // Sized from the row count so the loop fills every slot; for example, a limit of 10
            // with 3 matching rows gives an array of length 3.
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }
}
