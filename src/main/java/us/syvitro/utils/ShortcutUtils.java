/*
 * Builds picture keys by joining a prefix constant with ids. The same inputs always give the same
 * key.
 */
package us.syvitro.utils;

/**
 * Keys that name where a picture comes from. ArtworkManager loads pictures by these keys, and
 * home-screen shortcuts take them as their icon.
 */
public final class ShortcutUtils {

    public static final String ALBUM = "album:";
    public static final String EMBEDDED = "embedded:";
    public static final String ARTIST = "artist:";
    public static final String PLAYLIST = "playlist:";
    public static final String GENRE = "genre:";

    private ShortcutUtils() {
    }

    /** An artist's picture: the art of one of the artist's albums. */
    public static String getArtistImageKey(long artistId, String artistName) {
        // For example, artist id 5 gives artist:5.
        return ARTIST + artistId;
    }

    /**
     * A track's picture. Source 1 tries the picture embedded in the file first, then the album
     * art; source 0 takes the album art.
     */
    public static String getAlbumArtKey(int source, long albumId, String artist, String album,
            String path, int trackNumber) {
        // Source 1 with album 3 and path /m/a.mp3 gives embedded:3:/m/a.mp3. A null path falls
        // back to album:3 even with source 1.
        if (source == 1 && path != null) {
            return EMBEDDED + albumId + ":" + path;
        }
        return ALBUM + albumId;
    }

    public static String getArtistImagePath(Long artistId, String artistName) {
        // A null boxed id becomes the text null, so this gives artist:null. The playlist and genre
        // keys below behave the same way.
        return ARTIST + artistId;
    }

    /** The album's picture: its art key (TrackIdUtils.getAlbumArtKey). */
    public static String getAlbumImagePath(String albumArt, String album, String artist) {
        return albumArt;
    }

    public static String getPlaylistImagePath(Long playlistId) {
        return PLAYLIST + playlistId;
    }

    public static String getGenreImagePath(Long genreId) {
        return GENRE + genreId;
    }
}
