/*
 * Stands in for Android's media provider (MediaStore, authority "media"), which Robolectric does
 * not have: an in-memory SQLite library answering the MediaStore.Audio URIs the app uses, with
 * the standard column names. Host side only: it lives on the test class path.
 */
package us.syvitro.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class MediaStoreStandIn extends ContentProvider {

    /** The track list the start reads when it is given none. */
    public static final String SAMPLE = "stubs/host/sample-tracks.txt";
    public static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private static final String MEDIA_TYPED = "_data TEXT,title TEXT,title_key TEXT,"
            + "artist TEXT,artist_id INTEGER,artist_key TEXT,album TEXT,album_id INTEGER,"
            + "album_key TEXT,duration INTEGER,track INTEGER,year INTEGER,is_music INTEGER,"
            + "mime_type TEXT,date_added INTEGER,date_modified INTEGER,_display_name TEXT,"
            + "_size INTEGER,album_artist TEXT,composer TEXT,genre TEXT,genre_id INTEGER,"
            + "bookmark INTEGER,is_podcast INTEGER,is_ringtone INTEGER,is_alarm INTEGER,"
            + "is_notification INTEGER";
    private static final String MEDIA_COLUMNS = MEDIA_TYPED.replaceAll(" [A-Z]+", "");

    private static final String[] SCHEMA = {
        "CREATE TABLE audio(_id INTEGER PRIMARY KEY," + MEDIA_TYPED + ")",
        "CREATE TABLE playlists(_id INTEGER PRIMARY KEY,name TEXT,_data TEXT,"
                + "date_added INTEGER,date_modified INTEGER)",
        "CREATE TABLE playlists_map(_id INTEGER PRIMARY KEY,audio_id INTEGER,"
                + "playlist_id INTEGER,play_order INTEGER)",
        "CREATE TABLE album_art(album_id INTEGER PRIMARY KEY,_data TEXT)",
        "CREATE TRIGGER audio_gone DELETE ON audio BEGIN"
                + " DELETE FROM playlists_map WHERE audio_id=old._id; END",
        "CREATE TRIGGER playlist_gone DELETE ON playlists BEGIN"
                + " DELETE FROM playlists_map WHERE playlist_id=old._id; END",
        "CREATE VIEW albums AS SELECT album_id AS _id,album_id,album,album_key,artist,artist_id,"
                + "artist_key,count(*) AS numsongs,min(year) AS minyear,max(year) AS maxyear,"
                + "min(year) AS first_year,max(year) AS last_year,(SELECT _data FROM album_art"
                + " WHERE album_art.album_id=audio.album_id) AS album_art FROM audio"
                + " GROUP BY album_id",
        "CREATE VIEW artists AS SELECT artist_id AS _id,artist,artist_key,"
                + "count(DISTINCT album_id) AS number_of_albums,count(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id",
        "CREATE VIEW genres AS SELECT genre_id AS _id,genre AS name FROM audio"
                + " WHERE genre_id IS NOT NULL GROUP BY genre_id",
        "CREATE VIEW genre_members AS SELECT *,_id AS audio_id FROM audio",
        "CREATE VIEW members AS SELECT m._id AS _id,m.audio_id,m.playlist_id,m.play_order,a."
                + MEDIA_COLUMNS.replace(",", ",a.")
                + " FROM playlists_map m JOIN audio a ON a._id=m.audio_id",
    };

    /**
     * Path under content://media/external/, table or view, the condition the path adds (each ?
     * takes the next number of the path) and the default order. The index is the matcher code.
     */
    private static final String[][] ROUTES = {
        {"audio/media", "audio", null, null},
        {"audio/media/#", "audio", "_id=?", null},
        {"audio/albums", "albums", null, "album_key"},
        {"audio/albums/#", "albums", "_id=?", null},
        {"audio/artists", "artists", null, "artist_key"},
        {"audio/artists/#", "artists", "_id=?", null},
        {"audio/artists/#/albums", "albums",
                "_id IN (SELECT album_id FROM audio WHERE artist_id=?)", "album_key"},
        {"audio/genres", "genres", null, "name"},
        {"audio/genres/#", "genres", "_id=?", null},
        {"audio/genres/#/members", "genre_members", "genre_id=?", "title_key"},
        {"audio/playlists", "playlists", null, "name"},
        {"audio/playlists/#", "playlists", "_id=?", null},
        {"audio/playlists/#/members", "members", "playlist_id=?", "play_order"},
        {"audio/playlists/#/members/#", "members", "playlist_id=? AND _id=?", null},
        {"audio/albumart", "album_art", null, null},
        {"audio/albumart/#", "album_art", "album_id=?", null},
    };
    private static final int MEDIA = 0, PLAYLISTS = 10, MEMBERS = 12, MEMBER = 13, ART = 14;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < ROUTES.length; i++) {
            MATCHER.addURI("media", "external/" + ROUTES[i][0], i);
        }
    }

    private static MediaStoreStandIn installed;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String sql : SCHEMA) {
                    d.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        // MediaStore's own provider answers getType with the MIME type of each content URI, for
        // example vnd.android.cursor.dir/audio for audio media, whereas this stub always gives
        // null.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            return null;
        }
        List<String> all = new ArrayList<>();
        String where = where(code, uri, selection, args, all);
        String order = sortOrder != null ? sortOrder : ROUTES[code][3];
        Cursor c = db.rawQuery("SELECT " + (projection == null ? "*" : TextUtils.join(",",
                projection)) + " FROM " + ROUTES[code][1] + (where == null ? "" : " WHERE "
                + where) + (order == null ? "" : " ORDER BY " + order),
                all.toArray(new String[0]));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues in) {
        int code = MATCHER.match(uri);
        ContentValues v = new ContentValues(in);
        long now = System.currentTimeMillis() / 1000;
        if (code == MEDIA) {
            String path = v.getAsString("_data");
            if (path != null && !v.containsKey("_display_name")) {
                v.put("_display_name", new File(path).getName());
            }
            if (v.getAsString("title") == null) {
                v.put("title", path == null ? "" : new File(path).getName()
                        .replaceFirst("\\.[^.]*$", ""));
            }
            putIfAbsent(v, "artist", MediaStore.UNKNOWN_STRING);
            putIfAbsent(v, "album", MediaStore.UNKNOWN_STRING);
            putIfAbsent(v, "is_music", 1);
            putIfAbsent(v, "mime_type", "audio/mpeg");
            putIfAbsent(v, "date_added", now);
            putIfAbsent(v, "date_modified", now);
            link(v);
        } else if (code == PLAYLISTS) {
            putIfAbsent(v, "date_added", now);
            putIfAbsent(v, "date_modified", now);
        } else if (code == MEMBERS) {
            String playlist = uri.getPathSegments().get(3);
            v.put("playlist_id", playlist);
            if (!v.containsKey("play_order")) {
                v.put("play_order", number("SELECT ifnull(max(play_order),-1)+1 FROM"
                        + " playlists_map WHERE playlist_id=?", playlist));
            }
        } else if (code != ART) {
            return null;
        }
        long id = db.insertWithOnConflict(table(code), null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues in, String selection, String[] args) {
        int code = MATCHER.match(uri);
        if (code == MEMBER && uri.getQueryParameter("move") != null) {
            return move(uri.getPathSegments().get(3),
                    Integer.parseInt(uri.getLastPathSegment()), in.getAsInteger("play_order"));
        }
        String table = table(code);
        if (table == null) {
            return 0;
        }
        ContentValues v = new ContentValues(in);
        if (code <= MEDIA + 1) {
            link(v);
        }
        List<String> all = new ArrayList<>();
        String where = writeWhere(code, uri, selection, args, all);
        int n = db.update(table, v, where, all.toArray(new String[0]));
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int code = MATCHER.match(uri);
        String table = table(code);
        if (table == null) {
            return 0;
        }
        List<String> all = new ArrayList<>();
        int n = db.delete(table, writeWhere(code, uri, selection, args, all),
                all.toArray(new String[0]));
        if (n > 0) {
            notifyChange(uri);
        }
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ART + 1) {
            Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id=?",
                    new String[] {uri.getLastPathSegment()});
            try {
                if (c.moveToFirst() && c.getString(0) != null && new File(c.getString(0))
                        .isFile()) {
                    return ParcelFileDescriptor.open(new File(c.getString(0)),
                            ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } finally {
                c.close();
            }
        }
        throw new FileNotFoundException("No art for " + uri);
    }

    /**
     * What MediaStore.Audio.Playlists.Members.moveItem asks for: the member at position from
     * (in play order) goes to position to, taking the play order held there; the members in
     * between shift by one.
     */
    private int move(String playlist, int from, int to) {
        List<long[]> rows = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT _id,play_order FROM playlists_map WHERE playlist_id=?"
                + " ORDER BY play_order", new String[] {playlist});
        while (c.moveToNext()) {
            rows.add(new long[] {c.getLong(0), c.getLong(1)});
        }
        c.close();
        if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size()) {
            return 0;
        }
        long[] orders = new long[rows.size()];
        for (int i = 0; i < orders.length; i++) {
            orders[i] = rows.get(i)[1];
        }
        rows.add(to, rows.remove(from));
        db.beginTransaction();
        try {
            for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                ContentValues v = new ContentValues(1);
                v.put("play_order", orders[i]);
                db.update("playlists_map", v, "_id=?",
                        new String[] {String.valueOf(rows.get(i)[0])});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(MediaStore.Audio.Playlists.Members.getContentUri("external",
                Long.parseLong(playlist)));
        return 1;
    }

    /** Fills the keys and the artist, album and genre ids a media row's names call for. */
    private void link(ContentValues v) {
        String[][] names = {{"artist", "artist_id", "artist_key"},
            {"album", "album_id", "album_key"}, {"genre", "genre_id", null}, {"title", null,
                "title_key"}};
        for (String[] n : names) {
            String name = v.getAsString(n[0]);
            if (name == null) {
                continue;
            }
            if (n[2] != null && !v.containsKey(n[2])) {
                v.put(n[2], key(name));
            }
            if (n[1] != null && !v.containsKey(n[1])) {
                long id = number("SELECT " + n[1] + " FROM audio WHERE " + n[0] + "=?", name);
                v.put(n[1], id >= 0 ? id : number("SELECT ifnull(max(" + n[1] + "),0)+1 FROM"
                        + " audio"));
            }
        }
    }

    private static String key(String name) {
        // Keys here are the name lowercased and trimmed, with a leading the, an or a dropped.
        // MediaStore's own keys come from Audio.keyFor, which also turns the name into a collation
        // key, so sorting by a key here orders plain lowercase text.
        return name.toLowerCase(Locale.ROOT).trim().replaceFirst("^(the|an|a) ", "");
    }

    /** The first column of the first row, or -1. */
    private long number(String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The path's condition and the caller's, with the path's numbers and the caller's args. */
    private static String where(int code, Uri uri, String selection, String[] args,
            List<String> all) {
        for (String segment : uri.getPathSegments()) {
            if (segment.matches("\\d+")) {
                all.add(segment);
            }
        }
        if (args != null) {
            all.addAll(java.util.Arrays.asList(args));
        }
        String own = ROUTES[code][2];
        if (TextUtils.isEmpty(selection)) {
            return own;
        }
        return own == null ? selection : own + " AND (" + selection + ")";
    }

    /** As where(), but members are picked through the view so callers may name media columns. */
    private static String writeWhere(int code, Uri uri, String selection, String[] args,
            List<String> all) {
        String where = where(code, uri, selection, args, all);
        return code == MEMBERS || code == MEMBER
                ? "_id IN (SELECT _id FROM members WHERE " + where + ")" : where;
    }

    private static String table(int code) {
        switch (code) {
            case MEDIA: case MEDIA + 1: return "audio";
            case PLAYLISTS: case PLAYLISTS + 1: return "playlists";
            case MEMBERS: case MEMBER: return "playlists_map";
            case ART: case ART + 1: return "album_art";
            default: return null;
        }
    }

    private static void putIfAbsent(ContentValues v, String key, Object value) {
        if (!v.containsKey(key)) {
            v.put(key, String.valueOf(value));
        }
    }

    /** Tells observers of the URI, and of the lists grouped from media rows when those change. */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (MATCHER.match(uri) <= MEDIA + 1) {
            for (String list : new String[] {"albums", "artists", "genres"}) {
                getContext().getContentResolver().notifyChange(
                        Uri.parse("content://media/external/audio/" + list), null);
            }
        }
    }

    /**
     * Registers a new, empty stand-in for authority "media" and returns it. The one installed
     * before (an earlier test's) is shut down.
     */
    public static MediaStoreStandIn install() {
        if (installed != null) {
            installed.shutdown();
        }
        installed = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        return installed;
    }

    /**
     * Inserts the tracks of a track list (see sample-tracks.txt: path, title, artist, album,
     * genre, track, year, duration in ms, optional art colour, tab-separated) through the
     * resolver, and gives MediaPlayer their media info. Returns the number of tracks.
     */
    public static int load(Context context, File tracks) throws IOException {
        int count = 0;
        BufferedReader in = Files.newBufferedReader(tracks.toPath(), StandardCharsets.UTF_8);
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                if (f[0].equals("playlist")) {
                    playlist(context, f[1], f.length > 2 ? f[2] : "");
                    continue;
                }
                ContentValues v = new ContentValues();
                v.put("_data", f[0]);
                v.put("title", f[1]);
                v.put("artist", f[2]);
                v.put("album", f[3]);
                if (!f[4].isEmpty()) {
                    v.put("genre", f[4]);
                }
                v.put("track", Integer.parseInt(f[5]));
                v.put("year", Integer.parseInt(f[6]));
                v.put("duration", Long.parseLong(f[7]));
                Uri uri = context.getContentResolver().insert(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
                count++;
                ShadowMediaPlayer.MediaInfo info =
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(f[7]), 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f[0]), info);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), info);
                if (f.length > 8 && !f[8].isEmpty()) {
                    Cursor c = context.getContentResolver().query(uri,
                            new String[] {"album_id"}, null, null, null);
                    c.moveToFirst();
                    putAlbumArt(context, c.getLong(0), Integer.parseInt(f[8].replace("#", ""),
                            16));
                    c.close();
                }
            }
        } finally {
            in.close();
        }
        return count;
    }

    /**
     * A playlist line of a track list: "playlist", the name and the member track ids (the line
     * numbers of the tracks, from 1) in play order, comma-separated, tab-separated.
     */
    private static void playlist(Context context, String name, String members) {
        ContentValues v = new ContentValues(1);
        v.put("name", name);
        Uri uri = context.getContentResolver().insert(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        long id = Long.parseLong(uri.getLastPathSegment());
        int order = 0;
        for (String member : members.split(",")) {
            if (!member.trim().isEmpty()) {
                ContentValues m = new ContentValues(2);
                m.put("audio_id", Long.parseLong(member.trim()));
                m.put("play_order", order++);
                context.getContentResolver().insert(
                        MediaStore.Audio.Playlists.Members.getContentUri("external", id), m);
            }
        }
    }

    /** Gives an album a 96x96 picture of one colour (0xRRGGBB), written to the cache dir. */
    public static void putAlbumArt(Context context, long albumId, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(context.getCacheDir(), "albumart-" + albumId + ".png");
        ImageIO.write(image, "png", file);
        putAlbumArt(context, albumId, file);
    }

    /**
     * Gives an album the picture in that file, as content://media/external/audio/albumart/id.
     * openInputStream on that URI is also served straight from the file: closing the
     * ParcelFileDescriptor of openFile needs --add-opens java.base/java.io on JDK 17.
     */
    public static void putAlbumArt(Context context, long albumId, final File png) {
        ContentValues v = new ContentValues(2);
        v.put("album_id", albumId);
        v.put("_data", png.getAbsolutePath());
        Uri uri = context.getContentResolver().insert(ALBUM_ART_URI, v);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(png);
            } catch (FileNotFoundException e) {
                return null;
            }
        });
    }
}
