/*
 * Holds an artist id fixed at construction. The name and album count are filled in later through
 * setters and stay null and 0 until then.
 */
package us.syvitro.models;

/**
 * What an album list shows: all albums (artist id 0) or one artist's, with the number of albums.
 */
public class AlbumQuery {
    private final long artistId;
    private String artistName;
    private int albumCount;

    public AlbumQuery(long artistId) {
        this.artistId = artistId;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }
}
