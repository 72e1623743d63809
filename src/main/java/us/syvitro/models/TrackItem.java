/*
 * Mutable record of one track whose public fields callers fill in directly. Only the selection
 * flag is private and goes through accessors.
 */
package us.syvitro.models;

/**
 * One audio track as listed from MediaStore.
 */
public class TrackItem {
    public long id;
    /** The row's own _ID: in a playlist its member row, elsewhere the audio id. */
    public long memberId;
    public String title;
    public String artist;
    public long artistId;
    public String album;
    public long albumId;
    public String path;
    public long duration;
    public int trackNumber;
    /**
     * Starts false. TrackIdUtils.getSongIds reads it to narrow a list to the chosen entries.
     */
    private boolean selected;

    public long getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
