/*
 * Stores equalizer presets in one SQLite table, through a single shared helper obtained from
 * getInstance. onCreate builds the table with a name column and one integer column per band, each
 * named by band(i). Because of this, the column list, addPreset and getLevels all follow BANDS.
 * addPreset writes the seven levels in order, getPresets lists every row by id, and getLevels
 * reads one row back into an array.
 */
package us.syvitro.marine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The equalizer presets: a name and seven band levels from 0 to 31, 16 being flat.
 */
public final class EqualizerDb extends SQLiteOpenHelper {

    private static final String TABLE = "presets";
    public static final String ID = "_id";
    public static final String NAME = "name";
    private static final int BANDS = 7;

    /**
     * The one helper shared by all callers, created on the first getInstance call under the class
     * lock.
     */
    private static EqualizerDb instance;

    private EqualizerDb(Context context) {
        super(context, "equalizer.db", null, 1);
    }

    public static synchronized EqualizerDb getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the helper does not hold on to the caller's
            // activity or service.
            instance = new EqualizerDb(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With BANDS at 7 this produces _id, name and then band0 to band6, each band NOT NULL.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (" + ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + NAME + " TEXT NOT NULL");
        for (int i = 0; i < BANDS; i++) {
            sql.append(", ").append(band(i)).append(" INTEGER NOT NULL");
        }
        db.execSQL(sql.append(')').toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The column of band i. */
    private static String band(int i) {
        return "band" + i;
    }

    /** All presets in the order they were added: _id, name, band0 to band6. */
    public Cursor getPresets() {
        return getReadableDatabase().query(TABLE, null, null, null, null, null, ID);
    }

    public void addPreset(String name, int b0, int b1, int b2, int b3, int b4, int b5, int b6) {
        // The array lets the loop pair each argument with band(i), so b0 goes to band0 and b6 to
        // band6.
        int[] levels = {b0, b1, b2, b3, b4, b5, b6};
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        for (int i = 0; i < BANDS; i++) {
            values.put(band(i), levels[i]);
        }
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** The seven levels of a preset, or null when there is no such preset. */
    public int[] getLevels(long presetId) {
        // Matches on the primary key, so at most one row comes back.
        Cursor c = getReadableDatabase().query(TABLE, null, ID + " = ?",
                new String[] {String.valueOf(presetId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            int[] levels = new int[BANDS];
            for (int i = 0; i < BANDS; i++) {
                // Each column is found by name, so the result does not depend on the order of
                // columns in the row.
                levels[i] = c.getInt(c.getColumnIndexOrThrow(band(i)));
            }
            return levels;
        } finally {
            // Closed in finally, so the cursor is released on the null return as well.
            c.close();
        }
    }
}
