/*
 * Chooses between two loads from the constructor arguments. With no track filter, loadAlbums
 * counts the tracks per album that TrackQuery lets through. It then reads the album table in the
 * saved order and keeps only albums with a count, wrapping each as an AlbumItem. Otherwise
 * loadInBackground picks one TrackQuery per filter, and the sort setting it reads depends only on
 * whether artistIdValue is set. Every result is a List<TrackItem>, built on the loader's
 * background thread.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.syvitro.models.AlbumItem;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;

/**
 * Albums, or tracks. With album, playlist, genre, the second artist id and folder all null it
 * lists albums (one artist's when artistId is given) with the count of their tracks that the
 * blacklist leaves, sorted by "album_sort_order". Otherwise it lists the tracks of the album,
 * artist, genre, playlist or folder, in that precedence, sorted by "album_song_sort_order" for
 * the track lists (which give the second artist id, -1 when there is none) and by
 * "playlist_song_sort_order" for the playlist screen (which gives none).
 */
public class AlbumCursorLoader extends BaseLoader<List<TrackItem>> {

    /**
     * artistId scopes the album list and, among the track filters, ranks after albumId.
     * artistIdValue decides the mode and the sort key but appears in no where clause.
     */
    private final Long artistId;
    private final Long albumId;
    private final Long playlistId;
    private final Long genreId;
    private final Long artistIdValue;
    private final String folderPath;

    public AlbumCursorLoader(Context context, Long artistId, Long albumId, Long playlistId,
            Long genreId, Long artistIdValue, String folderPath) {
        super(context);
        this.artistId = artistId;
        this.albumId = albumId;
        this.playlistId = playlistId;
        this.genreId = genreId;
        this.artistIdValue = artistIdValue;
        this.folderPath = folderPath;
    }

    @Override
    public List<TrackItem> loadInBackground() {
        // artistId is not in this test: artistId alone still lists albums, that artist's only.
        if (albumId == null && playlistId == null && genreId == null && artistIdValue == null
                && folderPath == null) {
            return loadAlbums();
        }
        Context context = getContext();
        MusicUtils settings = MusicUtils.getInstance(context);
        String order = artistIdValue == null
                ? settings.getString("playlist_song_sort_order", Playlists.Members.PLAY_ORDER)
                : settings.getString("album_song_sort_order", MediaStore.Audio.Media.TITLE_KEY);
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String id = MediaStore.Audio.Media._ID;
        if (albumId != null) {
            return TrackQuery.query(context, media, id, MediaStore.Audio.Media.ALBUM_ID + " = ?",
                    new String[] {String.valueOf(albumId)}, order);
        } else if (artistId != null) {
            // Reached only when albumId is null and at least one of genreId, playlistId,
            // artistIdValue or folderPath is set, since artistId alone stays in album mode.
            return TrackQuery.query(context, media, id, MediaStore.Audio.Media.ARTIST_ID + " = ?",
                    new String[] {String.valueOf(artistId)}, order);
        } else if (genreId != null) {
            // Genre and playlist members are read from their own tables, where the track id is the
            // audio_id column.
            return TrackQuery.query(context,
                    MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, order);
        } else if (playlistId != null) {
            return TrackQuery.query(context,
                    Playlists.Members.getContentUri("external", playlistId),
                    Playlists.Members.AUDIO_ID, null, null, order);
        } else if (folderPath != null) {
            // Direct children only. For "/storage/Music", "/storage/Music/a.mp3" matches the first
            // pattern, while "/storage/Music/Live/b.mp3" also matches the second and is left out.
            return TrackQuery.query(context, media, id, MediaStore.Audio.Media.DATA + " LIKE ? AND "
                    + MediaStore.Audio.Media.DATA + " NOT LIKE ?",
                    new String[] {folderPath + "/%", folderPath + "/%/%"}, order);
        }
        // Reached when artistIdValue is set and every other argument is null: every track
        // MediaStore flags as music.
        return TrackQuery.query(context, media, id, MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null, order);
    }

    private List<TrackItem> loadAlbums() {
        Uri uri = artistId != null
                ? MediaStore.Audio.Artists.Albums.getContentUri("external", artistId)
                : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String order = MusicUtils.getInstance(getContext()).getString("album_sort_order",
                MediaStore.Audio.Albums.ALBUM_KEY);
        // The songs per album the blacklist leaves; albums with none are left out.
        Map<Long, Integer> counts = new HashMap<Long, Integer>();
        // The count runs over all audio rows with no where clause, so it covers every audio file,
        // music flag or not, minus blacklisted paths.
        for (TrackItem t : TrackQuery.query(getContext(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID, null, null,
                null)) {
            Integer n = counts.get(t.albumId);
            counts.put(t.albumId, n == null ? 1 : n + 1);
        }
        List<TrackItem> albums = new ArrayList<TrackItem>();
        Cursor c = getContext().getContentResolver().query(uri, new String[] {
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST}, null, null, order);
        // A null cursor gives an empty list rather than an error.
        if (c == null) {
            return albums;
        }
        try {
            while (c.moveToNext()) {
                if (!counts.containsKey(c.getLong(0))) {
                    continue;
                }
                AlbumItem album = new AlbumItem();
                album.id = c.getLong(0);
                // id and albumId both hold the album id, and title holds the album name, so code
                // that reads TrackItem fields finds album values there.
                album.albumId = album.id;
                album.album = c.getString(1);
                album.title = album.album;
                album.artist = c.getString(2);
                album.songCount = counts.get(album.id);
                albums.add(album);
            }
        } finally {
            c.close();
        }
        return albums;
    }
}
