/*
 * Reuses every TrackItem field for an album row and adds the album's song count.
 */
package us.syvitro.models;

/**
 * One album as listed from MediaStore: id, album and artist are those of TrackItem.
 */
public class AlbumItem extends TrackItem {
    public int songCount;

    public String getArtist() {
        return artist;
    }
}
