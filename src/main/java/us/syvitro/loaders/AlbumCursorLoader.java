package us.syvitro.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.models.AlbumItem;
import us.syvitro.models.TrackItem;
import us.syvitro.utils.MusicUtils;

/**
 * Albums, or tracks. With album, playlist, genre, the second artist id and folder all null it
 * lists albums (one artist's when artistId is given), sorted by "album_sort_order". Otherwise it
 * lists the tracks of the album, artist, genre, playlist or folder, in that precedence, sorted by
 * "album_song_sort_order" ("playlist_song_sort_order" for a playlist).
 */
public class AlbumCursorLoader extends BaseLoader<List<TrackItem>> {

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
        if (albumId == null && playlistId == null && genreId == null && artistIdValue == null
                && folderPath == null) {
            return loadAlbums();
        }
        Context context = getContext();
        MusicUtils settings = MusicUtils.getInstance(context);
        String order = settings.getString("album_song_sort_order", MediaStore.Audio.Media.TITLE_KEY);
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String id = MediaStore.Audio.Media._ID;
        if (albumId != null) {
            return TrackQuery.query(context, media, id, MediaStore.Audio.Media.ALBUM_ID + " = ?",
                    new String[] {String.valueOf(albumId)}, order);
        } else if (artistId != null) {
            return TrackQuery.query(context, media, id, MediaStore.Audio.Media.ARTIST_ID + " = ?",
                    new String[] {String.valueOf(artistId)}, order);
        } else if (genreId != null) {
            return TrackQuery.query(context,
                    MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, order);
        } else if (playlistId != null) {
            return TrackQuery.query(context,
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null,
                    settings.getString("playlist_song_sort_order",
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER));
        } else if (folderPath != null) {
            return TrackQuery.query(context, media, id, MediaStore.Audio.Media.DATA + " LIKE ?",
                    new String[] {folderPath + "/%"}, order);
        }
        return TrackQuery.query(context, media, id, MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null, order);
    }

    private List<TrackItem> loadAlbums() {
        Uri uri = artistId != null
                ? MediaStore.Audio.Artists.Albums.getContentUri("external", artistId)
                : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String order = MusicUtils.getInstance(getContext()).getString("album_sort_order",
                MediaStore.Audio.Albums.ALBUM_KEY);
        List<TrackItem> albums = new ArrayList<TrackItem>();
        Cursor c = getContext().getContentResolver().query(uri, new String[] {
                MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.FIRST_YEAR}, null, null, order);
        if (c == null) {
            return albums;
        }
        try {
            while (c.moveToNext()) {
                AlbumItem album = new AlbumItem();
                album.id = c.getLong(0);
                album.albumId = album.id;
                album.album = c.getString(1);
                album.title = album.album;
                album.artist = c.getString(2);
                album.songCount = c.getInt(3);
                album.year = c.getInt(4);
                albums.add(album);
            }
        } finally {
            c.close();
        }
        return albums;
    }
}
